/*
 * Base view for one browser entry. It is a RelativeLayout that implements Checkable. Its checked
 * flag adds state_checked to the drawable state, so state-based backgrounds can show selection,
 * and is passed on to Checkable children. The icon and name views are looked up once and cached.
 * Subclasses build a FieldSetupResult for an item's data and later receive it in bindField to fill
 * each field view.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

public abstract class BrowserItemView extends RelativeLayout implements Checkable
{
    private static final int[] CHECKED_STATE;
    private View nameView;
    private ImageView icon;
    private boolean checked;
    
    public BrowserItemView(final Context context) {
        this(context, null);
    }
    
    public BrowserItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0x7F010005);
    }
    
    public BrowserItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Only direct children are updated.
        for (int i = 0; i < this.getChildCount(); ++i) {
            this.getChildAt(i).setEnabled(enabled);
        }
    }
    
    public void setChecked(final boolean checked) {
        // Nothing happens when the state is unchanged. Otherwise refreshDrawableState rebuilds the
        // state through onCreateDrawableState below.
        if (this.checked != checked) {
            this.checked = checked;
            this.refreshDrawableState();
            for (int i = 0; i < this.getChildCount(); ++i) {
                final View child = this.getChildAt(i);
                if (child instanceof Checkable) {
                    ((Checkable)child).setChecked(this.checked);
                }
            }
        }
    }
    
    public boolean isChecked() {
        return this.checked;
    }
    
    public void toggle() {
        this.setChecked(!this.checked);
    }
    
    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.checked) {
            mergeDrawableStates(drawableState, BrowserItemView.CHECKED_STATE);
        }
        return drawableState;
    }
    
    public ImageView getIcon() {
        if (this.icon == null) {
            this.icon = (ImageView)this.findViewById(android.R.id.icon);
        }
        return this.icon;
    }
    
    public void setIcon(final int resId) {
        // The layout is expected to contain an ImageView with android.R.id.icon. After the first
        // lookup the reference is reused.
        if (this.icon == null) {
            this.icon = (ImageView)this.findViewById(android.R.id.icon);
        }
        this.icon.setImageResource(resId);
    }
    
    public void setIcon(final Bitmap bitmap) {
        if (this.icon == null) {
            this.icon = (ImageView)this.findViewById(android.R.id.icon);
        }
        this.icon.setImageBitmap(bitmap);
    }
    
    public void setName(final CharSequence text) {
        if (this.nameView == null) {
            this.nameView = this.findViewById(2131493033);
        }
        setTextOrEllipsize(this.nameView, text);
    }
    
    static void setTextOrEllipsize(final View view, CharSequence text) {
        // A null text clears the view instead of being passed on.
        if (text == null) {
            text = "";
        }
        // Views of any other type are left unchanged.
        if (view instanceof TextView) {
            ((TextView)view).setText(text);
        }
        else if (view instanceof EllipsizingTextView) {
            ((EllipsizingTextView)view).setText(text.toString());
        }
    }
    
    public abstract FieldSetupResult createFieldSetup(Map<String, Object> item, int listWidth);
    
    public abstract void bindField(int id, Object value, FieldSetupResult setup);
    
    static {
        CHECKED_STATE = new int[] { android.R.attr.state_checked };
    }
    
    /**
     * Marker type. Each subclass defines what its setup carries.
     */
    public interface FieldSetupResult
    {
    }
}
