/*
 * Grows a byte, short, int or IntArray array by doubling its length once the given index reaches
 * its last slot, copying the old entries to the front; otherwise the same array comes back.
 * Callers must keep the returned array.
 */
package com.norvovik.archivetools.rar.ppm;

/**
 * Utility class to expand arrays.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static byte[] expandBytes(byte b[], int minIndex) {
        // E.g. length 4 with minIndex 3 gives a new 8-long array, while minIndex 2 returns b
        // itself; each call doubles at most once.
        return b.length - 1 <= minIndex ? expand(b) : b;
    }

    public static short[] expandShorts(short s[], int minIndex) {
        return s.length - 1 <= minIndex ? expand(s) : s;
    }

    public static int[] expandInts(int i[], int minIndex) {
        return i.length - 1 <= minIndex ? expand(i) : i;
    }

    public static IntArray[] expandIntArrays(IntArray a[], int minIndex) {
        return a.length - 1 <= minIndex ? expand(a) : a;
    }

    private static byte[] expand(byte[] b) {
        byte[] temp = new byte[b.length * 2];
        System.arraycopy(b, 0, temp, 0, b.length);
        return temp;
    }

    private static short[] expand(short[] s) {
        short[] temp = new short[s.length * 2];
        System.arraycopy(s, 0, temp, 0, s.length);
        return temp;
    }

    private static int[] expand(int i[]) {
        int t[] = new int[i.length * 2];
        System.arraycopy(i, 0, t, 0, i.length);
        return t;
    }

    private static IntArray[] expand(IntArray a[]) {
        IntArray[] temp = new IntArray[a.length * 2];
        System.arraycopy(a, 0, temp, 0, a.length);
        return temp;
    }

}
