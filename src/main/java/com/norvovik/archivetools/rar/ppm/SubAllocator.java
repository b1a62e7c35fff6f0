/*
 * Hands out blocks of 12-byte units as int offsets, rounding each request up to one of 38 size
 * classes, each with its own LIFO free list. setSize and then init must run before any allocation.
 * Blocks come from the free lists or from the gap between loUnit, which rises, and hiUnit, which
 * falls. When that gap is spent, allocUnitsRare merges free blocks, splits larger ones, or takes
 * space below unitsStart. A result of 0 means nothing could be allocated.
 */
package com.norvovik.archivetools.rar.ppm;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

final class SubAllocator {

    private static final int[] indexToUnits = new int[38];

    private static final int[] unitsToIndex = new int[128];

    static {
        int i, k;
        // Block sizes in units for each free-list index.
        for (i = 0, k = 1; i < 4; i++, k++) {
            indexToUnits[i] = k;
        }
        for (k++; i < 8; i++, k += 2) {
            indexToUnits[i] = k;
        }
        for (k++; i < 12; i++, k += 3) {
            indexToUnits[i] = k;
        }
        for (k++; i < 38; i++, k += 4) {
            indexToUnits[i] = k;
        }

        // The four runs give sizes 1-4, then 6-12 by twos, 15-24 by threes and 28-128 by fours;
        // unitsToIndex[k] is the smallest class holding k + 1 units, so 5 units map to index 4 (6
        // units).
        for (k = i = 0; k < 128; k++) {
            i += ((indexToUnits[i] < (k + 1)) ? 1 : 0);
            unitsToIndex[k] = i;
        }
    }

    private void insertNode(int node, int indx) {
        RarNode temporaryNode = new RarNode(node);

        temporaryNode.setNext(freeList[indx]);
        freeList[indx] = temporaryNode;
    }

    private RarNode removeNode(int indx) {
        RarNode retVal = freeList[indx];

        freeList[indx] = retVal == null ? null : retVal.getNext();

        return retVal;
    }

    public void writeByte(int aByte) {
        heap.put((byte) aByte);
    }

    public int getPosition() {
        return heap.position();
    }

    public int getNextPosition() {
        return heap.position() + 1;
    }

    public void unreadByte() {
        ((Buffer) heap).position(heap.position() - 1);
    }

    /**
     * Positions are 1-based: after three bytes are written, getPosition is 3, readByteAt(3)
     * returns the last of them and getNextPosition is 4.
     */
    public int readByteAt(int position) {
        return heap.get(position - 1) & 0xFF;
    }

    private static int unitsToBytes(int units) {
        return 12 * units;
    }

    /**
     * Frees the tail left after keeping newIndx's size at pv, splitting it into a smaller class
     * plus a remainder when no class fits it exactly; for example, cutting 8 units to 3 frees 4
     * units at pv + 36 and 1 unit at pv + 84.
     */
    private void splitBlock(int pv, int oldIndx, int newIndx) {
        int uDiff = indexToUnits[oldIndx] - indexToUnits[newIndx];
        int p = pv + unitsToBytes(indexToUnits[newIndx]);

        int i = unitsToIndex[uDiff - 1];
        if (indexToUnits[i] != uDiff) {
            insertNode(p, --i);
            p += unitsToBytes(indexToUnits[i]);
            uDiff -= indexToUnits[i];
        }
        insertNode(p, unitsToIndex[uDiff - 1]);
    }
    private int size;

    private int unitsStart;

    public int getSize() {
        return size;
    }

    /**
     * Takes megabytes; unitsEnd is recomputed only when the byte size changes, so 1 MB gives size
     * 1048576 and unitsEnd 1048585.
     */
    public void setSize(int mb) {
        int realSize = mb * (1 << 20);
        if (this.size != realSize) {
            this.unitsEnd = (this.size = realSize) / 12 * 12 + 24 + 1
                    - 12;
        }
    }

    // pointer to our mem allocated heap
    private ByteBuffer heap;

    private RarNode[] freeList;

    private int glueCount;

    private int loUnit;

    private int hiUnit;

    public void release() {
        size = 0;
        this.heap = null;
    }

    public void init() {
        this.freeList = new RarNode[38];

        // About seven eighths of size, in whole units, goes to units, and the rest becomes the
        // byte buffer; for 1 MB this gives 917448 unit bytes, a 131128-byte buffer, unitsStart
        // 131129 and hiUnit 1048577.
        int heapSize = unitsToBytes(this.size / 8 / 12 * 7);
        int r1Units = this.size - heapSize;

        // Allocate the heap.
        this.heap = null;
        this.heap = ByteBuffer.allocate(r1Units).order(ByteOrder.LITTLE_ENDIAN);

        // Initialize our pointers and bounds checkers.
        this.unitsStart = r1Units + 1;
        this.loUnit = this.unitsStart;
        this.hiUnit = heapSize + this.loUnit;

        this.glueCount = 0;
    }

