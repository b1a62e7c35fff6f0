/*
 * Maps the program's commands to the user-interface items that trigger them and to the conditions
 * they depend on. Each constant holds a button view ID, a list-choice view ID, a menu item ID, an
 * icon flag and a set of Condition values. A zero ID means the command has no item of that kind.
 * The static lookups turn a clicked view or chosen menu item back into its command by scanning the
 * constants in declaration order, and callers read getConditions() and hasIcon() on the result.
 */
package com.norvovik.powergrasp;

import android.view.View;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Identifies possible commands which are presented to user via proxy user interface items such
 * as buttons, list view items and menu items. Each instance is associated with an identifier for
 * use as a button view ID, one for use as a list choice view ID and one for use as a menu item ID.
 */
public enum CommandType {
  /**
   * UP and UP_CHOICE both use R.id.btn_up, UP as a button ID and UP_CHOICE as a choice ID, so
   * fromViewId picks between them by its isListItem flag. HOME/SET_AS_HOME and
   * SELECT/SELECT_BY_TYPE pair up the same way.
   */
  UP                      (R.id.btn_up, 0, 0, false, Condition.FOLDER_HAS_PARENT),
  UP_CHOICE               (0, R.id.btn_up, 0, false, Condition.FOLDER_HAS_PARENT),
  REFRESH                 (R.id.btn_refresh, 0, 0, false, Condition.NOT_IN_WATCHABLE_FOLDER),
  HOME                    (R.id.btn_home, 0, 0, false, Condition.NOT_IN_HOME_FOLDER),
  SET_AS_HOME             (0, R.id.btn_home, 0, false, Condition.NOT_IN_HOME_FOLDER,
      Condition.NOT_IN_ARCHIVE),
  NEW_FOLDER              (R.id.btn_new_folder, 0, 0, false, Condition.NOT_IN_UNEDITABLE_FOLDER),
  SELECT                  (R.id.btn_select, 0, 0, false, Condition.FOLDER_NOT_EMPTY,
      Condition.NORMAL_MODE),
  SELECT_BY_TYPE          (0, R.id.btn_select, 0, false, Condition.FOLDER_NOT_EMPTY,
      Condition.NORMAL_MODE),
  SELECT_ALL              (R.id.btn_select_all, 0, 0, false, Condition.FOLDER_NOT_EMPTY,
      Condition.NOT_ALL_FILES_SELECTED, Condition.NORMAL_MODE),
  OPEN                    (0, 0, R.id.item_open, true, Condition.NORMAL_MODE),
  OPEN_AS_TEXT            (0, 0, R.id.menu_open_as_text, true, Condition.NORMAL_MODE),
  OPEN_AS_IMAGE           (0, 0, R.id.menu_open_as_image, true, Condition.NORMAL_MODE),
  OPEN_AS_AUDIO           (0, 0, R.id.menu_open_as_audio, true, Condition.NORMAL_MODE),
  OPEN_AS_VIDEO           (0, 0, R.id.menu_open_as_video, true, Condition.NORMAL_MODE),
  OPEN_AS_ARCHIVE         (0, 0, R.id.item_unpack, true, Condition.ARCHIVE_SELECTED,
      Condition.NOT_IN_ARCHIVE, Condition.NORMAL_MODE),
  OPEN_IN_OTHER_TAB       (0, 0, R.id.menu_open_in_other_tab, true, Condition.FOLDER_SELECTED,
      Condition.NORMAL_MODE),
  UNPACK_TO_CURRENT_FOLDER(0, 0, R.id.item_unpack_to_current_folder, true,
      Condition.ARCHIVE_SELECTED, Condition.NOT_IN_ARCHIVE, Condition.NOT_IN_UNEDITABLE_FOLDER,
      Condition.NORMAL_MODE),
  UNPACK_TO_NEW_FOLDER    (0, 0, R.id.item_unpack_to_new_folder, true, Condition.ARCHIVE_SELECTED,
      Condition.NOT_IN_ARCHIVE, Condition.NOT_IN_UNEDITABLE_FOLDER, Condition.NORMAL_MODE),
  RENAME                  (0, 0, R.id.item_rename, true, Condition.NOT_IN_UNEDITABLE_FOLDER),
  CUT                     (R.id.btn_cut, 0, R.id.item_cut, true, Condition.SOME_FILES_SELECTED,
      Condition.NOT_IN_UNEDITABLE_FOLDER, Condition.NORMAL_MODE),
  COPY                    (R.id.btn_copy, 0, R.id.item_copy, true, Condition.SOME_FILES_SELECTED,
      Condition.NORMAL_MODE),
  PASTE_FROM_CLIPBOARD    (R.id.btn_paste, 0, 0, false, Condition.CLIPBOARD_NOT_EMPTY,
      Condition.NOT_IN_UNEDITABLE_FOLDER, Condition.NORMAL_MODE),
  /**
   * PASTE_CUT and PASTE_COPY have all three IDs zero, and every lookup rejects zero, so these two
   * can only be used by naming the constant directly.
   */
  PASTE_CUT               (0, 0, 0, true, Condition.NOT_IN_UNEDITABLE_FOLDER, Condition.NORMAL_MODE),
  PASTE_COPY              (0, 0, 0, true, Condition.NOT_IN_UNEDITABLE_FOLDER, Condition.NORMAL_MODE),
  TO_DESKTOP              (0, 0, R.id.item_to_desktop, true, Condition.NOT_IN_ARCHIVE,
      Condition.NORMAL_MODE),
  DELETE                  (R.id.btn_delete, 0, R.id.item_delete, true, Condition.SOME_FILES_SELECTED,
      Condition.NOT_IN_UNEDITABLE_FOLDER),
  SHARE                   (R.id.btn_send, 0, R.id.item_send, true, Condition.SOME_FILES_SELECTED,
      Condition.NORMAL_MODE),
  PROPERTIES              (0, 0, R.id.item_properties, true, Condition.SOME_FILES_SELECTED),
  ARCHIVE                 (R.id.btn_archive, 0, R.id.item_archive, true, Condition.SOME_FILES_SELECTED,
      Condition.NOT_IN_ARCHIVE, Condition.NOT_IN_UNEDITABLE_FOLDER,
      Condition.NORMAL_MODE),
  ARCHIVE_COMMENT         (R.id.btn_sq_brackets, 0, 0, false,
      Condition.IN_COMMENTABLE_ARCHIVE, Condition.IN_EDITABLE_ARCHIVE_OR_WITH_COMMENT,
      Condition.NORMAL_MODE),
  /**
   * Commands with no conditions get an empty condition set.
   */
  TOGGLE_PANEL            (R.id.btn_toggle_panel, 0, 0, false),
  CANCEL                  (R.id.btn_cancel, 0, 0, false),
  /**
   * This view ID is given as a numeric literal rather than an R constant, but fromViewId matches
   * it like any other button ID.
   */
  PICK_SELECTED_FILE      (2131493048, 0, 0, true, Condition.NOT_IN_ARCHIVE);

