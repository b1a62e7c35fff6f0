/*
 * Drives a RAR archive through native methods from the "coders" library, keyed by the handle that
 * openArchive returns. Callers construct the object, call nextHeader repeatedly with skipEntry or
 * extractFile for each entry, and call close last. Every public step makes one native call and
 * then runs checkError. checkError reads rarErrorCode, which no Java line here assigns, and turns
 * a nonzero code into the matching exception. Native code also calls back into onBytesTransferred,
 * onUnpackingStarted and onPasswordRequired. These callbacks share the header and bytesTransferred
 * fields with the error path.
 */
package com.norvovik.archivetools;

import com.norvovik.archivetools.rar.InvalidRarDataException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

public class RarUnpackerNative implements Closeable {

    static {
        // Runs once at class initialization, so the library is loaded before any native method
        // below is called.
        System.loadLibrary("coders");
    }

    /**
     * Name from the most recent readHeader; it appears in error messages and selects the item for
     * password prompts. It stays null before the first nextHeader, and readHeader can also set it
     * back to null.
     */
    private String header = null;
    /**
     * Zero means success; checkError maps codes 10 to 22 through ErrorType and treats any other
     * nonzero code as an AssertionError.
     */
    @UsedByNativeCode private int rarErrorCode = 0;
    /**
     * Bytes counted since the current entry started; InvalidRarDataException reports this count.
     */
    private long bytesTransferred = 0;

    public RarUnpackerNative(RarFile file,
                             ArchiveFile.UnpackingCallback callback) throws IOException {
        this.archive  = file;
        this.callback = callback;
        // archive must be assigned first, because its file path is read here.
        nativeHandle = openArchive(archive.getFile().getPath());
        checkError("opening archive");
    }

    /**
     * @return the next header
     */
    public String nextHeader() throws IOException {
        // The header is stored before checkError, so a failure in this step already names the new
        // header.
        header = readHeader(nativeHandle);
        checkError("reading header");
        return header;
    }

    public void skipEntry() throws IOException {
        skipFile(nativeHandle);
        checkError("skipping entry");
    }

    public void extractFile(String folder,
                            String name) throws IOException {
        unpackFile(nativeHandle, folder, name);
        checkError("unpacking");
    }

    @Override
    public void close() throws IOException {
        closeArchive(nativeHandle);
        checkError("closing archive");
    }

    private void checkError(String operation) throws IOException {
        if (rarErrorCode != 0) {
            ErrorType errorType = ErrorType.fromCode(rarErrorCode);
            if (errorType == null) {
                throw new AssertionError("Unknown error: " + rarErrorCode);
            }

            // At END_ARCHIVE this method returns normally, so nextHeader hands back whatever
            // readHeader produced.
            if (errorType != ErrorType.END_ARCHIVE) { // this is not an actual error

                // We append the operation and, if available, the header,
                // that is more helpful for the user
                StringBuilder message = new StringBuilder();
                // For example, code 18 during extractFile with header "docs/a.txt" gives "Can't
                // read file while unpacking docs/a.txt".
                message.append(errorType.getMessage()).
                        append(" while ").append(operation);
                if (header != null) {
                    message.append(" ").append(header);
                }

                String messageText = message.toString();
                Class clazz = errorType.getExceptionClass();
                if (clazz.equals(OutOfNativeMemoryException.class)) {
                    throw new OutOfNativeMemoryException(messageText);
                } else if (clazz.equals(InvalidRarDataException.class)) {
                    throw new InvalidRarDataException(messageText, bytesTransferred);
                } else if (clazz.equals(InvalidArchiveException.class)) {
                    throw new InvalidArchiveException(messageText);
                } else if (clazz.equals(UnsupportedRarFormatException.class)) {
                    UnsupportedRarFormatException.RarFeature feature;
                    // In the current table only UNKNOWN_FORMAT uses this class, and this exception
                    // gets a feature but not messageText.
                    switch (errorType) {
                        case UNKNOWN_FORMAT:
                            feature = UnsupportedRarFormatException.RarFeature.UNKNOWN_COMPRESSION;
                            break;
                        default:
                            throw new AssertionError("Unsupported feature error " +
                                    "for which we have no RarFeature value: " + errorType);
                    }
                    throw new UnsupportedRarFormatException(feature);
                } else if (clazz.equals(IOException.class)) {
                    throw new IOException(messageText);
                } else {
                    throw new AssertionError("An exception happened which is not recognized error checking code: " + clazz);
                }
            }
        }
    }

    @UsedByNativeCode
    private void onBytesTransferred(long bytes) throws ClosedByInterruptException {
        // The count is added before the interrupt check, so the chunk that coincides with a cancel
        // is still counted.
        bytesTransferred += bytes;
        if (callback != null) callback.onBytesTransferred(bytes);
        // A cancel interrupts the thread. The native loop stops on this exception, as the Java
        // unpacker stops when its channel throws it.
        if (Thread.currentThread().isInterrupted()) {
            throw new ClosedByInterruptException();
        }
    }

    @UsedByNativeCode
    private void onUnpackingStarted(String path, boolean backup) {
        // The counter restarts for each entry, so InvalidRarDataException reports a count within
        // the current entry.
        bytesTransferred = 0;
        if (callback != null) {
            // A path the archive does not know is passed over without notifying the callback.
            ArchiveItem item = archive.getItem(path);
            if (item != null) {
                RarHeader header = (RarHeader) item.getHeader();
                callback.onItemFinished(header, backup, header.getSize());
            }
        }
    }

    @UsedByNativeCode
    private char[] onPasswordRequired() {
        RarHeader header = null;
        if (this.header != null) {
            // The name from the last nextHeader identifies the entry that needs the password;
            // before any header is read, null is passed.
            header = (RarHeader) archive.getItem(this.header).getHeader();
        }
        try {
            return RarFile.requestPassword(callback, header);
        } catch (UnsupportedRarFormatException e) {
            throw new AssertionError("Native code must support all kinds of passwords");
        }
    }

    private final RarFile archive;
    private final ArchiveFile.UnpackingCallback callback;
    /**
     * Passed unchanged to every native call made after the constructor.
     */
    private final long nativeHandle;

    private native long openArchive(String path);
    private native void closeArchive(long handle);
    private native String readHeader(long handle);
    private native void skipFile(long handle);
    private native void unpackFile(long handle, String folder, String name);

    enum ErrorType {
        /**
         * END_ARCHIVE has no class or message because checkError never builds an exception for it.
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
         * Linear scan over the 13 values; a code not in the table yields null.
         */
        public static ErrorType fromCode(int code) {
            for (ErrorType value : values()) {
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

        private ErrorType(int code, Class exceptionClass, String message) {
            this.code = code;
            this.exceptionClass = exceptionClass;
            this.message = message;
        }

        private final int code;
        private final Class exceptionClass;
        private final String message;

    }

}
