/*
 * Holds bytes that RarVM copies into and out of its global area through the backing array. reset
 * zeroes the whole array and sets the size to 0. resize enlarges the array to at least GLOBAL_SIZE
 * only when needed.
 */
package com.norvovik.archivetools.rar.vm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Resizable little-endian buffer for the global and static data of a VM program. The buffer's
 * limit is the size; it is replaced only when it outgrows the VM's 8 KiB global area, so a held
 * buffer stays valid across resizes.
 */
public class ProgramData
{
    private ByteBuffer buffer = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);

    public int getSize() {
        return buffer.limit();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void reset() {
        Arrays.fill(buffer.array(), (byte) 0);
        buffer.clear().limit(0);
    }

    /**
     * Keeps the content up to the new size.
     */
    public void resize(int size) {
        if (size > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(size, RarVM.GLOBAL_SIZE)).order(ByteOrder.LITTLE_ENDIAN);
            // The old bytes move to the front of the new array; bytes beyond them start at zero.
            grown.put(buffer.array());
            buffer = grown;
        }
        buffer.clear().limit(size);
    }
}
