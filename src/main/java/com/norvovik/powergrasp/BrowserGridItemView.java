/*
 * Item view for grid cells, which show no extra metadata fields. The setup is an empty result and
 * binding does nothing, so a cell keeps only what the base class sets, such as icon, name and
 * checked state.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Map;

public class BrowserGridItemView extends BrowserItemView
{
    public BrowserGridItemView(final Context context) {
        super(context);
    }
    
    public BrowserGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BrowserGridItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public FieldSetupResult createFieldSetup(final Map<String, Object> item, final int listWidth) {
        return new FieldSetupResult() {};
    }
    
    @Override
    public void bindField(final int id, final Object result, final FieldSetupResult baseSetup) {
    }
}
