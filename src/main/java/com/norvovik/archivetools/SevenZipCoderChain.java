package com.norvovik.archivetools;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * A series of one or more coders in the 7-zip format.
 * It represents the coder for all the streams of a {@link SevenZipStreamFolder}.
 */
class SevenZipCoderChain {

    /**
     * Single LZMA coder whose only slot 0 is the chain's single packed stream; this coder is also
     * the root.
     */
    static SevenZipCoderChain createLzma(final int dictionarySize) {
        // one packed -> LZMA -> one unpacked
        final SevenZipCoderChain$Coder lzma = new SevenZipCoderChain$Coder(
                SevenZipCoderType.LZMA,
                dictionaryProperties(dictionarySize));
        final SevenZipCoderChain$StreamReference input = lzma.createStreamReference(0);
        return new SevenZipCoderChain(
            Arrays.asList(lzma),
            lzma,
            Arrays.asList(input));
    }

    /**
     * Coders 2 and 3 always get a 1 MiB dictionary; only coder 1 uses the argument. The order of
     * packedRefs fixes the packed stream order: the three LZMA inputs first, then BCJ2 slot 3.
     */
    static SevenZipCoderChain createBcj2(final int dictionarySize) {
        // coder 1 -> first stream in coder #4
        // coder 2 -> second stream in coder #4
        // coder 3 -> third stream in coder #4
        // fourth stream in coder #4 is read directly from a packed stream
        // coder 4 -> output
        final SevenZipCoderChain$Coder coder1 = new SevenZipCoderChain$Coder(SevenZipCoderType.LZMA, dictionaryProperties(dictionarySize));
        final SevenZipCoderChain$Coder coder2 = new SevenZipCoderChain$Coder(SevenZipCoderType.LZMA, dictionaryProperties(1024 * 1024));
        final SevenZipCoderChain$Coder coder3 = new SevenZipCoderChain$Coder(SevenZipCoderType.LZMA, dictionaryProperties(1024 * 1024));
        // Relies on BCJ2 reporting at least four packed-stream slots; ArrayList.set throws for
        // slot 3 otherwise.
        final SevenZipCoderChain$Coder coder4 = new SevenZipCoderChain$Coder(SevenZipCoderType.BCJ2, null);
        // Binding a coder into a slot makes its unpacked output feed that BCJ2 input.
        coder4.processors.set(0, coder1);
        coder4.processors.set(1, coder2);
        coder4.processors.set(2, coder3);
        final List<SevenZipCoderChain$StreamReference> packedRefs = new ArrayList<SevenZipCoderChain$StreamReference>();
        packedRefs.add(coder1.createStreamReference(0));
        packedRefs.add(coder2.createStreamReference(0));
        packedRefs.add(coder3.createStreamReference(0));
        packedRefs.add(coder4.createStreamReference(3));
        return new SevenZipCoderChain(
                Arrays.asList(coder1, coder2, coder3, coder4),
                coder4,
                packedRefs);
    }

    /**
     * Counts this coder plus every coder reachable through its slots. The result equals the chain
     * size only when every coder hangs off the tree exactly once.
     */
    private static int countCoders(final SevenZipCoderChain$Coder coder) {
        int result = 1;
        for (final SevenZipCoderChain$DataProcessor proc : coder.processors) {
            if (proc instanceof SevenZipCoderChain$Coder) {
                result += countCoders((SevenZipCoderChain$Coder) proc);
            }
        }
        return result;
    }

    /**
     * Five-byte LZMA property block: the fixed first byte, then the dictionary size little-endian.
     * Example: 1 MiB (0x00100000) gives 5d 00 00 10 00.
     */
    private static byte[] dictionaryProperties(final int dictionarySize) {
        final byte[] result = new byte[5];
        result[0] = 0x5d;
        result[1] = (byte) (dictionarySize & 0xff);
        result[2] = (byte) (dictionarySize >>> 8 & 0xff);
        result[3] = (byte) (dictionarySize >>> 16 & 0xff);
        result[4] = (byte) (dictionarySize >>> 24 & 0xff);
        return result;
    }

