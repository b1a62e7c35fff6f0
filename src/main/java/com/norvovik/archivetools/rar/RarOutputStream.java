/*
 * Holds decoded output in a power-of-two ring buffer and lets the decoder append literals and
 * back-references. It streams finished bytes to a channel while keeping a CRC32 and a byte count.
 * writePos marks where the decoder writes next and flushPos marks what has already been handed on,
 * and every position wraps with windowSize - 1. addVmCode reads filter records from the bit
 * stream, keeps shared Filter programs and queues FilteredBlock ranges tied to window positions.
 * flushFilters runs when free space drops below 1 KiB and from finish: it writes plain bytes up to
 * each queued block, runs the block through the RarVM once it is fully written, and emits the
 * filter output in place of the raw bytes. begin sets the channel, count and CRC and must come
 * before output is expected.
 */
package com.norvovik.archivetools.rar;

import com.norvovik.archivetools.rar.vm.InvalidVmDataException;
import com.norvovik.archivetools.rar.vm.InvalidVmProgramException;
import com.norvovik.archivetools.rar.vm.ProgramData;
import com.norvovik.archivetools.rar.vm.RarVM;
import com.norvovik.archivetools.rar.vm.VMPreparedProgram;
import com.norvovik.archivetools.rar.vm.VmBitInputStream;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Sliding window that collects unpacked data, applies RAR VM filters to it and
 * writes the result to a channel.
 */
class RarOutputStream {

    private static final int MAX_WINDOW_SIZE = 0x400000;            // 4 MiB
    private static final int MAX_FILTERS = 1024;
    private static final int MAX_FILTER_DATA = 0x2000;
    private static final int VM_GLOBALDATAADDR = 0x3C000;
    /**
     * Size of the fixed global data header; filter-supplied global data starts at this offset, and
     * applyFilter carries only the part beyond it from block to block.
     */
    private static final int VM_FIXEDGLOBALSIZE = 64;

    /**
     * Always a power of two of at least 1024, so & (windowSize - 1) works as modulo for every
     * position.
     */
    private final int windowSize;
    /**
     * Wraps window; its position and limit are moved to hand slices to the channel or the VM, and
     * clear is called afterwards to restore them.
     */
    private final ByteBuffer buffer;
    
    // Filter data
    private RarVM vm;
    /**
     * Indexed by filter number; each entry keeps the parsed program shared by all blocks that use
     * that number.
     */
    private List<Filter> filters = new ArrayList<>();
    /**
     * Pending blocks in stream order; applied entries are set to null rather than removed, so
     * indices inside flushFilters stay valid, and addVmCode prunes the nulls.
     */
    private List<FilteredBlock> filteredBlocks = new LinkedList<>();
    /**
     * Last explicit block length per filter number, reused when a record gives none.
     */
    private List<Integer> filterLengths = new ArrayList<>();
    /**
     * Filter number used when a record's 0x80 flag is clear.
     */
    private int currentFilter;
    
    private byte[] window;
    /**
     * When writePos equals flushPos nothing is pending and the whole window counts as free.
     */
    private int writePos = 0;
    private int flushPos = 0;
    /**
     * Bytes counted since begin; filters see it through register 6 and global data.
     */
    private long writtenBytes = 0;
    
    private CRC32 crc = new CRC32();
    private WritableByteChannel channel;

    /**
     * Example: a hint of 3000 gives highestOneBit 2048, shifted to 4096; a hint of 100 gives 128,
     * raised to 1024; a hint that is 0, negative or Long.MAX_VALUE keeps the 4 MiB window.
     */
    RarOutputStream(long unpackSizeHint) {
        // Use the full window unless a smaller unpacked size is known
        int dictSize = MAX_WINDOW_SIZE;
        if (unpackSizeHint > 0 && unpackSizeHint != Long.MAX_VALUE && unpackSizeHint < dictSize) {
            // Round up to a power of two so that positions can wrap with a mask
            dictSize = Integer.highestOneBit((int)unpackSizeHint) << 1;
            // Anything below 1 KiB rounds up to 1 KiB
            dictSize = Math.max(dictSize, 1024);
        }
        // window is this buffer's backing array, so writes through either one are seen by both.
        this.buffer = ByteBuffer.allocate(dictSize);
        this.windowSize = dictSize;
        window = buffer.array();
    }
    
    /**
     * Resets the count and CRC but not the window or filters, so a reused instance keeps its
     * history for later back-references.
     */
    public void begin(WritableByteChannel channel) {
        this.channel = channel;
        writtenBytes = 0;
        crc.reset();
    }
    
