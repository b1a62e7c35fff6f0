/*
 * Describes a paste: the inherited command type and list of item paths, plus the destination path.
 * The constructor throws IllegalArgumentException unless the type is PASTE_CUT or PASTE_COPY, and
 * isCopy tells these two apart.
 */
package com.norvovik.powergrasp;

import com.norvovik.powergrasp.file.ItemPath;

import java.util.List;

/**
 * Records which items were copied or cut, and which location to paste into.
 */
public class PasteCommand extends ItemsCommand {
    private final ItemPath path;

    public PasteCommand(CommandType type, List paths, ItemPath path) {
        super(type, paths);

        this.path = path;

        if (type != CommandType.PASTE_CUT && type != CommandType.PASTE_COPY)
            throw new IllegalArgumentException("Command type must be " + CommandType.PASTE_CUT +
                    " or " + CommandType.PASTE_COPY +
                    ", but it was " + type);
    }

    public ItemPath getPath() {
        return path;
    }

    public boolean isCopy() {
        return getType() == CommandType.PASTE_COPY;
    }
}
