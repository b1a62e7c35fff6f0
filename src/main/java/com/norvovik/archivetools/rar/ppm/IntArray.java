/*
 * A growable int list whose package-visible data array may be longer than size; push doubles it
 * when full.
 */
package com.norvovik.archivetools.rar.ppm;

public class IntArray {

    private int size = 0;
    int data[];

    public IntArray(final int initialSize) {
        data = new int[initialSize];
    }

    public IntArray() {
        this(4);
    }

    public void pop() {
        size--;
        trim();
    }

    public void push(final int d) {

        if (size >= data.length) {
            final int[] temp = new int[data.length * 2];
            System.arraycopy(data, 0, temp, 0, data.length);
            data = temp;
        }
        data[size] = d;
        size++;

    }

    private void trim() {
        // Whenever size is 4 or less after a pop, data becomes a fresh 4-long array holding the
        // live entries, e.g. popping from 5 keeps the first 4.
        if (size <= 4) {
            final int[] temp = new int[4];
            if (size > 0) {
                System.arraycopy(data, 0, temp, 0, size);
            }
            data = temp;
        }
    }

    public int getSize() {
        return size;
    }

}