    /**
     * All coders in this chain.
     */
    final List<SevenZipCoderChain$Coder> coders;
    /**
     * The coder that produces the final unpacked stream.
     */
    final SevenZipCoderChain$Coder rootCoder;
    /**
     * One entry for each packed stream.
     */
    final List<SevenZipCoderChain$StreamReference> streamRefs;
    /**
     * One entry per coder, in coders order.
     */
    final List<SevenZipUnpackedData.CoderInfo> coderInfos;
    /**
     * Each pair links a global packed-stream index (in) to a coder's unpacked stream (out); out
     * equals the coder's position because each coder has one output.
     */
    final List<SevenZipUnpackedData$BinderInfo> bindPairs;

    /**
     * One entry for each final packed stream.
     */
    final List<Integer> packedStreamIndexes;

    /**
     * Derives the header tables from an already linked coder tree. Packed streams are numbered
     * across coders in list order, each coder's slots consecutive; unpacked streams are numbered
     * by coder position.
     */
    private SevenZipCoderChain(final List<SevenZipCoderChain$Coder> coders,
            final SevenZipCoderChain$Coder rootCoder,
            final List<SevenZipCoderChain$StreamReference> inputs) {
        this.coders = coders;
        this.rootCoder = rootCoder;
        this.streamRefs = inputs;

        final List<SevenZipUnpackedData.CoderInfo> coderInfos = new ArrayList<SevenZipUnpackedData.CoderInfo>(coders.size());
        for (final SevenZipCoderChain$Coder coder : coders) {
            final long methodId = coder.type.getId();
            final int numInStreams = coder.getProcessorCount();
            // Out-stream count is always 1; the parsing constructor rejects anything else.
            coderInfos.add(new SevenZipUnpackedData.CoderInfo((int) methodId, numInStreams, 1, coder.properties));
        }
        this.coderInfos = Collections.unmodifiableList(coderInfos);

        final List<SevenZipUnpackedData$BinderInfo> bindPairs = new ArrayList<SevenZipUnpackedData$BinderInfo>();
        int unpackedStreamIndex = 0;
        // Only coders whose output feeds another coder's slot get a pair; the root gets none. In
        // the BCJ2 chain coder1 sits in slot 0 of coder4, after three single-slot coders, so its
        // pair is (3, 0).
        for (final SevenZipCoderChain$Coder coder : coders) {
            int packedStreamIndex = 0;

            boolean hasBindPair = false;
            for (final SevenZipCoderChain$Coder bindCoder : coders) {
                for (final SevenZipCoderChain$DataProcessor proc : bindCoder.processors) {
                    if (proc == coder) {
                        hasBindPair = true;
                        break;
                    }
                    packedStreamIndex++;
                }
            }
            if (hasBindPair) {
                bindPairs.add(new SevenZipUnpackedData$BinderInfo(packedStreamIndex, unpackedStreamIndex));
            }
            unpackedStreamIndex++;
        }
        this.bindPairs = Collections.unmodifiableList(bindPairs);

        final List<Integer> packedStreamIndexes = new ArrayList<Integer>();
        // Global index = slots of all earlier coders + slot within the owning coder. For the BCJ2
        // chain with a four-slot BCJ2 coder this yields 0, 1, 2 and 6.
        for (final SevenZipCoderChain$StreamReference ref : inputs) {
            int nextStreamIndex = 0;
            for (final SevenZipCoderChain$Coder c : coders) {
                if (c == ref.coder) {
                    break;
                }
                nextStreamIndex += c.getProcessorCount();
            }
            final int index = nextStreamIndex + ref.index;
            packedStreamIndexes.add(index);
        }
        this.packedStreamIndexes = Collections.unmodifiableList(packedStreamIndexes);
    }