    /**
     * Free space is (flushPos - writePos) masked; e.g. window 4096, writePos 4000 and flushPos 900
     * give 996, which triggers a flush.
     */
    private void ensureSpace() {
        // Flush when less than 1 KiB of free space is left in the window
        if (((flushPos - writePos) & (windowSize - 1)) < 1024 && flushPos != writePos) {
            flushFilters();
        }
    }

    /**
     * Example: window 1024, writePos 1000, length 50 copies 24 bytes to the end and 26 from index
     * 0, leaving writePos at 26.
     */
    public void write(byte[] data, int offset, int length) {
        ensureSpace();
        // Copy into each half of the ring buffer
        int firstLength = windowSize - writePos;
        if (length > firstLength) {
            System.arraycopy(data, offset, window, writePos, firstLength);
            System.arraycopy(data, offset + firstLength, window, 0, length - firstLength);
        } else {
            System.arraycopy(data, offset, window, writePos, length);
        }
        writePos += length;
        writePos &= windowSize - 1;
    }

    /**
     * Single-byte path used for literals; writePos goes back to 0 after the last index.
     */
    public void write(int b) {
        ensureSpace();
        buffer.put(writePos, (byte)b);
        if (writePos == windowSize - 1) {
            writePos = 0;
        } else {
            writePos++;
        }
    }
    
    public void finish() {
        flushFilters();
    }

    /**
     * Copies the given number of bytes from the point calculated by
     * subtracting the distance backwards.
     * 
     * @param length        the number of bytes to copy
     * @param distance      how far to move backwards to find the start
     */
    public void copyMatch(int length, int distance) {                
        // Start of the match, wrapped below zero; distance 3 at writePos 1 in a 1024 window gives
        // 1022.
        int readPos = ((writePos - distance) & windowSize - 1);
        while (length > 0) {
            // When the match is longer than its distance, the source overlaps bytes still to be
            // produced, so copying distance bytes at a time re-reads what was just written;
            // distance 1, length 5 repeats the previous byte in five one-byte steps.
            int toRead = length > distance && distance > 0 ? distance : length;
            toRead = Math.min(toRead, windowSize);
            // Splits only the source when it crosses the window end; each write call handles
            // wrapping at the destination.
            if (readPos + toRead < windowSize) {
                write(window, readPos, toRead);
            } else {
                int firstPartLength = windowSize - readPos;
                write(window, readPos, firstPartLength);
                write(window, 0, toRead - firstPartLength);
            }
            length -= toRead;
            readPos = (readPos + toRead) & windowSize - 1;
        }
    }
    
