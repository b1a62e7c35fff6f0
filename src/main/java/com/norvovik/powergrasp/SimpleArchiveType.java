/*
 * Maps each archive format the app handles to its file extensions, its archive class and its
 * capability flags, and opens or creates archives of that format through the archivetools library.
 * Callers usually start from a file name: fromExtension picks the first constant whose extensions
 * match, and openPath or openArchive then calls that constant's open. Packing settings go through
 * getOptions to defaultParameters, which sizes a builder from the device memory class and the
 * app's cache subdirectory. Each constant may override newParameters to return a format-specific
 * builder. The static lookups scan values() in declaration order, so the order of the constants
 * decides which one wins when several match.
 */
package com.norvovik.powergrasp;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveFile.PasswordCallback;
import com.norvovik.archivetools.GzipFile;
import com.norvovik.archivetools.PackingParameters;
import com.norvovik.archivetools.RarFile;
import com.norvovik.archivetools.SevenZipFile;
import com.norvovik.archivetools.SevenZipPackingParameters;
import com.norvovik.archivetools.TarFile;
import com.norvovik.archivetools.ZipFile;
import com.norvovik.archivetools.ZipPackingParameters;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public enum SimpleArchiveType implements ArchiveType {
    /**
     * Also claims .jar and .apk, which are zip containers; opening ignores the password callback.
     */
    ZIP("ZIP", new String[] { ".zip", ".jar", ".apk" }, ZipFile.class, true,
            false, true) {
        @Override
        public ZipFile open(File file,
                PasswordCallback passwordCallback) throws IOException {
            return ZipFile.open(file);
        }

        @Override
        public ZipFile createArchive() {
            return new ZipFile();
        }

        @Override
        PackingParameters.Builder newParameters(long memoryBytes, File tempDir) {
            return new ZipPackingParameters.Builder(tempDir, memoryBytes);
        }
    },
    /**
     * Keeps the base newParameters, so it gets a plain PackingParameters.Builder; the password
     * callback is not passed on when opening.
     */
    TAR("tar", new String[] { ".tar", ".thm" }, TarFile.class, true, false,
            false) {
        @Override
        public TarFile open(File file,
                PasswordCallback passwordCallback) throws IOException {
            return TarFile.read(file);
        }

        @Override
        public TarFile createArchive() {
            return new TarFile();
        }
    },
    /**
     * The only constant that hands the password callback to its library call; it can be read but
     * not written, so createArchive throws.
     */
    RAR("RAR", new String[] { ".rar" }, RarFile.class, false, false, false) {
        @Override
        public RarFile open(File file,
                PasswordCallback passwordCallback) throws IOException {
            return RarFile.open(file, passwordCallback);
        }

        @Override
        public RarFile createArchive() {
            throw new UnsupportedOperationException(
                    "RAR archives can't be created");
        }
    },
    SEVEN_ZIP("7z", new String[] { ".7z" }, SevenZipFile.class, true, false,
            true) {
        @Override
        public SevenZipFile open(File file,
                PasswordCallback passwordCallback) throws IOException {
            return SevenZipFile.openArchive(file);
        }

        @Override
        public SevenZipFile createArchive() {
            return new SevenZipFile();
        }

        @Override
        PackingParameters.Builder newParameters(long memoryBytes, File tempDir) {
            return new SevenZipPackingParameters.Builder(tempDir, memoryBytes);
        }
    },
    /**
     * Reuses the ZIP builder for its packing parameters rather than defining its own.
     */
    GZIP("GZIP", new String[] { ".gz" }, GzipFile.class, true, true, true) {
        @Override
        public GzipFile open(File file,
                PasswordCallback passwordCallback) throws IOException {
            return GzipFile.open(file);
        }

        @Override
        public GzipFile createArchive() {
            return new GzipFile();
        }

        @Override
        PackingParameters.Builder newParameters(long memoryBytes, File tempDir) {
            return ZIP.newParameters(memoryBytes, tempDir);
        }
    };

    public abstract ArchiveFile open(File file,
            PasswordCallback passwordCallback) throws IOException;

    public abstract ArchiveFile createArchive();

    private final String label;
    private final String[] extensions;
    private final Class archiveClass;

    /**
     * These flags reach the getters below by position rather than by matching names: canCreate
     * backs supportsPasswords and singleFile backs supportsStreaming.
     */
    private final boolean canCreate;
    private final boolean singleFile;
    private final boolean hasPackingOptions;

    SimpleArchiveType(String label, String[] extensions, Class archiveClass,
            boolean canCreate, boolean singleFile, boolean hasPackingOptions) {
        this.label = label;
        this.extensions = extensions;
        this.archiveClass = archiveClass;
        this.canCreate = canCreate;
        this.singleFile = singleFile;
        this.hasPackingOptions = hasPackingOptions;
    }

    @Override
    public String getName() {
        return label;
    }

    @Override
    public String[] getExtensions() {
        return extensions;
    }

    @Override
    public boolean supportsPasswords() {
        return canCreate;
    }

    @Override
    public boolean supportsStreaming() {
        return singleFile;
    }

    @Override
    public boolean hasPackingOptions() {
        return hasPackingOptions;
    }

    /**
     * Returns an immutable single-entry map from this type to freshly built defaults, so each call
     * reads the memory class and the cache directory again.
     */
    @Override
    public final Map<ArchiveType, PackingParameters.Builder> getOptions(
            Context context) {
        return Collections.singletonMap((ArchiveType) this,
                defaultParameters(context));
    }

    public PackingParameters.Builder defaultParameters(Context context) {
        return newParameters(getMemoryBytes(context),
                PowerGraspActivity.getCacheSubdirectory(context));
    }

    /**
     * Used as is by TAR and RAR, while ZIP, 7z and GZIP override it with their own builders.
     */
    PackingParameters.Builder newParameters(long memoryBytes, File tempDir) {
        return new PackingParameters.Builder(tempDir, memoryBytes);
    }

    /** @return the memory class of the app in bytes */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static long getMemoryBytes(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Before API level 11 only getMemoryClass exists; from 11 on, the large memory class is
        // used, which is the heap limit for apps that request a large heap.
        int mb = Build.VERSION.SDK_INT < 11 ? activityManager
                .getMemoryClass()
                : activityManager.getLargeMemoryClass();
        // Megabytes to bytes in long arithmetic: a class of 256 gives 1024 * 1024 * 256 =
        // 268,435,456 bytes, whereas int arithmetic would overflow from 2048 MB upward.
        return 1024L * 1024L * mb;
    }

    public ArchiveFile openPath(FilePath path,
            PasswordCallback passwordCallback) throws IOException {
        return open(path.getFile(), passwordCallback);
    }

    public static ArchiveFile openArchive(FilePath path,
            PasswordCallback passwordCallback) throws IOException {
        // Returns null rather than throwing when no format matches the name, so callers must check
        // the result.
        SimpleArchiveType archiveType = fromExtension(path.getName());
        return archiveType == null ? null : archiveType.openPath(path,
                passwordCallback);
    }

    public static SimpleArchiveType fromExtension(String lowerCaseName) {
        // Lowercases with a fixed locale despite the parameter name, so "BACKUP.ZIP" still
        // resolves to ZIP and the outcome doesn't depend on the device locale.
        String name = lowerCaseName.toLowerCase(Locale.ENGLISH);
        for (SimpleArchiveType archiveType : values()) {
            // First match in declaration order wins.
            if (CompoundArchiveType.matchesExtension(name, archiveType)) {
                return archiveType;
            }
        }
        return null;
    }

    public static SimpleArchiveType fromItem(ItemInfo item) {
        return fromExtension(item.getName());
    }

    public static SimpleArchiveType fromClass(Class clazz) {
        for (SimpleArchiveType type : values()) {
            // Compares Class objects by identity, so only the exact class passed to the
            // constructor matches, not a subclass of it.
            if (type.archiveClass == clazz) {
                return type;
            }
        }
        return null;
    }

    public static String stripExtension(ItemInfo info) {
        return stripExtension(info.getName());
    }

    /**
     * Removes at most one extension, case-sensitively, checking each type's extensions in
     * declaration order: "data.tar.gz" passes ZIP, TAR and 7z, matches GZIP's ".gz" and becomes
     * "data.tar", while "A.ZIP" comes back unchanged because no lowercase extension matches.
     */
    public static String stripExtension(String name) {
        for (SimpleArchiveType type : values()) {
            for (String extension : type.extensions) {
                if (name.endsWith(extension)) {
                    return name.substring(0, name.length() - extension.length());
                }
            }
        }
        return name;
    }
}