    /**
     * Rebuilds the coder tree from parsed header tables and rejects any layout that does not form
     * one tree under a single root coder.
     */
    @SneakyThrows
    SevenZipCoderChain(final List<SevenZipUnpackedData.CoderInfo> coderInfos2,
            final List<SevenZipUnpackedData$BinderInfo> bindPairs2,
            final List<Integer> packedStreamIndexes2) {
        this.coderInfos = ArchiveFile.unmodifiableCopy(coderInfos2);
        this.bindPairs = ArchiveFile.unmodifiableCopy(bindPairs2);
        this.packedStreamIndexes = ArchiveFile.unmodifiableCopy(packedStreamIndexes2);

        // Find the root coder (whose output stream is NOT bound to another coder.)

        final List<SevenZipCoderChain$Coder> coders = new ArrayList<SevenZipCoderChain$Coder>(this.coderInfos.size());
        for (final SevenZipUnpackedData.CoderInfo method : this.coderInfos) {
            final SevenZipCoderType type = SevenZipCoderType.fromCoderInfo(method);
            if (type == null) {
                throw new InvalidArchiveException("Unknown coder type: 0x" + Long.toHexString(method.getMethodId()));
            }
            // Unpacked-stream indexes below are taken to be coder positions, which holds only with
            // one output per coder.
            if (method.getNumOutStreams() > 1) {
                throw new UnsupportedSevenZipFormatException(
                        UnsupportedSevenZipFormatException.SevenZipFeature.MULTIPLE_UNPACKED_STREAMS);
            }
            coders.add(new SevenZipCoderChain$Coder(type, method.getProperties()));
        }
        this.coders = Collections.unmodifiableList(coders);

        SevenZipCoderChain$Coder coderWithOnlyPackedInputs = null;

        int unpackedStreamIndex = 0;
        // The unpacked stream index equals the coder's position. Only the first pair naming it is
        // used.
        for (final SevenZipCoderChain$Coder coder : coders) {

            SevenZipUnpackedData$BinderInfo bindInfo = null;
            for (final SevenZipUnpackedData$BinderInfo current : this.bindPairs) {
                if (current.getOutIndex() == unpackedStreamIndex) {
                    bindInfo = current;
                    break;
                }
            }
            if (bindInfo != null) {
                final int streamIndex = bindInfo.getInIndex();
                if (streamIndex < 0) {
                    throw new InvalidArchiveException("Invalid packed stream index in the bind pair "
                            + bindInfo);
                }
                SevenZipCoderChain$Coder coderWithTargetStream = null;
                int coderUnpackedStreamIndex = 0;
                // Walks cumulative slot counts to find the coder owning streamIndex. Example: slot
                // counts 1, 1, 1, 4 and streamIndex 5 give the fourth coder, slot 2; an index past
                // the last slot leaves null.
                for (final SevenZipCoderChain$Coder subCoder : coders) {
                    final int coderPackedCount = subCoder.getProcessorCount();
                    if (coderUnpackedStreamIndex + coderPackedCount > streamIndex) {
                        coderWithTargetStream = subCoder;
                        break;
                    }
                    coderUnpackedStreamIndex += coderPackedCount;
                }
                if (coderWithTargetStream == null) {
                    throw new InvalidArchiveException("Couldn't find a coder for the bind pair "
                            + bindInfo);
                }
                final int slot = streamIndex - coderUnpackedStreamIndex;
                // A slot may take only one bound output.
                if (coderWithTargetStream.processors.get(slot) != null) {
                    throw new InvalidArchiveException("Packed stream " + streamIndex
                            + " is bound more than once");
                }
                coderWithTargetStream.processors.set(slot, coder);
            }
            else {
                // The coder with no pair is the root; exactly one is allowed.
                if (coderWithOnlyPackedInputs != null) {
                    throw new InvalidArchiveException("More than one unpacked stream doesn't have a bind pair (stream "
                            + unpackedStreamIndex + " in coder " + coder + ")");
                }
                coderWithOnlyPackedInputs = coder;
            }
            unpackedStreamIndex++;
        }
        if (coderWithOnlyPackedInputs == null) {
            throw new InvalidArchiveException("Every unpacked stream has a bind pair");
        }
        this.rootCoder = coderWithOnlyPackedInputs;
        // Catches coders linked among themselves but not reachable from the root.
        if (countCoders(this.rootCoder) != coders.size()) {
            throw new InvalidArchiveException("The bind pairs don't connect all coders to the root coder");
        }

        // Pre-filled with nulls so set() can place references in any order.
        final List<SevenZipCoderChain$StreamReference> inputs = new ArrayList<SevenZipCoderChain$StreamReference>();
        for (int index = 0; index < this.packedStreamIndexes.size(); index++) {
            inputs.add(null);
        }

        int streamCount = 0;
        int packedStreamIndex = 0;
        // Every slot still null after binding must be a final packed stream; its position in
        // packedStreamIndexes becomes its order in streamRefs. packedStreamIndex counts every
        // slot, bound or not, to stay in step with the global numbering.
        for (final SevenZipCoderChain$Coder coder : coders) {
            for (int pos = 0; pos < coder.processors.size(); pos++) {
                if (coder.processors.get(pos) == null) {
                    int streamIndex = -1;
                    for (int testIndex = 0;
                            testIndex < this.packedStreamIndexes.size();
                            testIndex++) {
                        // Integer == int unboxes, so this compares values.
                        if (this.packedStreamIndexes.get(testIndex) == packedStreamIndex) {
                            streamIndex = testIndex;
                            break;
                        }
                    }
                    if (streamIndex == -1) {
                        throw new InvalidArchiveException("There's no final packed stream for a packed stream with index "
                                + packedStreamIndex);
                    }
                    if (inputs.get(streamIndex) != null) {
                        throw new InvalidArchiveException("Final packed stream " + streamIndex
                                + " is assigned more than once");
                    }
                    inputs.set(streamIndex, coder.createStreamReference(pos));
                    streamCount++;
                }
                packedStreamIndex++;
            }

        }
        // Listed final packed streams that matched no free slot would otherwise stay null.
        if (streamCount != this.packedStreamIndexes.size()) {
            throw new InvalidArchiveException("There are "
                    + this.packedStreamIndexes.size() + " final packed streams, but only " + streamCount
                    + " were assigned");
        }

        this.streamRefs = inputs;
    }

