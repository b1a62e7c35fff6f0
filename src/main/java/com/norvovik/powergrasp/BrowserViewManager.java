/*
 * Base class for a browser panel's items view. attach finds the AbsListView by its id, lets the
 * subclass set it up and, from Honeycomb on, installs a DropListener for dragged items.
 * showElements replaces the shown DirectoryViewElements, clears the thumbnails of the old items
 * and asks the subclass to redraw. updateIcons and clearIcons change the shared icons map and make
 * the adapter rebind the visible rows. The inner Adapter reads elements and icons on every
 * getView, so showElements must have run before the view asks for rows, and attach must have run
 * before anything uses itemsView.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvovik.powergrasp.file.FileSnapshot;
import com.norvovik.powergrasp.file.ItemInfo;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.file.ItemSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the items of a DirectoryViewElements in one items view of a browser panel (a list or a
 * grid, see the subclasses) and keeps its selection and icons.
 */
abstract class BrowserViewManager {

    /**
     * Lets a panel take clicks on an item's icon first; Adapter.getView wires every row's icon to
     * this listener.
     */
    interface OnIconClickListener {
        /** @return whether the click was used; otherwise it goes to the item */
        boolean onIconClick(ImageView icon, int position);

        boolean onIconLongClick(ImageView icon, int position);
    }

    enum SelectionState {
        NOTHING_SELECTED, SOME_SELECTED, ALL_SELECTED
    }

    /**
     * Local state of a drag of items: the folder they come from, the archives among them and the
     * commands (CUT, COPY) the drop may do.
     */
    static class DragInfo {
        final ItemPath sourcePath;
        final Set archives;
        final Set allowedCommands;

        DragInfo(ItemPath sourcePath, Set archives, Set allowedCommands) {
            this.sourcePath = sourcePath;
            this.archives = archives;
            this.allowedCommands = allowedCommands;
        }
    }

    /** Item field keys of DirectoryViewElements' rows and the list item views showing them. */
    static final Map<String, Integer> fieldViewIds = new HashMap<String, Integer>();

    static {
        // Adapter.getView binds every entry of this map on each row, so a key that a row's map
        // lacks passes null to bindField.
        fieldViewIds.put("Time", R.id.item_time);
        fieldViewIds.put("Size", R.id.item_size);
        fieldViewIds.put("CompressedSize", R.id.item_compressed_size);
        fieldViewIds.put("Mode", R.id.item_mode);
        fieldViewIds.put("Owner", R.id.item_owner);
        fieldViewIds.put("Group", R.id.item_group);
    }

    private final Settings.MainViewType viewType;
    final Context context;
    private final int itemsViewId;
    private final int loadAnimationId;
    final OnIconClickListener iconClickListener;
    /**
     * Null until attach runs; getListView, startLoadAnimation, getSelectionState and the icon
     * refreshes all read it.
     */
    private AbsListView itemsView;
    private DirectoryViewElements elements;
    /**
     * While false, getSelectionState reports NOTHING_SELECTED whatever positions the list still
     * has checked.
     */
    private boolean selectionMode;
    /**
     * False by default, so startLoadAnimation does nothing until setAnimationsEnabled(true) is
     * called.
     */
    private boolean animationsEnabled;
    /** Thumbnails received from IconsRetriever for the shown items. */
    final Map<FileSnapshot, Bitmap> icons = new HashMap<FileSnapshot, Bitmap>();

    BrowserViewManager(Settings.MainViewType viewType, Context context, BrowserFragment fragment,
            int itemsViewId, int loadAnimationId, boolean useSelection,
            OnIconClickListener iconClickListener) {
        this.viewType = viewType;
        this.context = context;
        this.itemsViewId = itemsViewId;
        this.loadAnimationId = loadAnimationId;
        this.iconClickListener = iconClickListener;
    }

    /** Sets up the items view found in rootView. */
    abstract void initView(BrowserFragment fragment, View rootView);

