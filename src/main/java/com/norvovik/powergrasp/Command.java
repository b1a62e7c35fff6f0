/*
 * Wraps one CommandType so it can travel in a Bundle: writeToParcel stores the enum constant's
 * name, and the Parcel constructor reads it back with valueOf.
 */
package com.norvovik.powergrasp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A command given through a button or menu, carried through dialogs in their arguments.
 */
public class Command implements Parcelable {
    private final CommandType type;

    public Command(CommandType type) {
        this.type = type;
    }

    Command(Parcel in) {
        // Reads exactly what writeToParcel wrote; a name that is not a CommandType constant makes
        // valueOf throw IllegalArgumentException.
        type = CommandType.valueOf(in.readString());
    }

    public CommandType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.name();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<Command> CREATOR = new Parcelable.Creator<Command>() {
        public Command createFromParcel(Parcel in) {
            return new Command(in);
        }

        public Command[] newArray(int size) {
            return new Command[size];
        }
    };
}
