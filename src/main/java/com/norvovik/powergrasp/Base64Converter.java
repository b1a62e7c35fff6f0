/*
 * Decodes standard Base64 text, given as bytes, into raw bytes by packing each 6-bit symbol value
 * into an accumulator and writing a byte whenever eight or more bits are waiting.
 */
package com.norvovik.powergrasp;

import java.io.ByteArrayOutputStream;

public class Base64Converter
{
  private final int plusChar;
  private final int slashChar;

  public Base64Converter()
  {
    this.plusChar = '+';
    this.slashChar = '/';
  }

  // Characters outside the Base64 alphabet (padding, line breaks) are ignored
  public byte[] decode(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int accum = 0;
    int bits = 0;
    for (int i = 0; i < data.length; i++) {
      int d = data[i] & 0xFF;
      int b = decodeChar(d);
      if (b == -1) {
        continue;
      }
      accum = accum << 6 | b;
      bits += 6;
      while (bits >= 8) {
        // Example: after two symbols, bits is 12. Shifting by 4 puts the top 8 of those bits in
        // the low byte, and write keeps only that byte. Bits then drops to 4, which carry into the
        // next symbol.
        int value = accum >>> bits - 8;
        out.write(value);
        bits -= 8;
      }
    }
    return out.toByteArray();
  }

  private int decodeChar(int d)
  {
    int c;
    // Maps A-Z to 0-25, a-z to 26-51 and digits to 52-61, the two configured characters to 62 and
    // 63, and anything else to -1.
    if ((d >= 65) && (d <= 90)) {
      c = d - 65;
    }
    else {
      if ((d >= 97) && (d <= 122)) {
        c = d - 97 + 26;
      }
      else {
        if ((d >= 48) && (d <= 57)) {
          c = d - 48 + 52;
        }
        else {
          if (d == this.plusChar) {
            c = 62;
          }
          else {
            if (d == this.slashChar) {
              c = 63;
            }
            else
              c = -1;
          }
        }
      }
    }
    return c;
  }
}
