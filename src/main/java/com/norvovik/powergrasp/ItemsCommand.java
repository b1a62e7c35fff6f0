/*
 * A Command that carries an unmodifiable list of item paths and can be passed through a Parcel,
 * for instance in a fragment's arguments. writeToParcel writes the Command's own fields first and
 * the typed list after them; the Parcel constructor reads them back in the same order, and the two
 * must stay in step.
 */
package com.norvovik.powergrasp;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command acting on items: the selected ones, or the one whose menu was opened.
 */
public class ItemsCommand extends Command {
    private final List<ItemPath> paths;

    public ItemsCommand(CommandType type, ItemPath path) {
        this(type, Collections.singletonList(path));
    }

    public ItemsCommand(CommandType type, List paths) {
        super(type);
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // reach the command.
        this.paths = Collections.unmodifiableList(new ArrayList<ItemPath>(paths));
    }

    ItemsCommand(Parcel in) {
        super(in);
        List<ItemPath> list = new ArrayList<ItemPath>();
        // readTypedList rebuilds each element with ItemPath.CREATOR.
        in.readTypedList(list, ItemPath.CREATOR);
        paths = Collections.unmodifiableList(list);
    }

    public List<ItemPath> getPaths() {
        return paths;
    }

    public ItemPath getFirstPath() {
        // Needs at least one path; an empty list makes get(0) throw IndexOutOfBoundsException.
        return paths.get(0);
    }

    /**
     * Returns the archive holding the items, or null for items of the file system.
     */
    public FilePath getArchiveFilePath() {
        return ArchiveItemPath.firstFileOf(paths);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeTypedList(paths);
    }

    public static final Parcelable.Creator<ItemsCommand> CREATOR = new Parcelable.Creator<ItemsCommand>() {
        public ItemsCommand createFromParcel(Parcel in) {
            return new ItemsCommand(in);
        }

        public ItemsCommand[] newArray(int size) {
            return new ItemsCommand[size];
        }
    };
}
