/*
 * Mutable holder for one filter's settings during unpacking: the block it covers (start and
 * length), its type, a last index, and a VMPreparedProgram created with it.
 */
package com.norvovik.archivetools.rar;

import com.norvovik.archivetools.rar.vm.VMPreparedProgram;

public class UnpackFilter {

    /**
     * The setters store their values as given, with no range checks.
     */
    private int blockStart;
    private int blockLength;
    private int filterType;
    private int lastIndex;

    private VMPreparedProgram program;
    private boolean finished;

    public UnpackFilter() {
        // Each filter gets its own program instance, created once and returned by getProgram, with
        // no setter to replace it.
        this.program = new VMPreparedProgram();
    }

    public int getBlockLength() {
        return blockLength;
    }

    public void setBlockLength(int blockLength) {
        this.blockLength = blockLength;
    }

    // The value is not stored.
    public void setFinished(boolean finished) {
    }

    public int getBlockStart() {
        return blockStart;
    }

    public void setBlockStart(int blockStart) {
        this.blockStart = blockStart;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public VMPreparedProgram getProgram() {
        return program;
    }
}
