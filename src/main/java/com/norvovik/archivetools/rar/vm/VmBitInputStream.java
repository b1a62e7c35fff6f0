/*
 * Reads bits most-significant first from a byte array, keeping a byte position and a bit offset
 * from 0 to 7 within that byte. Peeks look ahead without moving, and skips advance both counters.
 * Reads past the end see zero bytes instead of failing. The nested Builder fills a fixed-size
 * array and wraps that same array in a stream.
 */
package com.norvovik.archivetools.rar.vm;

public class VmBitInputStream
{
    private final byte[] data;
    private int bytePos;
    private int bitPos;
    
    VmBitInputStream(final byte[] data) {
        this.data = data;
    }
    
    private int byteAt(final int pos) {
        // Out-of-range positions read as zero, so peeks near the end pad with zero bits.
        return (pos < this.data.length) ? (this.data[pos] & 0xFF) : 0;
    }
    
    public int peek16() {
        final int val = this.byteAt(this.bytePos) << 16 | this.byteAt(this.bytePos + 1) << 8 | this.byteAt(this.bytePos + 2);
        // Takes 24 bits and drops the bits past the window. For example, with bitPos 3 the value
        // is shifted right by 5 and masked to 16 bits, giving stream bits 3 to 18.
        return val >> 8 - this.bitPos & 0xFFFF;
    }
    
    public int peekBits(final int len) {
        if (len > 16) {
            throw new IllegalArgumentException("Only 16 can be peeked, was " + len);
        }
        int availableBits = 8 - this.bitPos;
        int val = this.byteAt(this.bytePos);
        int offset = 1;
        // Pulls in whole bytes until enough bits are buffered. For example, bitPos 3 and len 10
        // start with 5 bits, take one more byte for 13 bits, then shift right 3 and mask with
        // 0x3FF.
        while (availableBits < len) {
            val = (val << 8 | this.byteAt(this.bytePos + offset));
            availableBits += 8;
            ++offset;
        }
        return val >>> availableBits - len & (1 << len) - 1;
    }
    
    public void skipBits(final int len) {
        this.bitPos += len;
        // Carries whole bytes out of bitPos. For example, bitPos 5 plus 6 gives 11, which moves
        // one byte on and leaves bitPos 3.
        this.bytePos += this.bitPos >>> 3;
        this.bitPos &= 0x7;
    }
    
    public int read16() {
        return this.readBits(16);
    }
    
    public int readBits(final int len) {
        final int val = this.peekBits(len);
        this.skipBits(len);
        return val;
    }
    
    public byte[] getData() {
        return this.data;
    }
    
    public int getLength() {
        return this.data.length;
    }
    
    public int getRemaining() {
        return this.data.length - this.bytePos;
    }
    
    public boolean hasRemaining() {
        // Only the byte position counts, so a partly read last byte still counts as remaining.
        return this.bytePos < this.data.length;
    }
    
    public static class Builder
    {
        private byte[] buffer;
        private int position;
        private int capacity;
        
        public Builder(final int capacity) {
            this.capacity = capacity;
            this.buffer = new byte[capacity];
        }
        
        public void writeByte(final int b) {
            if (this.position >= this.capacity) {
                throw new ArrayIndexOutOfBoundsException(this.position);
            }
            this.buffer[this.position] = (byte)b;
            ++this.position;
        }
        
        public boolean isFull() {
            return this.position >= this.capacity;
        }
        
        public VmBitInputStream build() {
            // The stream keeps this same array, so bytes written after build show through it.
            return new VmBitInputStream(this.buffer);
        }
    }
}