    @SneakyThrows
    private void flushFilters() {
        // Bytes written but not yet flushed.
        int totalBytesAvail = (writePos - flushPos) & (windowSize - 1);

        for (int i = 0; i < filteredBlocks.size(); i++) {
            FilteredBlock fb = filteredBlocks.get(i);
            // Null entries are blocks already applied.
            if (fb == null) {
                continue;
            } else if (fb.deferred) {
                fb.deferred = false;
                continue;
            }
            
            // Flush up to the beginning of the filtered block
            int bytesAvail = (fb.blockStart - flushPos) & (windowSize - 1);
            // The block starts at or past the end of the unflushed data, so it belongs to later
            // writes.
            if (bytesAvail >= totalBytesAvail) {
                continue;
            }
            
            if (flushPos != fb.blockStart) {
                // Raw bytes before the block go out unfiltered first, so flushPos lands on the
                // block start.
                writeOut(bytesAvail);
                // Recalculate flushed bytes
                totalBytesAvail = (writePos - flushPos) & (windowSize - 1);
                assert flushPos == fb.blockStart;
            }
            
            // The block is not fully decoded yet; stop so its raw bytes stay in the window, and
            // clear deferral on the rest so the next flush considers them.
            if (fb.blockLength > totalBytesAvail) {
                // Wait until a later time
                for (FilteredBlock fb2 : filteredBlocks.subList(i, filteredBlocks.size())) {
                    if (fb2 != null && fb2.deferred) {
                        fb2.deferred = false;
                    }                    
                }
                return;
            }
            
            // End of the block, wrapped around the window
            int endPos = (fb.blockStart + fb.blockLength) & (windowSize - 1);
        
            // Example: window 1024, start 1000, length 100 gives endPos 76, so 24 bytes load at VM
            // offset 0 and 76 at offset 24; endPos 0 means the block ends exactly at the window
            // end and loads as one piece.
            if (fb.blockStart >= endPos && endPos != 0) {
                // Two part
                int firstPartLength = windowSize - fb.blockStart;
                buffer.position(fb.blockStart).limit(windowSize);
                vm.setMemory(0, buffer);
                buffer.position(0).limit(endPos);
                vm.setMemory(firstPartLength, buffer);
            } else {
                buffer.position(fb.blockStart).limit(endPos == 0 ? windowSize : endPos);
                vm.setMemory(0, buffer);
            }
            
            buffer.clear();
            
            VMPreparedProgram preparedProgram = filters.get(fb.filterIndex).program;
            // The block's own program runs with the filter's shared extra global data copied in.
            ByteBuffer output = applyFilter(fb.program, preparedProgram);

            // On interrupt the block stays queued and nothing more is written.
            if (Thread.currentThread().isInterrupted()) {
                return;
            } else {
                filteredBlocks.set(i, null);
            }

            // Apply further filters that work on the same block
            for (; i + 1 < filteredBlocks.size(); i++) {
                FilteredBlock nextBlock = filteredBlocks.get(i + 1);
                if (nextBlock == null
                        || nextBlock.blockStart != fb.blockStart
                        || nextBlock.blockLength != output.remaining()
                        || nextBlock.deferred) {
                    break;
                }
                vm.setMemory(0, output);
                preparedProgram = filters.get(nextBlock.filterIndex).program;
                output = applyFilter(nextBlock.program, preparedProgram);

                if (Thread.currentThread().isInterrupted()) {
                    return;
                } else {
                    filteredBlocks.set(i + 1, null);
                }
            }
            // The filter output replaces the raw block in the count, CRC and channel, and flushPos
            // then skips the raw bytes.
            writtenBytes += output.remaining();        
            crc.update(output.array(), output.arrayOffset() + output.position(), output.remaining());
            if (channel != null) {
                while (output.hasRemaining()) {
                    // Loop because a channel write may take only part of the buffer.
                    channel.write(output);
                }
            }
            flushPos = endPos;
            totalBytesAvail = (writePos - flushPos) & (windowSize - 1);
            // Resume after filtered block
        }
        
        // Flush whatever plain data remains after the last handled block.
        writeOut((writePos - flushPos) & (windowSize - 1));
    }
    
