/*
 * Describes archive formats built from two simple types, a container wrapped in a compression
 * layer, and recognises them from file names. Its properties combine those of both layers.
 * fromFileName needs the outermost extension to name a streaming type and the inner one to name a
 * non-streaming type.
 */
package com.norvovik.powergrasp;

import android.content.Context;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public enum CompoundArchiveType implements ArchiveType {
  TAR_GZ(SimpleArchiveType.TAR, SimpleArchiveType.GZIP, "tar.gz", new String[] {".tar.gz"});

  private final SimpleArchiveType containerType;
  private final SimpleArchiveType compressionType;
  private final String name;
  private final String[] extensions;

  private CompoundArchiveType(SimpleArchiveType containerType, SimpleArchiveType compressionType,
      String name, String[] extensions) {
    this.containerType = containerType;
    this.compressionType = compressionType;
    this.name = name;
    this.extensions = extensions;
  }

  public SimpleArchiveType getContainerType() {
    return containerType;
  }

  public SimpleArchiveType getCompressionType() {
    return compressionType;
  }

  /** {@inheritDoc} */
  @Override
  public String getName() {
    return name;
  }

  /** {@inheritDoc} */
  @Override
  public boolean supportsPasswords() {
    // Passwords are supported only if both layers support them.
    return containerType.supportsPasswords() && compressionType.supportsPasswords();
  }

  /** {@inheritDoc} */
  @Override
  public boolean supportsStreaming() {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public String[] getExtensions() {
    return extensions;
  }

  @Override
  public boolean hasPackingOptions() {
    // The compound type has packing options if either layer has them.
    return containerType.hasPackingOptions() || compressionType.hasPackingOptions();
  }

  @Override
  public Map getOptions(Context context) {
    // Options from both layers are merged into one map keyed by SimpleArchiveType, and the
    // compression layer's entries are added last, so they replace any container entry with the
    // same key.
    Map options = new EnumMap(SimpleArchiveType.class);
    options.putAll(containerType.getOptions(context));
    options.putAll(compressionType.getOptions(context));
    return options;
  }

  public static boolean matchesExtension(String fileName, ArchiveType archiveType) {
    for (String extension : archiveType.getExtensions()) {
      // The name is lowercased with Locale.ENGLISH so locale-specific case rules do not change the
      // result, but the extension is compared as given, so only lowercase extensions can match.
      if (fileName.toLowerCase(Locale.ENGLISH).endsWith(extension)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The compression type comes from the outer extension of the full name, and the container type
   * from the lowercased name with that extension stripped. If fromExtension maps "a.tar.gz" to
   * GZIP and "a.tar" to TAR, the result is TAR_GZ. Otherwise it returns null.
   */
  public static CompoundArchiveType fromFileName(String name) {
    SimpleArchiveType compressionType = SimpleArchiveType.fromExtension(name);
    if (compressionType == null || !compressionType.supportsStreaming()) {
      return null;
    }

    SimpleArchiveType containerType = SimpleArchiveType.fromExtension(
        SimpleArchiveType.stripExtension(name.toLowerCase(Locale.ENGLISH)));
    if (containerType == null || containerType.supportsStreaming()) {
      return null;
    }
    for (CompoundArchiveType type : values()) {
      if (type.containerType == containerType && type.compressionType == compressionType) {
        return type;
      }
    }
    return null;
  }

  public static ArchiveType typeForFileName(String name) {
    ArchiveType type = fromFileName(name);
    // Falls back to the simple type of the outer extension, which may itself be null.
    return type == null ? SimpleArchiveType.fromExtension(name) : type;
  }

  public static boolean isCompoundName(String name) {
    return fromFileName(name) != null;
  }

  public static String stripArchiveExtension(String name) {
    for (CompoundArchiveType type : values()) {
      for (String extension : type.extensions) {
        // This check is case-sensitive, so a name whose compound extension is not lowercase falls
        // through to SimpleArchiveType.stripExtension.
        if (name.endsWith(extension)) {
          return name.substring(0, name.length() - extension.length());
        }
      }
    }
    return SimpleArchiveType.stripExtension(name);
  }
}