    /** Shows getContents() in the items view, or errorTextId when there is nothing. */
    abstract void updateContent(int errorTextId, boolean keepScrollPosition);

    public abstract void scrollToPosition(int position, int top);

    public abstract void setMultiSelectEnabled(boolean enable);

    public abstract SparseBooleanArray getCheckedPositions();

    public abstract void setItemChecked(int position, boolean checked);

    public abstract void setAllItemsChecked(boolean checked);

    /**
     * itemsView is looked up before initView, because subclasses set up the view that getListView
     * returns. Drag events need API 11, so older systems get no drop target.
     */
    final void attach(BrowserFragment fragment, View rootView) {
        itemsView = (AbsListView) rootView.findViewById(itemsViewId);
        initView(fragment, rootView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            itemsView.setOnDragListener(new DropListener(fragment));
        }
    }

    /**
     * Receives items dragged from a panel (see BrowserFragment.startDragItem) into the folder
     * this panel shows, and asks whether to copy or move them.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class DropListener implements View.OnDragListener {
        private final BrowserFragment fragment;

        DropListener(BrowserFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onDrag(View view, DragEvent event) {
            // Drags whose local state is not a DragInfo are refused, and so are drags while the
            // panel shows no folder.
            if (!(event.getLocalState() instanceof DragInfo) || fragment.currentPath == null) {
                return false;
            }
            DragInfo dragInfo = (DragInfo) event.getLocalState();
            ItemPath target = fragment.currentPath;
            switch (event.getAction()) {
            // Returning false here means this view gets no further events for that drag.
            case DragEvent.ACTION_DRAG_STARTED:
                // not into the folder the items come from, nor into an archive among them
                return !target.equals(dragInfo.sourcePath)
                        && !dragInfo.archives.contains(target.asFilePath());
            case DragEvent.ACTION_DROP:
                // Each clip item carries an item's URI, and the URIs are turned back into
                // ItemPaths in clip order. Moving is offered only when the drag allowed CUT.
                ArrayList<ItemPath> items = new ArrayList<ItemPath>();
                for (int i = 0; i < event.getClipData().getItemCount(); i++) {
                    items.add(ItemPath.fromUri(event.getClipData().getItemAt(i).getUri()));
                }
                DialogDropItems.newInstance(fragment, items, target,
                        dragInfo.allowedCommands.contains(CommandType.CUT))
                        .show(fragment.getFragmentManager(), "DropItemsFragment");
                return true;
            // Other actions, such as entered, location, exited and ended, are accepted, so the
            // view keeps getting the drag's events.
            default:
                return true;
            }
        }
    }

    AbsListView getListView() {
        return itemsView;
    }

    /** @return the shown items, or null when there are none or their folder could not be read */
    List<ItemSnapshot> getContents() {
        return elements == null ? null : elements.getItems();
    }

    Settings.MainViewType getViewType() {
        return viewType;
    }

    void setAnimationsEnabled(boolean enabled) {
        animationsEnabled = enabled;
    }

    void showElements(Activity activity, DirectoryViewElements newElements, int emptyMessageId,
            boolean keepScrollPosition) {
        elements = newElements;
        icons.clear();
        updateContent(emptyMessageId, keepScrollPosition);
    }

    void startLoadAnimation() {
        if (animationsEnabled) {
            itemsView.startAnimation(AnimationUtils.loadAnimation(context, loadAnimationId));
        }
    }

