/*
 * Maps 7-Zip coder method IDs to enum constants that record each coder's stream counts and which
 * decode/encode implementations exist, and builds coders for the supported ones. Constants that
 * override the create methods supply implementations; the base create methods throw
 * UnsupportedOperationException, so a constant without overrides can be identified but not used.
 * fromCoderInfo resolves a coder's method ID first through a table of alternative IDs, then by
 * scanning each constant's primary ID, and checks the coder's stream counts against the matched
 * type. newDecoder and newEncoder pick the native implementation only when the caller asks for it
 * and the constant's support set declares it.
 */
package com.norvovik.archivetools;

import com.norvovik.archivetools.bcj.Bcj2Coder;
import com.norvovik.archivetools.bcj.BcjCoder;
import com.norvovik.archivetools.lzma.Lzma2Decoder;
import com.norvovik.archivetools.lzma.Lzma2DecoderNative;
import com.norvovik.archivetools.lzma.LzmaDecoder;
import com.norvovik.archivetools.lzma.LzmaDecoderNative;
import com.norvovik.archivetools.lzma.LzmaEncoder;
import com.norvovik.archivetools.lzma.LzmaEncoderNative;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * 7-Zip coder types. Each type is represented by a 64-bit ID.
 */
public enum SevenZipCoderType {

  /** @see SevenZipCopyCoder */
  COPY(0x00, SupportType.DECODING_GENERAL, SupportType.ENCODING_GENERAL) {
    // Each call returns a new SevenZipCopyCoder, and the same class serves both directions because
    // copying is symmetric.
    Decoder createDecoder() { return new SevenZipCopyCoder(); }
    Encoder createEncoder() { return new SevenZipCopyCoder(); }
  },

  /**
   * No support types are declared, so newDecoder or newEncoder on this constant reaches the base
   * create method and throws UnsupportedOperationException.
   */
  DELTA(0x03),

  /**
   * Only decoding is declared, so newEncoder on LZMA2 falls through to the base createEncoder and
   * throws.
   */
  LZMA2(0x21, SupportType.DECODING_GENERAL, SupportType.DECODING_NATIVE) {
    Decoder createDecoder() { return new Lzma2Decoder(); }
    Decoder createNativeDecoder() { return new Lzma2DecoderNative(); }
  },

  SWAP2(0x20302),

  SWAP4(0x20304),

  /**
   * The only constant declaring all four support types, so it alone can yield a native encoder.
   */
  LZMA(0x30101, SupportType.DECODING_GENERAL, SupportType.DECODING_NATIVE, SupportType.ENCODING_GENERAL, SupportType.ENCODING_NATIVE) {
    Decoder createDecoder() { return new LzmaDecoder(); }
    Decoder createNativeDecoder() { return new LzmaDecoderNative(); }
    Encoder createEncoder() { return new LzmaEncoder(); }
    Encoder createNativeEncoder() { return new LzmaEncoderNative(); }

  },

  BCJ(0x3030103, SupportType.DECODING_GENERAL, SupportType.ENCODING_GENERAL) {
    Decoder createDecoder() { return new BcjCoder(); }
    Encoder createEncoder() { return new BcjCoder(); }
  },

  /**
   * The only constant with non-default stream counts, four packed and one unpacked; fromCoderInfo
   * rejects a BCJ2 coder that declares any other counts.
   */
  BCJ2(0x303011B, 4, 1, SupportType.DECODING_GENERAL, SupportType.ENCODING_GENERAL) {
    Decoder createDecoder() { return new Bcj2Coder(); }
    Encoder createEncoder() { return new Bcj2Coder(); }
  },

  PPC(0x3030205),

  ALPHA(0x3030301),

  IA64(0x3030401),

  ARM(0x3030501),

  M68(0x3030605),

  ARM_THUMB(0x3030701),

  SPARC(0x3030805),

  PPMD(0x30401),

  SHRINK(0x40101),
  IMPLODE(0x40106),
  DEFLATE(0x40108),
  DEFLATE64(0x40109),

  LIB_IMPLODE(0x40110),

