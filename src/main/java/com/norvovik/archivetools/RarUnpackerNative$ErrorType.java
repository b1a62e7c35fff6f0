package com.norvovik.archivetools;

import com.norvovik.archivetools.rar.InvalidRarDataException;

import java.io.IOException;

/**
 * Maps the native error codes 10 to 22 to exception types and messages that checkError uses.
 */
enum RarUnpackerNative$ErrorType {
    /**
     * No exception class or message, so checkError must exclude this value before using either.
     */
    END_ARCHIVE     (10, null,                             null),
    NO_MEMORY       (11, OutOfNativeMemoryException.class, "Not sufficient native memory"),
    BAD_DATA        (12, InvalidRarDataException.class,    "Invalid compressed data found"),
    BAD_ARCHIVE     (13, InvalidArchiveException.class,    "Archive is not valid"),
    UNKNOWN_FORMAT  (14, UnsupportedRarFormatException.class, "Found an unknown data format"),
    EOPEN           (15, IOException.class,                "Can't open file"),
    ECREATE         (16, IOException.class,                "Can't create file"),
    ECLOSE          (17, IOException.class,                "Can't close file"),
    EREAD           (18, IOException.class,                "Can't read file"),
    EWRITE          (19, IOException.class,                "Can't write to file"),
    SMALL_BUF       (20, IOException.class,                "Comment buffer was too small"),
    UNKNOWN         (21, IOException.class,                "Unknown problem"),
    MISSING_PASSWORD(22, IOException.class,                "Password is needed");

    /**
     * Linear scan over the constants. It returns null for an unlisted code, which checkError turns
     * into an AssertionError.
     */
    public static RarUnpackerNative$ErrorType fromCode(int code) {
        for (RarUnpackerNative$ErrorType value : values()) {
            if (value.code == code) return value;
        }
        return null;
    }

    public Class getExceptionClass() {
        return exceptionClass;
    }

    public String getMessage() {
        return message;
    }

    private RarUnpackerNative$ErrorType(int code, Class exceptionClass, String message) {
        this.code = code;
        this.exceptionClass = exceptionClass;
        this.message = message;
    }

    private final int code;
    private final Class exceptionClass;
    private final String message;

}