    /**
     * -1 means decode the whole folder, with no callbacks.
     */
    public void decode(final SevenZipStreamFolder sevenZipStreamFolder,
            final FileChannel input, final WritableByteChannel output, final File temporaryDirectory)
                    throws UnsupportedSevenZipCoderTypeException {
        decode(sevenZipStreamFolder, input, output, temporaryDirectory, -1, null, null);
    }

    @SneakyThrows
    public void decode(final SevenZipStreamFolder sevenZipStreamFolder,
            final FileChannel input,
            final WritableByteChannel output, final File temporaryDirectory,
            final long bytesToTransfer,
            final ArchiveFile.DataTransferCallback dataCallback,
            final ArchiveFile.StreamOperationsCallback streamCallback)
                    throws UnsupportedSevenZipCoderTypeException {

        final List<ReadableByteChannel> inputStreams;
        final List<SevenZipStreamFolder.PackedStream> packedStreams = sevenZipStreamFolder.getPackedStreams();
        // A single packed stream is read from the shared channel positioned at its offset; several
        // streams each get their own FileRegionChannel so they can be read independently.
        if (packedStreams.size() == 1) {
            input.position(packedStreams.get(0).offset);
            inputStreams = new ArrayList<ReadableByteChannel>();
            inputStreams.add(input);
        }
        else {
            inputStreams = new ArrayList<ReadableByteChannel>();
            for (final SevenZipStreamFolder.PackedStream packed : packedStreams) {
                inputStreams.add(new FileRegionChannel(input, packed.offset, packed.size));
            }
        }

        // Keys are Coder (its unpacked size, by coder position) and StreamReference (packed size,
        // by packed stream order). Neither class overrides equals, so lookup is by identity.
        final Map<Object, Long> sizeMap = new HashMap<Object, Long>();
        final List<Long> packedSizes = sevenZipStreamFolder.getUnpackSizes();
        for (int index = 0; index < coders.size(); index++) {
            sizeMap.put(this.coders.get(index), packedSizes.get(index));
        }
        for (int index = 0; index < packedStreams.size(); index++) {
            sizeMap.put(this.streamRefs.get(index), packedStreams.get(index).size);
        }

        final SevenZipCoderChain$CodingResources resources = new SevenZipCoderChain$CodingResources(temporaryDirectory, sizeMap);
        for (int index = 0; index < packedStreams.size(); index++) {
            resources.setInput(this.streamRefs.get(index), inputStreams.get(index));
        }
        // Only the root writes straight to the caller's channel; every other coder's output goes
        // through a temporary pipe.
        resources.setOutput(this.rootCoder, output);
        final SevenZipCoderChain$CallbackManager callbackManager = new SevenZipCoderChain$CallbackManager(dataCallback, streamCallback,
                this.rootCoder);
        try {
            this.rootCoder.decode(resources, bytesToTransfer, callbackManager);
        }
        finally {
            // Releases temporary pipes even if decoding fails or stops early.
            resources.closeAll();
        }
    }