  JPEG(0x40160),

  WAVPACK(0x40161),
  WZAES(0x40163),

  BZIP2(0x40202),

  RAR15(0x40301),
  RAR20(0x40302),
  RAR29(0x40303),

  ARJ(0x40401),
  ARJ4(0x40402),

  Z(0x405),
  LZH(0x406),
  CAB(0x408),

  NSIS_DEFLATE(0x40901),

  NSIS_BZIP2(0x40902),

  AES_128_ECB(0x60100),
  AES_128_CBC(0x60101),
  AES_128_CFB(0x60102),
  AES_128_OFB(0x60103),

  AES_192_ECB(0x60140),
  AES_192_CBC(0x60141),
  AES_192_CFB(0x60142),
  AES_192_OFB(0x60143),

  AES_256_ECB(0x60180),
  AES_256_CBC(0x60181),
  AES_256_CFB(0x60182),
  AES_256_OFB(0x60183),

  AES_ECB(0x601C0),
  AES_CBC(0x601C1),
  AES_CFB(0x601C2),
  AES_OFB(0x601C3),

  ENCRYPTION_ZIP(0x6F10101),
  ENCRYPTION_RAR29(0x6F10303),
  ENCRYPTION_7Z(0x6F10701),

  CRC(0x701),
  SHA_1(0x702),
  SHA_256(0x703),
  SHA_384(0x704),
  SHA_512(0x705),

  PASS_HASH_RAR29(0x7F10303),
  PASS_HASH_7Z(0x7F10701);

  /**
   * Holds alternative IDs only; primary IDs are found by scanning values() in fromCoderInfo, so a
   * constant's own id needs no entry here.
   */
  private static final Map<Long,SevenZipCoderType> typeLookup;

  static {
    Map<Long,SevenZipCoderType> lookup = new HashMap<>();

    // alternative IDs that map to the same coder types
    lookup.put(0x04l, BCJ);
    // For example a coder with method ID 0x05 resolves to PPC and is then validated against PPC's
    // one-in, one-out stream counts.
    lookup.put(0x05l, PPC);
    lookup.put(0x06l, IA64);
    lookup.put(0x07l, ARM);
    lookup.put(0x08l, ARM_THUMB);
    lookup.put(0x09l, SPARC);

    lookup.put(0x40100l, COPY);
    lookup.put(0x40112l, BZIP2);
    lookup.put(0x40114l, LZMA);
    lookup.put(0x40162l, PPMD);

    typeLookup = Collections.unmodifiableMap(lookup);
  }

  /**
   * A constant that declares a support type must override the matching create method, or
   * newDecoder or newEncoder throws despite the declaration.
   */
  enum SupportType { DECODING_GENERAL, DECODING_NATIVE, ENCODING_GENERAL, ENCODING_NATIVE };

  private final long id;
  /**
   * Filled once by the constructor and left empty when no support types, or a null array, are
   * passed.
   */
  private final Set<SupportType> supportTypes = EnumSet.noneOf(SupportType.class);
  private final int packedStreamCount;
  private final int unpackedStreamCount;

  /**
   * Creates an enum constant with an ID of {@code id} and one input stream
   * and one output stream. Support for decoding and/or encoding is declared
   * with the {@code support} varargs argument.
   *
   * @param id the ID value
   * @param support support types
   */
  SevenZipCoderType(long id, SupportType ... support) {
    this(id, 1, 1, support);
  }

  /**
   * Creates an enum constant with an ID of {@code id}, one packed stream,
   * one unpacked stream, and no supported capabilities.
   *
   * @param id ID value to use
   */
  SevenZipCoderType(long id) {
    // The null array is accepted by the main constructor's null check, which leaves supportTypes
    // empty.
    this(id, 1, 1, (SupportType[])null);
  }

