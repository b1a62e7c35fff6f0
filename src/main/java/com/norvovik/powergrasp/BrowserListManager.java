package com.norvovik.powergrasp;

import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows browser contents in a ListView and maps multi-select onto the list's choice mode: multiple
 * while selecting, none otherwise.
 */
class BrowserListManager extends BrowserViewManager {
  private final Handler handler = new Handler();
  ListView listView;
  private TextView emptyView;

  /**
   * Posted only by setMultiSelectEnabled(false). Every call to setMultiSelectEnabled removes it
   * first, so a pending reset never undoes a later enable.
   */
  private final Runnable resetChoiceModeTask = new Runnable() {
    @Override
    public void run() {
      listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }
  };

  BrowserListManager(Context context, BrowserFragment fragment, boolean isIconList,
      OnIconClickListener listener) {
    super(Settings.MainViewType.LIST, context, fragment, android.R.id.list, 2130968583,
        isIconList, listener);
  }

  @Override
  void initView(BrowserFragment fragment, View rootView) {
    listView = (ListView) getListView();

    // The empty view is shown in place of the list when the list has no items.
    emptyView = (TextView) rootView.findViewById(android.R.id.empty);
    listView.setEmptyView(emptyView);

    listView.setFastScrollEnabled(true);
    listView.setOnScrollListener(fragment);
    listView.setOnItemClickListener(fragment);
  }

  @Override
  void updateContent(int errorTextId, boolean scrollPosition) {
    // Store the position and top y coordinate of the first visible row so that its position
    // can be restored after the list view's content is replaced.
    int pos = listView.getFirstVisiblePosition();
    // getChildAt(0) is null when no rows are laid out, such as for an empty list, so the offset
    // falls back to 0.
    int top = listView.getChildAt(0) == null ? 0 : listView.getChildAt(0).getTop();

    // Replace the adapter, or remove it when there is no content.
    listView.setAdapter(getContents() == null ? null : new Adapter(2130903095));

    // Display the specified message.
    emptyView.setText(errorTextId);

    if (scrollPosition) {
      // Restore the previous scroll position.
      listView.setSelectionFromTop(pos, top);
    }
  }

  @Override
  public void scrollToPosition(int position, int top) {
    listView.setSelectionFromTop(position, top);
  }

  @Override
  public void setMultiSelectEnabled(boolean enable) {
    // Without this, enabling right after disabling would be switched back to CHOICE_MODE_NONE when
    // the posted task runs.
    handler.removeCallbacks(resetChoiceModeTask);
    if (enable) {
      listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    } else {
      listView.clearChoices();
      // Force the deselection to be redrawn.
      listView.requestLayout();
      // Reset the choice mode after the layout pass.
      handler.post(resetChoiceModeTask);
    }
  }

  @Override
  public SparseBooleanArray getCheckedPositions() {
    // ListView returns null here when the choice mode is CHOICE_MODE_NONE, so callers must handle
    // null after selection is turned off.
    return listView.getCheckedItemPositions();
  }

  @Override
  public void setItemChecked(int position, boolean isChecked) {
    listView.setItemChecked(position, isChecked);
  }

  @Override
  public void setAllItemsChecked(boolean isChecked) {
    // With no adapter the count is 0 and nothing changes.
    for (int i = 0; i < listView.getCount(); ++i) {
      listView.setItemChecked(i, isChecked);
    }
  }
}
