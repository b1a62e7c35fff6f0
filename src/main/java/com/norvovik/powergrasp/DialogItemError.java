/*
 * Shows a conflict or error dialog for one or two file items and reports the user's choice to the
 * target fragment, which must implement ActionListener. Static factories put a Type, the item
 * maps, an optional message, a conflict count and optional button labels into the arguments;
 * onCreateView reads them back, builds a list of up to three rows through ItemsAdapter, and wires
 * the row clicks or buttons. Each Type either maps list row positions to actions or maps two
 * buttons to actions and labels. Every choice ends in listener.onAction with the fragment tag, an
 * Action and an apply-to-all flag; cancelling reports CANCEL.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvovik.powergrasp.tasks.Action;
import com.norvovik.powergrasp.tasks.ActionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("boxing")
public class DialogItemError extends DialogFragment implements View.OnClickListener {

  /**
   * A Type has one of two shapes, depending on which constructor built it: actions, used when the
   * rows themselves are the choices, or buttonConfigs plus buttonIds, used when two buttons are
   * the choices. The unused side is null, and hasActions and hasButtonConfigs tell the two apart.
   */
  public enum Type {
    /**
     * Keys are row positions in the list that onCreateView builds in the order old item, new item,
     * suggested name. Tapping row 0 (old) gives POSITIVE, row 1 (new) NEGATIVE, and row 2
     * (suggested name) NEUTRAL.
     */
    REPLACE_FILES(R.string.item_replace,
                  new SparseArray<Action>() {{
                    put(0, Action.POSITIVE);
                    put(1, Action.NEGATIVE);
                    put(2, Action.NEUTRAL);
                  }},
                  true), 
    /**
     * The old item is omitted here, so the list starts at the new item: position 0 is the new item
     * (NEGATIVE) and position 1 is the suggested name (NEUTRAL).
     */
    REPLACE_FILES_NO_OVERWRITE(R.string.item_replace,
                               new SparseArray<Action>() {{
                                 put(0, Action.NEGATIVE);
                                 put(1, Action.NEUTRAL);
                               }},
                               true), 
    /**
     * The empty button list means neither button implies apply-to-all by itself; because
     * hasCheckbox is true, that flag comes from the checkbox.
     */
    MERGE_FOLDERS(R.string.item_folder_exists, 
                  new SparseArray<DialogItemError.ButtonConfig>() {{
                    put(R.id.button_1, new ButtonConfig(Action.POSITIVE, R.string.item_merge));
                    put(R.id.button_2, new ButtonConfig(Action.NEGATIVE, R.string.item_skip));
                  }},
                  Collections.<Integer>emptyList(),
                  true), 
    /**
     * Both buttons give NEGATIVE and differ only in their label and the apply-to-all flag. With no
     * checkbox, button_2 (skip) reports apply-to-all true because it is listed in buttonIds, and
     * button_1 (cancel) reports false.
     */
    NAME_CONFLICT(R.string.item_name_conflict, 
                  new SparseArray<DialogItemError.ButtonConfig>() {{
                    put(R.id.button_1, new ButtonConfig(Action.NEGATIVE, R.string.item_error_cancel));
                    put(R.id.button_2, new ButtonConfig(Action.NEGATIVE, R.string.item_error_skip));
                  }},
                  Arrays.asList(R.id.button_2),
                  false),
    ITEM_ERROR(R.string.item_error,
               new SparseArray<DialogItemError.ButtonConfig>() {{
                 put(R.id.button_1, new ButtonConfig(Action.NEGATIVE, R.string.item_error_cancel));
                 put(R.id.button_2, new ButtonConfig(Action.NEGATIVE, R.string.item_error_skip));
               }},
               Arrays.asList(R.id.button_2),
               false);

    final int titleResId;
    final SparseArray<Action> actions;
    final SparseArray<ButtonConfig> buttonConfigs;
    /**
     * Button ids that report apply-to-all as true when the type has no checkbox.
     */
    final List<Integer> buttonIds;
    final boolean hasCheckbox;
    
    Type(int titleResId, SparseArray<Action> actions, boolean hasCheckbox) {
      this.titleResId = titleResId;
      this.actions = actions;
      this.buttonConfigs = null;
      this.buttonIds = null;
      this.hasCheckbox = hasCheckbox;
    }
    
    Type(int titleResId, SparseArray<ButtonConfig> buttonConfigs, List<Integer> buttonIds,
         boolean hasCheckbox) {
      this.titleResId = titleResId;
      this.actions = null;
      this.buttonConfigs = buttonConfigs;
      this.buttonIds = buttonIds;
      this.hasCheckbox = hasCheckbox;
    }
    
    public boolean hasButtonConfigs() {
      return buttonConfigs != null;
    }
        
    public boolean hasActions() {
      return actions != null;
    }
  }
  
  static class ButtonConfig {
    final Action action;
    final int labelResId;
    ButtonConfig(Action action, int labelResId) {
      this.action = action;
      this.labelResId = labelResId;
    }
  }
  
  /**
   * Adapts item maps into two row kinds: file rows and two-line title/text rows, such as the
   * suggested name.
   */
  static class ItemsAdapter extends BaseAdapter {
    
    private final Context context;
    private final List<Map<String, Object>> items;
    private final int viewTypeCount;
        
    ItemsAdapter(Context context, List<Map<String, Object>> items) {
      this.context = context;
      this.items = items;
      Set<Integer> viewTypes = new HashSet<>();
      for (Map<String, Object> item : items) {
        viewTypes.add(getViewKind(item));
      }
      // Counts only the kinds actually present, so a list of two file rows and one suggested-name
      // row declares 2 view types.
      this.viewTypeCount = viewTypes.size();
    }
    
    private int getViewKind(Map<String, Object> item) {
      // The presence of a Text key alone decides the kind: maps with Text are two-line rows (1),
      // and all others are file rows (0).
      return item.containsKey("Text") ? 1 : 0;
    }
    
    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      Map<String, Object> item = items.get(position);
      // Returns a plain string summary of the row, built from the keys that its kind displays.
      switch (getItemViewType(position)) {
        case 0: 
          return item.get("Name") + " " + item.get("Size");
        case 1: 
          return item.get("Title") + " " + item.get("Text");
        default: 
          return null;
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }
    
    @Override
    public int getItemViewType(int position) {
      return getViewKind(items.get(position));
    }
    
    @Override
    public int getViewTypeCount() {
      return viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Map<String, Object> item = items.get(position);
      switch (getViewKind(item)) {
        case 0: {
          RelativeLayout view;
          // A recycled view is reused only if it has the root class of this kind's layout;
          // otherwise a fresh row is inflated.
          if (convertView != null && convertView instanceof RelativeLayout) {
            view = (RelativeLayout) convertView;
          } else {
            view = (RelativeLayout) DialogUtils.getInflater(context).
                                                inflate(R.layout.dialog_information_item, parent,
                                                        false);
          }
          
          TextView titleView = (TextView) view.findViewById(R.id.title);
          // Title holds a string resource id; callers that pass raw item maps without a Title get
          // the title view hidden.
          if (item.containsKey("Title")) {
            titleView.setText((Integer) item.get("Title"));
          } else {
            titleView.setVisibility(View.GONE);
          }

          BrowserListItemView itemView = (BrowserListItemView) 
                                               view.findViewById(R.id.item_properties);
          itemView.setIcon((Integer) item.get("Icon"));
          itemView.setName(item.get("Name").toString());
          
          // The field setup is computed from the list's current width, so field placement depends
          // on how wide the dialog is when the row is bound.
          int viewWidth = parent.getWidth();
          BrowserListItemView.ListItemFieldSetupResult layout = itemView.computeFieldSetup(item, viewWidth);
          // Each field view is bound to the item value stored under the same key.
          for (Map.Entry<String, Integer> field : BrowserViewManager.fieldViewIds.entrySet()) {
            itemView.bindField(field.getValue(), item.get(field.getKey()), layout);
          }
          return view;
        }
        case 1: {
          LinearLayout view;
          if (convertView != null && convertView instanceof LinearLayout) {
            view = (LinearLayout) convertView;
          } else {
            view = (LinearLayout) DialogUtils.getInflater(context).inflate(R.layout.dialog_information_item_twoline, 
                                                                           parent, false);
          }
          
          TextView titleView = (TextView) view.findViewById(android.R.id.text1);
          titleView.setText((Integer) item.get("Title"));
          
          TextView textView = (TextView) view.findViewById(android.R.id.text2);
          textView.setText((CharSequence) item.get("Text"));
          return view;
        }
        default: 
          return null;
      }
    }
  }

  public static DialogItemError newReplaceFilesDialog(Fragment targetFragment, String message, 
                                                      Map<String, Object> item1, 
                                                      Map<String, Object> item2, 
                                                      String suggestedName,
                                                      int totalConflicts) {
    return createReplaceFilesDialog(targetFragment, message, item1, item2,
                                    suggestedName, true, totalConflicts);
  }
  
  public static DialogItemError newReplaceFilesNoOverwriteDialog(Fragment targetFragment,
                                                                 String message,
                                                                 Map<String, Object> item2,
                                                                 String suggestedName,
                                                                 int totalConflicts) {
    return createReplaceFilesDialog(targetFragment, message, null, item2,
                                    suggestedName, false, totalConflicts);
  }
  
  private static DialogItemError createReplaceFilesDialog(Fragment targetFragment, String message,
                                                          Map<String, Object> item1,
                                                          Map<String, Object> item2,
                                                          String suggestedName,
                                                          boolean hasOldItem,
                                                          int totalConflicts) {
    // The suggested name becomes a map with Text, which makes ItemsAdapter show it as a two-line
    // row rather than a file row.
    Map<String, Object> suggestedItem = new HashMap<>(2);
    suggestedItem.put("Title", R.string.item_name);
    suggestedItem.put("Text", suggestedName);
    
    Map<String, Object> oldItem = null;
    if (hasOldItem) {
      // The caller's maps are copied before a Title is added, so the originals are not changed.
      oldItem = new HashMap<>(item1);
      oldItem.put("Title", R.string.item_old);
    }
    
    Map<String, Object> newItem = new HashMap<>(item2);
    newItem.put("Title", R.string.item_new);

    Type type = hasOldItem ? Type.REPLACE_FILES : Type.REPLACE_FILES_NO_OVERWRITE;
    return createDialog(type, targetFragment, 0, oldItem, newItem, suggestedItem, message, 
                        totalConflicts, null);
  }
  
  public static DialogItemError newMergeFoldersDialog(Fragment targetFragment, 
                                                      Map<String, Object> item1, 
                                                      Map<String, Object> item2,
                                                      int totalConflicts) {
    Map<String, Object> oldFolder = new HashMap<>(item1);
    oldFolder.put("Title", R.string.item_old_folder);
    
    Map<String, Object> newFolder = new HashMap<>(item2);
    newFolder.put("Title", R.string.item_new_folder);

    return createDialog(Type.MERGE_FOLDERS, targetFragment, 0, oldFolder, newFolder, 
                        null, null, totalConflicts, null);
  }
  
  public static DialogItemError newNameConflictDialog(Fragment targetFragment, 
                                                      Map<String, Object> item1, 
                                                      Map<String, Object> item2) {
    return createDialog(Type.NAME_CONFLICT, targetFragment, 0, item1, item2, null, null, 0, 
                        null);
  }
    
  public static DialogItemError newItemErrorDialog(Fragment targetFragment, int titleId,
                                                   Map<String, Object> item) {
    return createDialog(Type.ITEM_ERROR, targetFragment, titleId, item, 
                        null, null, null, 0, null);
  }
  
  public static DialogItemError newItemErrorWithMessageDialog(Fragment targetFragment, int titleId,
                                                              String message,
                                                              Map<String, Object> item) {
    return createDialog(Type.ITEM_ERROR, targetFragment, titleId, item, 
                        null, null, message, 0, null);
  }

  public static DialogItemError newItemErrorWithMessageAndButtonsDialog(Fragment targetFragment, 
                                                                        int titleId,
                                                                        String message,
                                                                        Map<String, Object> item,
                                                                        Map<Integer, Integer> buttonNames) {
    return createDialog(Type.ITEM_ERROR, targetFragment, titleId, item, 
                        null, null, message, 0, buttonNames);
  }

  private static DialogItemError createDialog(Type type, Fragment targetFragment, int titleId,
                                              Map<String, Object> item1, 
                                              Map<String, Object> item2, 
                                              Map<String, Object> suggestedItem,
                                              String message, int totalConflicts, 
                                              Map<Integer, Integer> buttonNames) {
    DialogItemError fragment = new DialogItemError();
    // The request code is always 0; results come back through ActionListener.onAction rather than
    // onActivityResult.
    fragment.setTargetFragment(targetFragment, 0);
    
    Bundle args = new Bundle();
    args.putSerializable("DialogType", type);
    // A titleId of 0 means no override, and onCreateView then falls back to the type's default
    // title.
    if (titleId != 0) {
      args.putSerializable("DialogTitle", titleId);
    }
    // The item maps must be Serializable, or the cast throws. A null item1, as the no-overwrite
    // case passes, is stored as null and skipped when the list is built.
    args.putSerializable("ItemFirst", (Serializable) item1);
    if (item2 != null) {
      args.putSerializable("ItemSecond", (Serializable) item2);
    }
    if (suggestedItem != null) {
      args.putSerializable("ItemSuggestedName", (Serializable) suggestedItem);    
    }
    if (message != null) {
      args.putString("Message", message);
    }
    // The count is stored only for checkbox types; for the others, getInt in onCreateView reads 0.
    if (type.hasCheckbox) {
      args.putInt("ItemsLeft", totalConflicts); 
    }
    if (buttonNames != null) {
      // When supplied, the map must hold a label for both button ids, because setupButton unboxes
      // the Integer it looks up.
      args.putSerializable("ButtonNames", (Serializable) buttonNames);
    }
    fragment.setArguments(args);
    return fragment;
  }
  
  ActionListener listener;
  Type type;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    // All state is rebuilt from the arguments here, and the listener is the target fragment cast
    // to ActionListener. The listener and type fields must be set before any click or cancel
    // callback uses them.
    type = (Type) args.getSerializable("DialogType");
    listener = (ActionListener) getTargetFragment();
    int titleId = args.containsKey("DialogTitle") ? args.getInt("DialogTitle") : 
                                                    type.titleResId;
    getDialog().setTitle(titleId);
    getDialog().setCanceledOnTouchOutside(false);

    Map<String, Object> item1 = (Map<String, Object>) args.getSerializable("ItemFirst");
    Map<String, Object> item2 = (Map<String, Object>) args.getSerializable("ItemSecond");
    Map<String, Object> suggestedItem = (Map<String, Object>) args.getSerializable("ItemSuggestedName");
    // The list order (old, new, suggested) must match the position keys in Type.actions, since row
    // clicks look up their action by position.
    List<Map<String, Object>> items = new ArrayList<>(3);
    if (item1 != null) {
      items.add(item1);
    }
    if (item2 != null) {
      items.add(item2);
    }
    if (suggestedItem != null) {
      items.add(suggestedItem);
    }

    // More than two items in landscape on a non-tablet use a separate layout.
    boolean showAsListView = !PowerGraspActivity.isTablet(getActivity()) &&
                             getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                             items.size() > 2;
         
    int layoutId = showAsListView ? R.layout.dialog_information_listview : 
                                    R.layout.dialog_information_table;

    Context context = getActivity();
    LayoutInflater inflater2 = DialogUtils.getInflater(context);
    View view = inflater2.inflate(layoutId, container, false);

    // The checkbox reads, for example, "apply to all 5" only when more than one conflict remains;
    // with 1 or 0 it is hidden. Some layouts have no checkbox view, hence the null check.
    int totalConflicts = args.getInt("ItemsLeft");
    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
    if (checkBox != null) {
      if (type.hasCheckbox) {
        if (totalConflicts > 1) {
          String text = getString(R.string.item_apply_all, totalConflicts);
          checkBox.setText(text);
        } else {
          checkBox.setVisibility(View.GONE);
        }
      } else {
        checkBox.setVisibility(View.GONE);        
      }
    }
    
    ItemsAdapter adapter = new ItemsAdapter(context, items);
    
    ListView listView = (ListView) view.findViewById(android.R.id.list);
    listView.setAdapter(adapter);
    // Row clicks are wired only for types that use actions; button types leave the rows inert.
    if (type.hasActions()) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The click position indexes type.actions directly, so this lookup depends on the list
          // order built above.
          Action action = type.actions.get(position);
          boolean applyToAll;
          if (type.hasCheckbox) {
            Checkable checkBox = (Checkable) getDialog().findViewById(R.id.checkbox);
            applyToAll = checkBox.isChecked();
          } else {
            applyToAll = false;
          }
          // onAction is called before dismiss, and dismiss does not trigger onCancel, so each
          // click produces exactly one callback.
          listener.onAction(getTag(), action, applyToAll);
          dismiss();
        }
      });
    }
    
    setupButton(view, R.id.button_1);
    setupButton(view, R.id.button_2);
    hideDividers(view);
    
    View spacer = view.findViewById(R.id.spacer);
    // Tapping the spacer cancels the dialog, which goes through onCancel and reports CANCEL.
    spacer.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        getDialog().cancel();
      }
    });
    
    TextView message = (TextView) view.findViewById(R.id.message);
    if (args.containsKey("Message")) {
      message.setText(args.getString("Message"));
    } else {
      message.setVisibility(View.GONE);
    }
    return view;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
  private void hideDividers(View view) {
    // Only action types, whose buttons are made invisible, have their button-bar dividers removed;
    // that call exists from Honeycomb onward.
    if (!type.hasButtonConfigs()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        LinearLayout buttons = (LinearLayout) view.findViewById(R.id.buttons);
        if (buttons != null) {
          buttons.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
      }
    }
  }

  private void setupButton(View view, int id) {
    Button button = (Button) view.findViewById(id);
    // The label comes from the caller's ButtonNames map when one was supplied, and otherwise from
    // the type's own ButtonConfig.
    if (type.buttonConfigs != null) {
      ButtonConfig buttonConfig = type.buttonConfigs.get(id);
      int stringId = buttonConfig.labelResId;
      @SuppressWarnings("unchecked") Map<Integer, Integer> buttonNames = 
          (Map<Integer, Integer>) getArguments().getSerializable("ButtonNames");
      button.setText(buttonNames != null ? buttonNames.get(id) : stringId);
      button.setOnClickListener(this);
    } else {
      // INVISIBLE rather than GONE keeps the space the buttons take up in the layout.
      button.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling by back key or spacer always reports CANCEL with apply-to-all false.
    listener.onAction(getTag(), Action.CANCEL, false);
  }
  
  @Override
  public void onClick(View v) {
    // Only buttons of button-config types get this listener, so buttonConfigs is non-null here.
    ButtonConfig config = type.buttonConfigs.get(v.getId());
    boolean applyToAll;
    if (type.hasCheckbox) {
      Checkable checkBox = (Checkable)  getDialog().findViewById(R.id.checkbox);
      applyToAll = checkBox.isChecked();
    } else {
      // Without a checkbox, the clicked button's id decides the flag: a button listed in buttonIds
      // reports true, and any other button reports false.
      applyToAll = (type.buttonIds != null && type.buttonIds.contains(v.getId()));
    }
    listener.onAction(getTag(), config.action, applyToAll);
    dismiss();
  }
}
