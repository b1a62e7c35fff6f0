/*
 * Keeps, per item path, the pending action for that item: a fresh add or a copy from an existing
 * item. recordCopy links each copy back to its first source, and replaceItem moves an entry to a
 * new path.
 */
package com.norvovik.archivetools;

import java.util.HashMap;
import java.util.Map;

class ActionTracker {

    private Map actions = new HashMap();

    public ItemAction getAction(ItemPath path) {
        return (ItemAction) actions.get(path);
    }

    public void removeItem(ArchiveItem item) {
        actions.remove(item.path);
    }

    public void replaceItem(ArchiveItem item, ArchiveItemStub replacement) {

        // The old entry is removed only when the paths differ, because with equal paths removal
        // would erase the action recordCopy has just stored.
        recordCopy(item, replacement);
        if (!item.path.equals(replacement.path)) {
            removeItem(item);
        }
    }

    public void addItem(ArchiveItemStub added) {
        actions.put(added.path, new ItemAction(added));
    }

    public void recordCopy(ArchiveItem original, ArchiveItemStub newItem) {

        ItemAction action = (ItemAction) actions.get(original.path);

        if (action == null) {
            actions.put(newItem.path, new ItemAction(original, newItem));
        } else {
            switch (action.type) {
                case ADD:
                    addItem(newItem);
                    break;
                case COPY:
                    actions.put(newItem.path,
                            new ItemAction(action.item, newItem));
                    break;
            }
        }
    }
}