    /**
     * Writes all packed streams to output one after another and appends their sizes to packed, in
     * streamRefs order.
     */
    public SevenZipUnpackedData.Builder encode(final List<Long> packed,
            final WritableByteChannel output, final ReadableByteChannel input,
            final long inputSize, final File directory, final ArchiveFile.DataTransferCallback dataCallback,
            final ArchiveFile.StreamOperationsCallback streamCallback) {

        final Map<Object, Long> sizes = new HashMap<Object, Long>();
        sizes.put(rootCoder, inputSize);
        final SevenZipCoderChain$CodingResources resources = new SevenZipCoderChain$CodingResources(directory, sizes);
        // The first packed stream goes straight to output; the others are buffered in pipes and
        // appended afterwards.
        resources.setOutput(streamRefs.get(0), output);
        resources.setInput(rootCoder, input);
        try {
            final long startCount = SevenZipFile.positionOf(output);
            final SevenZipCoderChain$CallbackManager callbackManager = new SevenZipCoderChain$CallbackManager(dataCallback, streamCallback,
                    rootCoder);
            rootCoder.encode(resources, callbackManager);
            // No pipe backs the first stream, so its size is the change in output position.
            packed.add(SevenZipFile.positionOf(output) - startCount);
    
            // These pipes were never read, so closePipe in Coder.encode left them open; their
            // sizes come from recordSize.
            for (int index = 1; index < streamRefs.size(); index++) {
                final SevenZipCoderChain$DataProcessor stream = streamRefs.get(index);
                final long size = resources.getSize(stream);
                packed.add(size);
                ArchiveFile.transfer(resources.openInput(stream), output, size, null);
            }
        } finally {
            resources.closeAll();
        }

        // The header counts every slot, bound or not, and one unpacked stream per coder.
        int totalPackedStreamCount = 0;
        for (final SevenZipCoderChain$Coder coder : coders) {
            totalPackedStreamCount += coder.getProcessorCount();
        }

        final int totalUnpackedStreamCount = coders.size();
        final SevenZipUnpackedData.Builder unpackedFolderBuilder =
                new SevenZipUnpackedData.Builder(
                coderInfos,
                bindPairs,
                packedStreamIndexes,
                totalPackedStreamCount,
                totalUnpackedStreamCount);
        // Read from the sizes recorded during encoding, in coders order.
        for (final SevenZipCoderChain$Coder coder : coders) {
            unpackedFolderBuilder.addUnpackSize(resources.getSize(coder));
        }
        return unpackedFolderBuilder;
    }

    public int getStreamCount() {
        return streamRefs.size();
    }

    /**
     * Compares the coder trees from the roots: types, properties and which slots hold coders.
     */
    public boolean matches(final SevenZipCoderChain other) {
        return other.rootCoder.matches(rootCoder);
    }

    public boolean allSupportEncoding() {
        for (final SevenZipCoderChain$Coder coder : coders) {
            if (!coder.type.supportsEncoding()) {
                return false;
            }
        }
        return true;
    }

}