    /**
     * Passes totalBytesAvail bytes from flushPos to the CRC and channel, in two slices when the
     * range wraps, then advances flushPos and the count.
     */
    private void writeOut(int totalBytesAvail) throws IOException {
        if (windowSize - flushPos >= totalBytesAvail) {
            crc.update(window, flushPos, totalBytesAvail);
        } else {
            crc.update(window, flushPos, windowSize - flushPos);
            crc.update(window, 0, totalBytesAvail - (windowSize - flushPos));
        }
        if (channel != null) {
            if (windowSize - flushPos >= totalBytesAvail) {
                buffer.position(flushPos).limit(flushPos + totalBytesAvail);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            } else if (windowSize - flushPos < totalBytesAvail) {
                buffer.position(flushPos).limit(windowSize);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                buffer.position(0).limit(totalBytesAvail - (windowSize - flushPos));
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
            buffer.clear();
        }
        flushPos += totalBytesAvail;
        flushPos &= windowSize - 1;
        
        writtenBytes += totalBytesAvail;
    }
    
    /**
     * Drops every filter and pending block; used when a record carries filter number 0.
     */
    private void reset() {
        filterLengths.clear();
        currentFilter = 0;
        filters.clear();
        filteredBlocks.clear();
    }
    
    @SneakyThrows
    void addVmCode(int initialByte, VmBitInputStream in) {
        if (vm == null) {
            vm = new RarVM();
        }

        int newFilterNumber;
        if ((initialByte & 0x80) != 0) {
            newFilterNumber = RarVM.readNumber(in);
            if (newFilterNumber == 0) {
                // Reset all filter data
                reset();
            } else {
                newFilterNumber -= 1;
            }
        } else {
            newFilterNumber = currentFilter;
        }

        // A number above the count would skip an index; equal to it means a new filter.
        if (newFilterNumber > filters.size()
                || newFilterNumber > filterLengths.size()) {
            throw new InvalidVmDataException("Filter position was too high, value: " + newFilterNumber);
        }

        // Remember the filter number for following blocks
        currentFilter = newFilterNumber;

        boolean newfilter = newFilterNumber == filters.size();
        Filter filterSpec;

        FilteredBlock block = new FilteredBlock(this);

        // Handle new or existing filters
        if (newfilter == true) {
            if (newFilterNumber > MAX_FILTERS) {
                throw new InvalidVmDataException("Too many different filters used");
            }
            filterSpec = new Filter(this);
            filters.add(filterSpec);
            block.filterIndex = filters.size() - 1;
            filterLengths.add(0);
            filterSpec.usageCount = 0;
        } else { // existing filter
            filterSpec = filters.get(newFilterNumber);
            block.filterIndex = newFilterNumber;
            // First use has usage 0 and each reuse adds one; the block copies this into register 5
            // and global offset 0x2c.
            filterSpec.usageCount = filterSpec.usageCount + 1;
        }

        // Drop the blocks that have already been flushed
        for (Iterator<FilteredBlock> iter = filteredBlocks.iterator(); iter.hasNext(); ) {
            if (iter.next() == null) {
                iter.remove();
            }
        }
        
        // Add block to the list
        filteredBlocks.add(block);
        block.filterUsage = filterSpec.usageCount;

        // Read block position relative to the current position
        int writeOffset = RarVM.readNumber(in);
        if ((initialByte & 0x40) != 0) {
            writeOffset += 258;
        }

        // Calculate block start in buffer
        block.blockStart = (writePos + writeOffset) & windowSize - 1;

        // Get frame length of filtered data
        if ((initialByte & 0x20) != 0) {
            block.blockLength = RarVM.readNumber(in);
            // Remember for later block reuses
            filterLengths.set(newFilterNumber, block.blockLength);
        } else {
            // Without an explicit length the last length stored for this filter is reused, or 0 if
            // none.
            block.blockLength = newFilterNumber < filterLengths.size() ?
                    filterLengths.get(newFilterNumber) : 0;
        }
        
        // Defer the block if it starts beyond the free space of the window
        block.deferred = flushPos != writePos &&
                ((flushPos - writePos) & (windowSize - 1)) <= writeOffset;

        int[] registers = block.program.getRegisters();
        // Defaults for registers 3 to 5; any register selected by the mask below overrides them.
        registers[3] = VM_GLOBALDATAADDR;  
        registers[4] = block.blockLength;
        registers[5] = block.filterUsage;
        
        // Read up to 7 initial register values from the stream
        if ((initialByte & 0x10) != 0) {
            int usedRegisters = in.readBits(7);

            // Bit i of the mask selects register i; e.g. mask 0b0010001 reads r0 and r4.
            for (int i = 0; i < 7; i++) {
                if ((1 << i & usedRegisters) != 0) {
                    registers[i] = RarVM.readNumber(in);
                }
            }
        }
        
        if (newfilter) {
            // Get bytecode length for a new filter
            int vmCodeSize = RarVM.readNumber(in);
            // Bytecode must be 1 to 65535 bytes long.
            if (vmCodeSize >= 0x10000 || vmCodeSize == 0) {
                throw new InvalidVmDataException("VM code size is not in valid range, was " + vmCodeSize);
            }

            // Read and compile bytecode
            VmBitInputStream.Builder builder = new VmBitInputStream.Builder(vmCodeSize);
            while (!builder.isFull()) {
                builder.writeByte(in.readBits(8));
            }
            filterSpec.program = RarVM.parseProgram(builder.build());
        }

        // Prepare program instructions
        VMPreparedProgram prg = block.program;
        prg.setFilters(filterSpec.program.getInstructions());

        int static_size = filterSpec.program.getStaticData().getSize();
        if (static_size > 0 && static_size < MAX_FILTER_DATA) {
            prg.setStaticData(filterSpec.program.getStaticData());
        }

        ProgramData globalData = prg.getGlobalData();
        
        // Make sure the 64-byte header exists before its fixed fields are written.
        if (globalData.getSize() < VM_FIXEDGLOBALSIZE) {
            globalData.reset();
            globalData.resize(VM_FIXEDGLOBALSIZE);
        }

        // Copy the 7 register values into global data (7 * 4 bytes)
        ByteBuffer globalBuffer = globalData.getBuffer();
        for (int i = 0; i < 7; i++) {
            globalBuffer.putInt(i * 4, prg.getRegisters()[i]);
        }
        globalBuffer.putInt(0x1c, block.blockLength); // Global param 7
        globalBuffer.putInt(32, 0); // More global params
        globalBuffer.putInt(32 + 4, 0);
        globalBuffer.putInt(32 + 8, 0);
        globalBuffer.putInt(0x2c, block.filterUsage); // Global param 11

        // Clear the remaining fixed global params
        for (int i = 0; i < 16; i++) {
            globalBuffer.put(i + 48, (byte)0);
        }

        // Read additional global data
        if ((initialByte & 8) != 0) {
            int globalDataSize = RarVM.readNumber(in);
            // Extra data follows the header and may be at most MAX_FILTER_DATA - 64 = 8128 bytes.
            if (globalDataSize > MAX_FILTER_DATA - VM_FIXEDGLOBALSIZE) {
                throw new InvalidVmDataException("Data size exceeeds max size, was " + globalDataSize);
            }
            if (prg.getGlobalData().getSize() < VM_FIXEDGLOBALSIZE + globalDataSize) {
                prg.getGlobalData().resize(VM_FIXEDGLOBALSIZE + globalDataSize);
            }

            for (int i = 0; i < globalDataSize; i++) {
                globalBuffer.put(64 + i, (byte)in.readBits(8));
            }
        }
    }
    
    /**
     * Copies the shared filter's extra global data beyond 64 bytes into the block program and runs
     * it. It then copies the block's possibly grown extra data back so the next block of that
     * filter sees it, or resets the shared data when there is none. Returns the block program's
     * data as the output.
     */
    private ByteBuffer applyFilter(VMPreparedProgram initialProgram, VMPreparedProgram preparedProgram)
            throws InvalidVmProgramException {
        ProgramData initialGlobalData = initialProgram.getGlobalData();
        ProgramData preparedGlobalData = preparedProgram.getGlobalData();

        if (preparedGlobalData.getSize() > VM_FIXEDGLOBALSIZE) {
            preparedGlobalData.getBuffer().position(VM_FIXEDGLOBALSIZE);
            initialGlobalData.resize(preparedGlobalData.getSize());
            initialGlobalData.getBuffer().position(VM_FIXEDGLOBALSIZE);
            initialGlobalData.getBuffer().put(preparedGlobalData.getBuffer());
        }
        
        executeFilter(initialProgram);

        if (initialGlobalData.getSize() > VM_FIXEDGLOBALSIZE) {
            // GlobalData might end up bigger
            // Copy modified initialGlobalData back into the prepared program
            initialGlobalData.getBuffer().position(VM_FIXEDGLOBALSIZE);
            
            if (preparedGlobalData.getSize() < initialGlobalData.getSize()) {
                preparedGlobalData.resize(initialGlobalData.getSize());
            }

            preparedGlobalData.getBuffer().position(VM_FIXEDGLOBALSIZE);
            preparedGlobalData.getBuffer().put(initialGlobalData.getBuffer());
        } else {
            // No extra global data, reset the prepared one
            preparedGlobalData.reset();
        }

        return initialProgram.getData();
    }    
    
    private void executeFilter(VMPreparedProgram prg) throws InvalidVmProgramException {
        // A program with empty global data is not executed.
        if (prg.getGlobalData().getSize() > 0) {
            // Register 6 gets the written count truncated to int; the full long goes at offset 36.
            prg.getRegisters()[6] = (int)writtenBytes;
            prg.getGlobalData().getBuffer().putLong(24 + 12, writtenBytes);
            vm.execute(prg);
        }
    }

    long getCrc() {
        return crc.getValue();
    }        

    /**
     * State shared by every block with one filter number: the parsed program, which also carries
     * extra global data between blocks, and its reuse count.
     */
    static class Filter {
        VMPreparedProgram program;
    
        int usageCount;

        final RarOutputStream owner;

    
        Filter(RarOutputStream owner) {
            this.owner = owner;
            this.usageCount = 0;
        }
    
    
    }

    /**
     * One pending application of a filter to a window range, with its own program holding
     * registers and global data.
     */
    static class FilteredBlock {
        int blockStart;     // Absolute position in buffer to flush contents to
        int blockLength;    // Length of block to flush
    
        VMPreparedProgram program;

        int filterIndex;
        int filterUsage;

        final RarOutputStream owner;

        /**
         * Set when the block starts beyond the free space at creation; flushFilters skips it for
         * one pass.
         */
        boolean deferred;
    
    
        FilteredBlock(RarOutputStream owner) {
            this.owner = owner;
            this.program = new VMPreparedProgram();
        }
    }
}
