/*
 * Connects a BrowserGridView to the browser fragment for the icon view type. It replaces the
 * grid's adapter whenever content changes and hands selection handling to the grid's own
 * checked-position tracking. initView must run before the other methods, since they all use
 * gridView and emptyView.
 */
package com.norvovik.powergrasp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

class BrowserGridManager extends BrowserViewManager
{
    private BrowserGridView gridView;
    private TextView emptyView;
    
    BrowserGridManager(final Context context, final BrowserFragment fragment, final boolean supportsCheckboxes, final OnIconClickListener listener) {
        super(Settings.MainViewType.ICONS, context, fragment, 2131493044, 2130968582, supportsCheckboxes, listener);
    }
    
    @Override
    void initView(final BrowserFragment fragment, final View fragmentView) {
        this.gridView = (BrowserGridView)this.getListView();
        this.emptyView = (TextView)fragmentView.findViewById(android.R.id.empty);
        // While the adapter is null or empty, this view is shown in place of the grid.
        this.gridView.setEmptyView(this.emptyView);
        this.gridView.setFastScrollEnabled(true);
        this.gridView.setOnScrollListener(fragment);
        this.gridView.setOnItemClickListener(fragment);
    }
    
    @Override
    void updateContent(final int emptyMessage, final boolean keepScrollPosition) {
        // The first visible position is read before the adapter is swapped so that it can be
        // restored afterwards.
        final int firstPos = this.gridView.getFirstVisiblePosition();
        // With no contents the adapter is null, and only the empty view with emptyMessage is
        // shown.
        final Adapter adapter = (this.getContents() == null) ? null : new Adapter(2130903094);
        this.gridView.setAdapter(adapter);
        this.emptyView.setText(emptyMessage);
        if (keepScrollPosition) {
            this.gridView.setSelection(firstPos);
        }
    }
    
    @Override
    public void scrollToPosition(final int pos, final int section) {
        // Grids have no sections, so section is ignored.
        this.gridView.setSelection(pos);
    }
    
    @Override
    public void setMultiSelectEnabled(final boolean selectionMode) {
        this.gridView.setSelectionMode(selectionMode);
        // The new layout pass runs BrowserGridView.layoutChildren, which redraws the checked state
        // of every visible cell for the new mode.
        this.gridView.requestLayout();
    }
    
    @Override
    public SparseBooleanArray getCheckedPositions() {
        // This is the grid's live array, not a copy.
        return this.gridView.getSelectedItems();
    }
    
    @SuppressLint({ "NewApi" })
    @Override
    public void setItemChecked(final int position, final boolean checked) {
        this.gridView.setItemChecked(position, checked);
    }
    
    @Override
    public void setAllItemsChecked(final boolean checked) {
        this.gridView.setAllSelected(checked);
    }
}
