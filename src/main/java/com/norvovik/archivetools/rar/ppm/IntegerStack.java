package com.norvovik.archivetools.rar.ppm;

/**
 * Only the head end moves in normal use, so values come back last in, first out. removeFirst must
 * only be called when isEmpty is false.
 */
public class IntegerStack {

    /**
     * Array to hold the deque. Its length is always a power of two.
     */
    private int[] buffer;

    /**
     * The index of the slot to remove first
     */
    private int head;
    /**
     * The index of the slot to add next (after tail)
     */
    private int tail;

    public IntegerStack() {
        buffer = new int[16];
    }

    /**
     * Doubles the capacity of the deque once it is full.
     *
     * @throws IllegalStateException if too big to allocate.
     */
    private void grow() {
        assert head == tail;
        final int oldHead = head;
        final int oldLength = buffer.length;
        final int oldLengthBeyondHead = oldLength - oldHead;

        final int newLength = oldLength << 1;
        // 2^30 shifted left gives a negative int.
        if (newLength < 0) {
            // overflowed integer
            throw new IllegalStateException("Sorry, deque too big");
        }

        final int[] newArray = new int[newLength];
        // Unrolls the ring: entries from head to the end come first, then the wrapped ones, so
        // head becomes 0 and tail the old length.
        System.arraycopy(buffer, oldHead, newArray, 0, oldLengthBeyondHead);
        System.arraycopy(buffer, 0, newArray, oldLengthBeyondHead, oldHead);

        buffer = newArray;
        head = 0;
        tail = oldLength;
    }

    public void addFirst(final int data) {
        // The power-of-two length lets the mask wrap: head 0 in 16 slots becomes 15.
        head = (head - 1) & (buffer.length - 1);
        buffer[head] = data;

        // Head meeting tail after an add means every slot is full, not empty, so the buffer grows
        // before the next add.
        if (head == tail) {
            grow();
        }

    }

    public int removeFirst() {
        final int ret = buffer[head];
        head = (head + 1) & (buffer.length - 1);
        return ret;
    }

    public boolean isEmpty() {
        return head == tail;
    }

    public void clear() {
        // no need to fill the array with zeroes
        // (though we could if we wanted to encourage the GC to do its job)
        head = 0;
        tail = head;
    }


}