    /**
     * Drains every free list into one list after the sentinel s0, recording each block's unit
     * count and indexing it by offset. It then merges blocks that sit end to end and files the
     * results back by size class.
     */
    private void glueFreeBlocks() {

        RarNode s0 = new RarNode(-1);
        RarNode p_r;
        int k, sz;

        Map<Integer, RarNode> map = new HashMap<Integer, RarNode>();

        for (int i = 0; i < 38; i++) {
            while ((p_r = removeNode(i)) != null) {
                p_r.insertAfter(s0);
                p_r.setCount(indexToUnits[i]);
                map.put(p_r.getValue(), p_r);
            }
        }
        // Merge physically adjacent free blocks.
        for (p_r = s0.getNext(); p_r != null; p_r = p_r.getNext()) {
            RarNode p_prev;
            // Absorbs the block that starts exactly where p_r ends, as long as the merged count
            // stays below 0x10000 units.
            while ((p_prev = map.get(p_r.getValue() + unitsToBytes(p_r.getCount()))) != null
                    && ((p_prev.getCount() + p_r.getCount()) < 0x10000)) {
                p_prev.remove();
                p_r.setCount(p_r.getCount() + p_prev.getCount());
            }
        }

        for (p_r = s0.getNext(); p_r != null; p_r = s0.getNext()) {
            p_r.remove();
            sz = p_r.getCount();
            int ptr = p_r.getValue();
            // Pieces of 128 units go to list 37; a remainder of at most 3 units goes to list rest
            // - 1, so 7 units become 6 at ptr and 1 at ptr + 72.
            while (sz > 128) {
                insertNode(ptr, 37);
                sz -= 128;
                ptr = unitsToBytes(128) + ptr;
            }
            k = unitsToIndex[sz - 1];
            if (indexToUnits[k] != sz) {
                k--;
                int rest = sz - indexToUnits[k];
                insertNode(unitsToBytes(sz - rest) + ptr, rest - 1);
            }
            insertNode(ptr, k);
        }
    }

    private int allocUnitsRare(int indx) {
        int i;

        // Merging runs only when glueCount is 0; it is then set to 255 and decremented by each
        // call that reaches the final step.
        if (this.glueCount == 0) {
            this.glueCount = 255;
            this.glueFreeBlocks();
            RarNode node = this.removeNode(indx);
            if (node != null) {
                return node.getValue();
            }
        }

        for (i = indx; i < this.freeList.length; i++) {
            RarNode node = this.removeNode(i);
            if (node != null) {
                splitBlock(node.getValue(), i, indx);
                return node.getValue();
            }
        }

        this.glueCount--;

        i = unitsToBytes(indexToUnits[indx]);
        // Takes space just below unitsStart, but only while it stays above the next byte position;
        // otherwise the call returns 0.
        if ((this.unitsStart - this.getNextPosition()) > i) {
            return (this.unitsStart -= i);
        } else {
            return 0;
        }
    }

    /**
     * numUnits must be 1 to 128; for example, 5 units round up to class 4 and take 72 bytes.
     */
    public int allocUnits(int numUnits) {
        int indx = unitsToIndex[numUnits - 1];

        RarNode node = removeNode(indx);
        if (node != null) {
            return node.getValue();
        }
        int retVal = this.loUnit;
        this.loUnit += unitsToBytes(indexToUnits[indx]);
        // The bump past hiUnit is undone before the rare path, so the gap stays intact.
        if (this.loUnit > this.hiUnit) {
            this.loUnit -= unitsToBytes(indexToUnits[indx]);
            return allocUnitsRare(indx);
        }
        return retVal;
    }

    public int allocContext() {
        if (this.hiUnit > this.loUnit) {
            this.hiUnit -= 12;
            return (this.hiUnit);
        } else {
            RarNode node = this.removeNode(0);
            if (node != null) {
                return node.getValue();
            } else {
                return this.allocUnitsRare(0);
            }
        }
    }

    public int expandUnits(int oldPtr, int oldNumberOfUnits) {
        int oldIndx = unitsToIndex[oldNumberOfUnits - 1];
        // If one more unit still fits the same class, the block already has room, so 7 to 8 units
        // stays put. Otherwise the old block is freed only when the new allocation succeeds, and
        // its contents are not copied here.
        if (oldIndx == unitsToIndex[oldNumberOfUnits - 1 + 1]) {
            return oldPtr;
        }
        int ptr = allocUnits(oldNumberOfUnits + 1);
        if (0 != ptr) {
            insertNode(oldPtr, oldIndx);
        }
        return ptr;
    }

    public int shrinkUnits(int oldPtr, int oldNumberOfUnits, int newNumberOfUnits) {
        int i0 = unitsToIndex[oldNumberOfUnits - 1];
        int i1 = unitsToIndex[newNumberOfUnits - 1];
        if (i0 == i1) {
            return oldPtr;
        }

        // A free block of the smaller class is taken when one exists; otherwise the old block is
        // split in place and keeps its offset.
        RarNode node = removeNode(i1);
        if (node != null) {
            insertNode(oldPtr, i0);
            return node.getValue();
        } else {
            splitBlock(oldPtr, i0, i1);
            return oldPtr;
        }
    }

    public void freeUnits(int ptr, int oldNumberOfUnits) {
        insertNode(ptr, unitsToIndex[oldNumberOfUnits - 1]);
    }

    // Returns true when the pointer lies outside the units area.
    public boolean isInvalidPointer(int ptr) {
        return (ptr <= this.getNextPosition()) || (ptr > this.unitsEnd);
    }
    private int unitsEnd;

    public int getUnitsStart() {
        return this.unitsStart;
    }
}