    void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        setMultiSelectEnabled(enabled);
    }

    SelectionState getSelectionState() {
        // Outside selection mode, checked stays null and the loop counts nothing. Only true values
        // count, because a SparseBooleanArray can hold unchecked positions as false. Example: 3
        // checked of 3 items gives ALL_SELECTED, and 2 of 3 gives SOME_SELECTED. An empty list
        // gives NOTHING_SELECTED, because the zero count is tested first.
        SparseBooleanArray checked = selectionMode ? getCheckedPositions() : null;
        int count = 0;
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                count++;
            }
        }
        return count == 0 ? SelectionState.NOTHING_SELECTED
                : count == itemsView.getCount() ? SelectionState.ALL_SELECTED
                        : SelectionState.SOME_SELECTED;
    }

    /** Shows the given thumbnails in place of the type icons. */
    void updateIcons(Map<FileSnapshot, Bitmap> newIcons) {
        // New thumbnails are merged with those already received, so icons that arrive in batches
        // add up until showElements or clearIcons empties the map.
        icons.putAll(newIcons);
        refreshVisibleItems();
    }

    void clearIcons() {
        icons.clear();
        refreshVisibleItems();
    }

    private void refreshVisibleItems() {
        // Only a BaseAdapter can be told to rebind; with any other adapter, nothing is refreshed
        // here.
        if (itemsView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) itemsView.getAdapter()).notifyDataSetChanged();
        }
    }

    /** Returns the view showing the item at the adapter position, or null if it is not shown. */
    static View getViewAtPosition(AbsListView view, int position) {
        // Child views cover only the visible rows, so the position is shifted by the first visible
        // one. Example: position 12 with 10 first visible is child 2. Positions off screen give an
        // index for which getChildAt returns null.
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    static boolean isArchive(ItemInfo item) {
        // Folders never count as archives, even when SimpleArchiveType.fromItem would find a type
        // for them.
        return !item.isDirectory() && SimpleArchiveType.fromItem(item) != null;
    }

    /**
     * Binds the rows of the shown elements to item views of the given layout: name, icon and the
     * fields the list item views have room for.
     */
    class Adapter extends BaseAdapter {
        private final int layoutId;
        private BrowserItemView.FieldSetupResult fieldSetup;
        /**
         * The value -1 makes the first getView build fieldSetup, which is rebuilt whenever the
         * parent's width changes.
         */
        private int fieldSetupWidth = -1;

        Adapter(int layoutId) {
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            return elements.getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return elements.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, and the icon click passes the position as the id to
            // performItemClick too.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a BrowserItemView; otherwise the layout is
            // inflated, and its root must be one.
            final BrowserItemView view = convertView instanceof BrowserItemView
                    ? (BrowserItemView) convertView
                    : (BrowserItemView) LayoutInflater.from(parent.getContext()).inflate(layoutId,
                            parent, false);
            final ItemSnapshot item = elements.getItems().get(position);
            final Map row = (Map) elements.getRows().get(position);
            view.setName(item.getName());
            // Thumbnails are looked up by the item snapshot itself; when none is found, the row's
            // Icon resource id is shown instead.
            Bitmap thumbnail = icons.get(item);
            if (thumbnail != null) {
                view.setIcon(thumbnail);
            } else {
                view.setIcon((Integer) row.get("Icon"));
            }
            // Fields are placed by the longest value of each column, so the columns line up.
            if (fieldSetup == null || fieldSetupWidth != parent.getWidth()) {
                fieldSetupWidth = parent.getWidth();
                fieldSetup = view.createFieldSetup(elements.getLongestValues(), fieldSetupWidth);
            }
            // Every field is bound with the same fieldSetup, built from the longest values of all
            // rows, so the columns line up.
            for (Map.Entry<String, Integer> field : fieldViewIds.entrySet()) {
                view.bindField(field.getValue(), row.get(field.getKey()), fieldSetup);
            }
            // Listeners are set again on each bind, because a recycled view may have shown another
            // position. A click that the listener does not use becomes a click on the whole row.
            view.getIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View icon) {
                    if (!iconClickListener.onIconClick((ImageView) icon, position)) {
                        itemsView.performItemClick(view, position, position);
                    }
                }
            });
            view.getIcon().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View icon) {
                    return iconClickListener.onIconLongClick((ImageView) icon, position);
                }
            });
            return view;
        }
    }
}