  /** Enumerates possible availability states of a command item. */
  public enum Availability {
    ENABLED, DISABLED, GONE
  }

  /** Enumerates possible conditions on which a command item's availability may depend. */
  public enum Condition {
    SOME_FILES_SELECTED,
    NOT_ALL_FILES_SELECTED,
    FOLDER_NOT_EMPTY,
    FOLDER_HAS_PARENT,
    NOT_IN_HOME_FOLDER,
    CLIPBOARD_NOT_EMPTY,
    NOT_IN_WATCHABLE_FOLDER,
    NOT_IN_ARCHIVE,
    IN_COMMENTABLE_ARCHIVE,
    IN_EDITABLE_ARCHIVE_OR_WITH_COMMENT,
    NOT_IN_UNEDITABLE_FOLDER,
    FOLDER_SELECTED,
    ARCHIVE_SELECTED,
    NORMAL_MODE
  }

  /**
   * Button view ID matched by fromViewId when isListItem is false; zero means no button.
   */
  private final int id;
  /**
   * List-choice view ID matched by fromViewId when isListItem is true; zero means no list choice.
   */
  private final int choiceId;
  /**
   * Menu item ID matched by fromMenuId; zero means no menu item.
   */
  private final int menuId;
  private final boolean showIcon;
  /**
   * Filled once in the constructor from the varargs conditions; a duplicate condition is stored
   * only once.
   */
  private final EnumSet<Condition> conditions = EnumSet.noneOf(Condition.class);

  private CommandType(int id, int choiceId, int menuId, boolean showIcon, Condition... conditions) {
    this.id = id;
    this.choiceId = choiceId;
    this.menuId = menuId;
    this.showIcon = showIcon;

    // When no conditions are passed, the varargs array is empty and the set stays empty.
    this.conditions.addAll(Arrays.asList(conditions));
  }

  /**
   * Callers receive this constant's own set, not a copy.
   */
  public EnumSet<Condition> getConditions() {
    return conditions;
  }

  public boolean hasIcon() {
    return showIcon;
  }

  /**
   * Returns the first constant in declaration order whose button ID (or choice ID when isListItem
   * is true) equals viewId, or null when none does. Zero is rejected up front because most
   * constants use zero for an absent ID. Without that check, fromViewId(0, false) would return
   * UP_CHOICE.
   */
  public static CommandType fromViewId(int viewId, boolean isListItem) {
    if (viewId != 0) {
      for (CommandType commandType : values()) {
        if (!isListItem && commandType.id == viewId) {
          return commandType;
        } else if (isListItem && commandType.choiceId == viewId) {
          return commandType;
        }
      }
    }
    return null;
  }

  /**
   * Works like fromViewId over menu IDs, for example R.id.item_copy gives COPY. Zero returns null,
   * so commands with no menu item are never returned.
   */
  public static CommandType fromMenuId(int menuId) {
    if (menuId != 0) {
      for (CommandType commandType : values()) {
        if (commandType.menuId == menuId) {
          return commandType;
        }
      }
    }
    return null;
  }

  public static CommandType fromView(View view, boolean isListItem) {
    return fromViewId(view.getId(), isListItem);
  }
}
