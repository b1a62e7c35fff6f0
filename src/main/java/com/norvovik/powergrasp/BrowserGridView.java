package com.norvovik.powergrasp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.GridView;

/**
 * GridView that records checked positions itself in a SparseBooleanArray keyed by adapter
 * position. It pushes that state onto visible Checkable child views after layout, on scroll, and
 * on each change. It installs itself as its own scroll listener through super and stores any
 * outside listener to forward events to. Leaving selection mode keeps the recorded positions but
 * shows every cell unchecked. Entering it again clears them.
 */
public final class BrowserGridView extends GridView implements AbsListView.OnScrollListener
{
    private final SparseBooleanArray checkedItems;
    private int lastFirstVisible;
    private int lastVisibleCount;
    private OnScrollListener scrollListener;
    private boolean selectionMode;
    
    public BrowserGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.checkedItems = new SparseBooleanArray();
        // This goes through super because the overridden setOnScrollListener only stores the
        // outside listener.
        super.setOnScrollListener(this);
    }
    
    public BrowserGridView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public BrowserGridView(final Context context) {
        this(context, null);
    }
    
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // After each layout, each visible child gets the stored state for its adapter position,
        // which is the first visible position plus the child index.
        for (int i = this.getChildCount() - 1; i >= 0; --i) {
            this.refreshChecked(this.getFirstVisiblePosition() + i);
        }
    }
    
    @Override
    public boolean performItemClick(final View view, final int position, final long id) {
        boolean result = false;
        if (this.selectionMode) {
            // In selection mode a click toggles the position. The normal click handling still
            // runs, and the result is true if either part handled it.
            this.setItemChecked(position, !this.checkedItems.get(position, false));
            result = true;
        }
        result |= super.performItemClick(view, position, id);
        return result;
    }
    
    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        this.scrollListener = listener;
    }
    
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        if (this.scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }
    
    public void onScroll(final AbsListView view, final int firstVisible, final int visibleCount, final int totalCount) {
        // Refresh check state of items that scrolled into view
        for (int i = firstVisible; i < this.lastFirstVisible; ++i) {
            this.refreshChecked(i);
        }
        final int lastVisible = firstVisible + visibleCount;
        // This refreshes positions that newly appeared below the old last one. For example, going
        // from 10 to 15 visible to 8 to 13 refreshes positions 8 and 9 here, and the second loop
        // runs from 16 to below 14, so it does nothing.
        for (int j = this.lastFirstVisible + this.lastVisibleCount; j < lastVisible; ++j) {
            this.refreshChecked(j);
        }
        this.lastFirstVisible = firstVisible;
        this.lastVisibleCount = visibleCount;
        if (this.scrollListener != null) {
            this.scrollListener.onScroll(view, firstVisible, visibleCount, totalCount);
        }
    }
    
    private void refreshChecked(final int pos) {
        final View v = BrowserViewManager.getViewAtPosition(this, pos);
        if (v instanceof Checkable) {
            // Outside selection mode a cell always shows unchecked, whatever is stored.
            final boolean checked = this.selectionMode && this.checkedItems.get(pos);
            ((Checkable)v).setChecked(checked);
        }
    }
    
    public void setSelectionMode(final boolean enabled) {
        if (!this.selectionMode && enabled) {
            // Old selections are dropped only on the switch from off to on.
            this.checkedItems.clear();
        }
        this.selectionMode = enabled;
    }
    
    public SparseBooleanArray getSelectedItems() {
        return this.checkedItems;
    }
    
    public void setAllSelected(final boolean selected) {
        // Covers every adapter position, including ones without a visible view.
        for (int i = 0; i < this.getCount(); ++i) {
            this.checkedItems.put(i, selected);
            this.refreshChecked(i);
        }
    }
    
    @Override
    public void setItemChecked(final int pos, final boolean checked) {
        // This does not call super, so only this class's array records the state. isItemChecked
        // reads the same array.
        this.checkedItems.put(pos, checked);
        final View v = BrowserViewManager.getViewAtPosition(this, pos);
        if (v instanceof Checkable) {
            ((Checkable)v).setChecked(checked);
        }
        // The new layout pass refreshes the cell even when no view was found above.
        this.requestLayout();
    }
    
    @Override
    public boolean isItemChecked(final int pos) {
        // Positions that were never set count as unchecked.
        return this.checkedItems.get(pos);
    }
}