  /**
   * Creates an enum constant with an ID of {@code id}, {@code packedStreamCount}
   * number of incoming streams, {@code unpackedStreamCount} number of outgoing
   * streams. Support is declared in {@code support}.
   *
   * @param id ID value to use
   * @param packedStreamCount number of incoming/encoded streams to use with this value and operation
   * @param unpackedStreamCount number of outgoing/decoded streams to use with this value and operation
   * @param support the supported types
   * @see #createDecoder()
   * @see #createEncoder()
   * @see #createNativeDecoder()
   * @see #createNativeEncoder()
   */
  SevenZipCoderType(long id, int packedStreamCount, int unpackedStreamCount, SupportType ... support) {
    this.id = id;
    this.packedStreamCount = packedStreamCount;
    this.unpackedStreamCount = unpackedStreamCount;
    if (support != null) {
      supportTypes.addAll(Arrays.asList(support));
    }
  }

  Decoder newDecoder(boolean preferNativeImplementation) {
    // Falls back to createDecoder when native decoding is not declared, even if it was requested;
    // COPY with preferNativeImplementation true still gets a SevenZipCopyCoder.
    return preferNativeImplementation && supportTypes.contains(SupportType.DECODING_NATIVE) ? createNativeDecoder() : createDecoder();
  }

  Encoder newEncoder(boolean preferNativeImplementation) {
    return preferNativeImplementation && supportTypes.contains(SupportType.ENCODING_NATIVE) ? createNativeEncoder() : createEncoder();
  }

  /**
   * Default for constants without an override; the message names the constant.
   */
  Decoder createDecoder() {
    throw new UnsupportedOperationException("Coder type " + this + " is not supported");
  }

  Encoder createEncoder() {
    throw new UnsupportedOperationException("Coder type " + this + " is not supported");
  }

  Decoder createNativeDecoder() {
    throw new UnsupportedOperationException("Native coder type " + this + " is not supported");
  }

  Encoder createNativeEncoder() {
    throw new UnsupportedOperationException("Native coder type " + this + " is not supported");
  }

  public long getId() {
    return id;
  }

  /**
   * True if either the general or the native flag is set, so it does not say which implementation
   * newDecoder will return.
   */
  public boolean supportsDecoding() {
    return supportTypes.contains(SupportType.DECODING_GENERAL) || supportTypes.contains(SupportType.DECODING_NATIVE);
  }

  public boolean supportsEncoding() {
    return supportTypes.contains(SupportType.ENCODING_GENERAL) || supportTypes.contains(SupportType.ENCODING_NATIVE);
  }

  /** Number of incoming, encoded, streams to a coder of this type.
   *
   * @return number of encoded/incoming streams to coder of this type
   */
  public int getPackedStreamCount() {
    return packedStreamCount;
  }

  /**
   * Returns null when the method ID matches neither an alternative nor a primary ID, so callers
   * must handle null; a matched type with wrong stream counts throws InvalidArchiveException
   * instead.
   */
  static SevenZipCoderType fromCoderInfo(SevenZipUnpackedData.CoderInfo coder) {
    SevenZipCoderType type;
    // The alternative table is checked first, so an ID listed there never reaches the linear scan
    // below.
    if (typeLookup.containsKey(coder.getMethodId())) {
      type = typeLookup.get(coder.getMethodId());
      validateCoderInfo(type, coder);
    } else {
      type = null;
      for (SevenZipCoderType typeToCheck : values()) {
        if (typeToCheck.id == coder.getMethodId()) {
          type = typeToCheck;
          validateCoderInfo(type, coder);
          break;
        }
      }
    }
    return type;
  }

  @SneakyThrows
  private static void validateCoderInfo(SevenZipCoderType type, SevenZipUnpackedData.CoderInfo coder) {
    // The coder's input streams are compared with the packed count and its output streams with the
    // unpacked count.
    if (type.packedStreamCount != coder.getNumInStreams()) {
      throw new InvalidArchiveException("Coders of type " + type + " must have " + type.packedStreamCount + " packed streams, were: " + coder.getNumInStreams());
    }
    if (type.unpackedStreamCount != coder.getNumOutStreams()) {
      throw new InvalidArchiveException("Coders of type " + type + " must have " + type.unpackedStreamCount + " unpacked streams, were: " + coder.getNumOutStreams());
    }
  }
}
