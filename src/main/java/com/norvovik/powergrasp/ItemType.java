/*
 * Maps file names to a kind of item through a fixed extension table. Each constant carries
 * "ext=mime" strings, and the static block splits them into two maps: extension to MIME type and
 * MIME type to type. mimeTypeOf and typeOf are therefore plain map lookups. FOLDER and OTHER have
 * no extensions and a title id of 0; typeOf gives FOLDER for directories and OTHER as the
 * fallback.
 */
package com.norvovik.powergrasp;

import com.norvovik.powergrasp.file.ItemInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Kinds of items told apart by the file name's extension, with the title shown in the "select by
 * type" menu, the icon and whether IconsRetriever can make a thumbnail for them.
 */
public enum ItemType {
    AUDIO(R.string.item_type_audio, R.drawable.ic_audio, false, "mp3=audio/mpeg", "ogg=audio/ogg",
            "wav=audio/x-wav", "flac=audio/flac", "m4a=audio/mp4", "aac=audio/aac", "mid=audio/midi",
            "amr=audio/amr"),
    VIDEO(R.string.item_type_video, R.drawable.ic_video, true, "mp4=video/mp4", "3gp=video/3gpp",
            "mkv=video/x-matroska", "webm=video/webm", "avi=video/x-msvideo", "mov=video/quicktime"),
    IMAGE(R.string.item_type_image, R.drawable.ic_image, true, "jpg=image/jpeg", "jpeg=image/jpeg",
            "png=image/png", "gif=image/gif", "bmp=image/bmp", "webp=image/webp"),
    TEXT(R.string.item_type_text, R.drawable.ic_text, false, "txt=text/plain", "log=text/plain",
            "htm=text/html", "html=text/html", "xml=text/xml", "csv=text/csv"),
    ARCHIVE(R.string.item_type_archive, R.drawable.ic_archive, false, "zip=application/zip",
            "jar=application/java-archive", "tar=application/x-tar", "thm=application/x-tar",
            "rar=application/x-rar-compressed", "7z=application/x-7z-compressed",
            "gz=application/gzip"),
    APPLICATION(R.string.item_type_application, R.drawable.ic_application, true,
            "apk=application/vnd.android.package-archive"),
    PRESENTATION(R.string.item_type_presentation, R.drawable.ic_presentation, false,
            "ppt=application/vnd.ms-powerpoint",
            "pptx=application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "odp=application/vnd.oasis.opendocument.presentation"),
    SPREADSHEET(R.string.item_type_spreadsheet, R.drawable.ic_spreadsheet, false,
            "xls=application/vnd.ms-excel",
            "xlsx=application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ods=application/vnd.oasis.opendocument.spreadsheet"),
    /**
     * With no entries, FOLDER and OTHER are never reached through the maps; only typeOf and
     * forMimeType return them directly.
     */
    FOLDER(0, R.drawable.ic_folder, false),
    OTHER(0, R.drawable.ic_file, false);

    final int titleId;
    final int iconId;
    final boolean hasThumbnail;
    private final String[] mimeTypes;

    /** Extension (lower case, no dot) to MIME type. */
    private static final Map<String, String> mimeTypesByExtension = new HashMap<String, String>();
    /**
     * Several extensions can share a MIME type (jpg and jpeg, txt and log), but each MIME type
     * maps to one type; if two constants listed the same MIME type, the later one would win.
     */
    private static final Map<String, ItemType> typesByMimeType = new HashMap<String, ItemType>();

    static {
        // Enum constants are built before this block runs, so values() is complete and every
        // mimeTypes array is set.
        for (ItemType type : values()) {
            for (String entry : type.mimeTypes) {
                // Example: for "jpg=image/jpeg", indexOf('=') is 3, so the MIME type is
                // substring(4), "image/jpeg", and the key is substring(0, 3), "jpg". Keys must be
                // lower case, since lookups lower-case the extension.
                String mimeType = entry.substring(entry.indexOf('=') + 1);
                mimeTypesByExtension.put(entry.substring(0, entry.indexOf('=')), mimeType);
                typesByMimeType.put(mimeType, type);
            }
        }
    }

    ItemType(int titleId, int iconId, boolean hasThumbnail, String... mimeTypes) {
        this.titleId = titleId;
        this.iconId = iconId;
        this.hasThumbnail = hasThumbnail;
        this.mimeTypes = mimeTypes;
    }

    /**
     * Returns the MIME type for the extension of the name (or path), or null when it is unknown.
     */
    public static String mimeTypeOf(String name) {
        // Example: for "dir.v2/readme", the dot is at 3 and the last slash at 6, so the dot
        // belongs to a folder and the result is null. "photo.JPG" looks up "jpg" and gives
        // image/jpeg. A trailing dot looks up "", which has no entry.
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot < name.lastIndexOf('/') ? null
                : mimeTypesByExtension.get(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
    }

    public static ItemType typeOf(ItemInfo item) {
        return item.isDirectory() ? FOLDER : forMimeType(mimeTypeOf(item.getName()));
    }

    /**
     * fileType is a MIME type, or null to take the type from the item's name.
     */
    public static int iconFor(ItemInfo item, String fileType) {
        // A directory always gets the folder icon, whatever fileType says; a MIME type missing
        // from the table gives OTHER's icon.
        return (fileType == null || item.isDirectory() ? typeOf(item) : forMimeType(fileType)).iconId;
    }

    private static ItemType forMimeType(String mimeType) {
        ItemType type = mimeType == null ? null : typesByMimeType.get(mimeType);
        return type == null ? OTHER : type;
    }
}
