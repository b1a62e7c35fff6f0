/*
 * List row that shows an item's metadata columns beside its name. computeFieldSetup decides which
 * fields fit the available width and gives each one an offset from the right edge. bindField then
 * shows, places or hides each field view using that setup. Tablets start from all six fields and
 * other devices from four. Fields are dropped by group, starting from the end of FIELD_GROUPS,
 * until everything left fits.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class BrowserListItemView extends BrowserItemView
{
    private static final LinkedHashMap<Integer, String> DEFAULT_FIELDS;
    private static final LinkedHashMap<Integer, String> ALL_FIELDS;
    private static final List<List<Integer>> FIELD_GROUPS;
    /**
     * Caches field views by id so that bindField calls findViewById once per id.
     */
    private final SparseArray<View> fieldViews;
    
    @Override
    public FieldSetupResult createFieldSetup(final Map<String, Object> item, final int listWidth) {
        return this.computeFieldSetup(item, listWidth);
    }
    
    public BrowserListItemView(final Context context) {
        super(context);
        this.fieldViews = new SparseArray<View>();
    }
    
    public BrowserListItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.fieldViews = new SparseArray<View>();
    }
    
    public BrowserListItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.fieldViews = new SparseArray<View>();
    }
    
    public ListItemFieldSetupResult computeFieldSetup(final Map<String, Object> item, final int listWidth) {
        float width = listWidth - this.getResources().getDimensionPixelSize(2131361838);
        final float padding = this.getResources().getDimensionPixelSize(2131361840);
        final LinkedHashMap<Integer, String> fields = new LinkedHashMap<Integer, String>(8);
        fields.putAll(PowerGraspActivity.isTablet(this.getContext()) ? BrowserListItemView.ALL_FIELDS : BrowserListItemView.DEFAULT_FIELDS);
        // The iterator starts past the last group, so the first group dropped is Owner with Group,
        // then Mode, CompressedSize, Size and Time.
        final ListIterator<List<Integer>> it = BrowserListItemView.FIELD_GROUPS.listIterator(BrowserListItemView.FIELD_GROUPS.size());
        // Drop field groups from the end until all remaining fields fit
        while (true) {
            final SparseArray<Float> positions = this.layoutFields(item, fields, width, padding);
            // The loop stops when every remaining field got a position or no groups are left. Once
            // all groups are removed the field map is empty, and the row shows no fields. Removing
            // a group that is not in the map, such as Owner and Group on a phone, changes nothing
            // and costs one more pass.
            if (!it.hasPrevious() || positions.size() == fields.size()) {
                return new ListItemFieldSetupResult(positions);
            }
            for (final int id : it.previous()) {
                fields.remove(id);
            }
        }
    }
    
    private SparseArray<Float> layoutFields(final Map<String, Object> item, final LinkedHashMap<Integer, String> fields, float width, final float padding) {
        // position is the right margin for the next field, so the first field in the map sits
        // nearest the right edge.
        float position = this.getResources().getDimensionPixelSize(2131361839);
        final SparseArray<Float> fieldPositions = new SparseArray<Float>();
        for (final Map.Entry<Integer, String> entry : fields.entrySet()) {
            final int id = entry.getKey();
            final String key = entry.getValue();
            // Every key in the map must be present in item with a non-null value.
            final String text = item.get(key).toString();
            final float textWidth = ((TextView)this.findViewById(id)).getPaint().measureText(text);
            width -= textWidth;
            // The first field that does not fit ends the pass, so later fields are left out even
            // if they are shorter. For example, with width 300, padding 10 and four fields of 120,
            // 60, 60 and 40 px, the widths left are 180, then 110, then 40, then -10, so only
            // three fields are placed and the pass ends.
            if (width <= 0.0f) {
                break;
            }
            fieldPositions.put(id, position);
            width -= padding;
            position += textWidth + padding;
        }
        return fieldPositions;
    }
    
    @Override
    public void bindField(final int id, final Object value, final FieldSetupResult baseSetup) {
        // A null value leaves the view exactly as it was.
        if (value == null) {
            return;
        }
        View view = this.fieldViews.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.fieldViews.put(id, view);
        }
        final ListItemFieldSetupResult setup = (ListItemFieldSetupResult)baseSetup;
        final Float pos = setup.margins.get(id);
        // A field that did not fit is hidden.
        if (pos == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The field mapped to "Mode" keeps the margin from its layout. The other fields take the
        // computed offset.
        if (id != 2131493034) {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).rightMargin = (int)(float)pos;
            view.invalidate();
        }
        final CharSequence text = (value instanceof CharSequence) ? ((CharSequence)value) : value.toString();
        setTextOrEllipsize(view, text);
    }
    
    static {
        (DEFAULT_FIELDS = new LinkedHashMap<Integer, String>(8)).put(2131493039, "Time");
        BrowserListItemView.DEFAULT_FIELDS.put(2131493038, "Size");
        BrowserListItemView.DEFAULT_FIELDS.put(2131493037, "CompressedSize");
        BrowserListItemView.DEFAULT_FIELDS.put(2131493034, "Mode");
        (ALL_FIELDS = new LinkedHashMap<Integer, String>(8)).putAll(BrowserListItemView.DEFAULT_FIELDS);
        BrowserListItemView.ALL_FIELDS.put(2131493036, "Group");
        BrowserListItemView.ALL_FIELDS.put(2131493035, "Owner");
        FIELD_GROUPS = new ArrayList<List<Integer>>();
        BrowserListItemView.FIELD_GROUPS.add(Collections.singletonList(2131493039));
        BrowserListItemView.FIELD_GROUPS.add(Collections.singletonList(2131493038));
        BrowserListItemView.FIELD_GROUPS.add(Collections.singletonList(2131493037));
        BrowserListItemView.FIELD_GROUPS.add(Collections.singletonList(2131493034));
        // Owner and Group form one group, so they are always dropped together.
        BrowserListItemView.FIELD_GROUPS.add(Arrays.asList(2131493035, 2131493036));
    }
    
    public static class ListItemFieldSetupResult implements FieldSetupResult
    {
        /**
         * Right margins keyed by view id. A missing id means the field is hidden.
         */
        final SparseArray<Float> margins;
        
        ListItemFieldSetupResult(final SparseArray<Float> margins) {
            this.margins = margins;
        }
    }
}
