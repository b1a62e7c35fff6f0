/*
 * Builds and runs the graph of 7-zip coders that turns a folder's packed streams into one unpacked
 * stream and back. Each Coder has one slot per packed input. A slot holds either another Coder,
 * whose output feeds it, or a StreamReference that stands for a stream stored in the archive. A
 * chain is wired either by the factory methods or from parsed coder infos, bind pairs and packed
 * stream indexes, and each constructor derives the other form. Decoding and encoding recurse from
 * the root coder, and CodingResources maps each processor to a channel, a size or a temp-file
 * pipe. CallbackManager reports progress for the non-root coders.
 */
package com.norvovik.archivetools;

import java.io.File;
import java.io.IOException;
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
     * Builds a chain of one LZMA coder whose only slot is a StreamReference, so the chain has
     * packed stream index 0 and no bind pairs.
     */
    static SevenZipCoderChain createLzma(final int dictionarySize) {
        // one packed -> LZMA -> one unpacked
        final Coder lzma = new Coder(
                SevenZipCoderType.LZMA,
                dictionaryProperties(dictionarySize));
        // Creating the reference also stores it in slot 0, which marks that slot as read from or
        // written to the archive.
        final StreamReference input = lzma.createStreamReference(0);
        return new SevenZipCoderChain(
            Arrays.asList(lzma),
            lzma,
            Arrays.asList(input));
    }

    /**
     * Wires three LZMA coders into BCJ2 slots 0 to 2 and stores BCJ2 slot 3 directly. With slot
     * counts 1,1,1 and then BCJ2's count, the private constructor yields bind pairs (3,0), (4,1)
     * and (5,2), and packed stream indexes 0, 1, 2 and 6, where 6 = 1+1+1+3.
     */
    static SevenZipCoderChain createBcj2(final int dictionarySize) {
        // coder 1 -> first stream in coder #4
        // coder 2 -> second stream in coder #4
        // coder 3 -> third stream in coder #4
        // fourth stream in coder #4 is read directly from a packed stream
        // coder 4 -> output
        final Coder coder1 = new Coder(SevenZipCoderType.LZMA, dictionaryProperties(dictionarySize));
        // The second and third LZMA coders always use a fixed 1048576-byte dictionary, whatever
        // the argument is.
        final Coder coder2 = new Coder(SevenZipCoderType.LZMA, dictionaryProperties(1024 * 1024));
        final Coder coder3 = new Coder(SevenZipCoderType.LZMA, dictionaryProperties(1024 * 1024));
        // BCJ2 takes no properties, and its slot count comes from its coder type. Its first three
        // slots are filled below, so those coders run before it when decoding and after it when
        // encoding.
        final Coder coder4 = new Coder(SevenZipCoderType.BCJ2, null);
        coder4.processors.set(0, coder1);
        coder4.processors.set(1, coder2);
        coder4.processors.set(2, coder3);
        // The order of this list is the order of the packed streams. Stream 0 is the one that
        // encode writes straight to the archive channel.
        final List<StreamReference> packedRefs = new ArrayList<StreamReference>();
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
     * Counts the root plus every coder reached through its slots, recursively. For the BCJ2 chain
     * this gives 1+1+1+1 = 4, and the constructor compares the result with the coder count.
     */
    private static int countCoders(final Coder coder) {
        int result = 1;
        for (final DataProcessor proc : coder.processors) {
            if (proc instanceof Coder) {
                result += countCoders((Coder) proc);
            }
        }
        return result;
    }

    /**
     * Builds the 5-byte LZMA property block, with the dictionary size little-endian in bytes 1 to
     * 4. For example, 1048576 = 0x00100000 gives 00 00 10 00.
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
    final List<Coder> coders;
    /**
     * The coder that produces the final unpacked stream.
     */
    final Coder rootCoder;
    /**
     * One entry for each packed stream.
     */
    final List<StreamReference> streamRefs;
    /**
     * One entry per coder, in coder order. Each entry gives the slot count as its input-stream
     * count and has exactly one output stream.
     */
    final List<SevenZipUnpackedData.CoderInfo> coderInfos;
    /**
     * Each pair binds a global slot index, counted over all coders' slots in order, to an unpacked
     * index, which is the position of the coder whose output fills that slot.
     */
    final List<SevenZipUnpackedData.BinderInfo> bindPairs;

    /**
     * One entry for each final packed stream.
     */
    final List<Integer> packedStreamIndexes;

    /**
     * Derives the format lists (coder infos, bind pairs, packed stream indexes) from a graph the
     * factories have already wired.
     */
    private SevenZipCoderChain(final List<Coder> coders,
            final Coder rootCoder,
            final List<StreamReference> inputs) {
        this.coders = coders;
        this.rootCoder = rootCoder;
        this.streamRefs = inputs;

        final List<SevenZipUnpackedData.CoderInfo> coderInfos = new ArrayList<SevenZipUnpackedData.CoderInfo>(coders.size());
        for (final Coder coder : coders) {
            final long methodId = coder.type.getId();
            final int numInStreams = coder.getProcessorCount();
            // The method id is narrowed to int for CoderInfo.
            coderInfos.add(new SevenZipUnpackedData.CoderInfo((int) methodId, numInStreams, 1, coder.properties));
        }
        this.coderInfos = Collections.unmodifiableList(coderInfos);

        final List<SevenZipUnpackedData.BinderInfo> bindPairs = new ArrayList<SevenZipUnpackedData.BinderInfo>();
        // Each coder has exactly one output, so a coder's unpacked stream index equals its
        // position in the list.
        int unpackedStreamIndex = 0;
        for (final Coder coder : coders) {
            // Counts slots across the coders until the slot that holds this coder is reached. That
            // count becomes the input index of the bind pair.
            int packedStreamIndex = 0;

            boolean hasBindPair = false;
            for (final Coder bindCoder : coders) {
                for (final DataProcessor proc : bindCoder.processors) {
                    if (proc == coder) {
                        hasBindPair = true;
                        break;
                    }
                    packedStreamIndex++;
                }
            }
            if (hasBindPair) {
                bindPairs.add(new SevenZipUnpackedData.BinderInfo(packedStreamIndex, unpackedStreamIndex));
            }
            unpackedStreamIndex++;
        }
        this.bindPairs = Collections.unmodifiableList(bindPairs);

        // A packed stream's global index is the sum of the slot counts of the coders listed before
        // its coder, plus its slot index.
        final List<Integer> packedStreamIndexes = new ArrayList<Integer>();
        for (final StreamReference ref : inputs) {
            int nextStreamIndex = 0;
            for (final Coder c : coders) {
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
     * Rebuilds the coder graph from parsed archive metadata and checks it. The checks cover
     * unknown methods, multiple outputs, bad or duplicate bindings, zero or several roots, coders
     * not reached from the root, and unmatched packed streams.
     */
    @SneakyThrows
    SevenZipCoderChain(final List<SevenZipUnpackedData.CoderInfo> coderInfos2,
            final List<SevenZipUnpackedData.BinderInfo> bindPairs2,
            final List<Integer> packedStreamIndexes2) {
        this.coderInfos = ArchiveFile.unmodifiableCopy(coderInfos2);
        this.bindPairs = ArchiveFile.unmodifiableCopy(bindPairs2);
        this.packedStreamIndexes = ArchiveFile.unmodifiableCopy(packedStreamIndexes2);

        // Find the root coder (whose output stream is NOT bound to another coder.)

        final List<Coder> coders = new ArrayList<Coder>(this.coderInfos.size());
        // Every coder starts with all slots null. Bind pairs fill some slots with coders, and the
        // slots left null become packed streams.
        for (final SevenZipUnpackedData.CoderInfo method : this.coderInfos) {
            final SevenZipCoderType type = SevenZipCoderType.fromCoderInfo(method);
            if (type == null) {
                throw new InvalidArchiveException("Unknown coder type: 0x" + Long.toHexString(method.getMethodId()));
            }
            // More than one output per coder is rejected, because unpacked indexes here are coder
            // positions.
            if (method.getNumOutStreams() > 1) {
                throw new UnsupportedSevenZipFormatException(
                        UnsupportedSevenZipFormatException.SevenZipFeature.MULTIPLE_UNPACKED_STREAMS);
            }
            coders.add(new Coder(type, method.getProperties()));
        }
        this.coders = Collections.unmodifiableList(coders);

        Coder coderWithOnlyPackedInputs = null;

        int unpackedStreamIndex = 0;
        for (final Coder coder : coders) {

            // A coder whose output index appears in no bind pair is a candidate for the root.
            SevenZipUnpackedData.BinderInfo bindInfo = null;
            for (final SevenZipUnpackedData.BinderInfo current : this.bindPairs) {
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
                // Finds the coder that owns the global slot by adding up slot counts. With counts
                // 1,1,1,4 and input index 4, the running total before the fourth coder is 3, and
                // 3+4 > 4, so the slot is that coder's slot 1.
                Coder coderWithTargetStream = null;
                int coderUnpackedStreamIndex = 0;
                for (final Coder subCoder : coders) {
                    final int coderPackedCount = subCoder.getProcessorCount();
                    if (coderUnpackedStreamIndex + coderPackedCount > streamIndex) {
                        coderWithTargetStream = subCoder;
                        break;
                    }
                    coderUnpackedStreamIndex += coderPackedCount;
                }
                // An index at or beyond the total slot count leaves no coder found.
                if (coderWithTargetStream == null) {
                    throw new InvalidArchiveException("Couldn't find a coder for the bind pair "
                            + bindInfo);
                }
                final int slot = streamIndex - coderUnpackedStreamIndex;
                // A slot that already holds a coder means two outputs are bound to the same input.
                if (coderWithTargetStream.processors.get(slot) != null) {
                    throw new InvalidArchiveException("Packed stream " + streamIndex
                            + " is bound more than once");
                }
                coderWithTargetStream.processors.set(slot, coder);
            }
            else {
                // Exactly one coder may lack a bind pair. It becomes the root, whose output is the
                // folder's final unpacked stream.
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
        // If some bound coder cannot be reached from the root, the recursive count falls short of
        // the coder total.
        if (countCoders(this.rootCoder) != coders.size()) {
            throw new InvalidArchiveException("The bind pairs don't connect all coders to the root coder");
        }

        // Filled with nulls so that references can be placed by their position in
        // packedStreamIndexes.
        final List<StreamReference> inputs = new ArrayList<StreamReference>();
        for (int index = 0; index < this.packedStreamIndexes.size(); index++) {
            inputs.add(null);
        }

        // The global slot index advances for every slot, bound or not, so that it matches the
        // numbering used in the bind pairs.
        int streamCount = 0;
        int packedStreamIndex = 0;
        for (final Coder coder : coders) {
            for (int pos = 0; pos < coder.processors.size(); pos++) {
                if (coder.processors.get(pos) == null) {
                    int streamIndex = -1;
                    for (int testIndex = 0;
                            testIndex < this.packedStreamIndexes.size();
                            testIndex++) {
                        // The position of the match in packedStreamIndexes gives the position of
                        // the stream in streamRefs, and so its order among the folder's packed
                        // streams.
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
        // Duplicates are rejected above, so a lower count means some listed packed streams matched
        // no free slot.
        if (streamCount != this.packedStreamIndexes.size()) {
            throw new InvalidArchiveException("There are "
                    + this.packedStreamIndexes.size() + " final packed streams, but only " + streamCount
                    + " were assigned");
        }

        this.streamRefs = inputs;
    }

    /**
     * Decodes the whole unpacked size and reports no progress.
     */
    public void decode(final SevenZipStreamFolder sevenZipStreamFolder,
            final FileChannel input, final WritableByteChannel output, final File temporaryDirectory)
                    throws UnsupportedSevenZipCoderTypeException {
        decode(sevenZipStreamFolder, input, output, temporaryDirectory, -1, null, null);
    }

    /**
     * Connects the folder's packed streams and the caller's output to the graph, then decodes from
     * the root. A positive bytesToTransfer below the root's unpacked size limits only the root's
     * output.
     */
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
        // A single packed stream is read straight from the positioned archive channel. With
        // several streams, each is wrapped in a region view of its own offset and size, so they
        // can be read independently.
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

        // Coders are keyed to the unpack sizes by position, and StreamReferences to packed sizes
        // by position. This requires both lists to follow the coder order and packed-stream order
        // of this chain.
        final Map<Object, Long> sizeMap = new HashMap<Object, Long>();
        final List<Long> packedSizes = sevenZipStreamFolder.getUnpackSizes();
        for (int index = 0; index < coders.size(); index++) {
            sizeMap.put(this.coders.get(index), packedSizes.get(index));
        }
        for (int index = 0; index < packedStreams.size(); index++) {
            sizeMap.put(this.streamRefs.get(index), packedStreams.get(index).size);
        }

        // Packed channels are registered under their references, and the root writes into the
        // caller's channel. Every other coder's output becomes a pipe when it is opened.
        final CodingResources resources = new CodingResources(temporaryDirectory, sizeMap);
        for (int index = 0; index < packedStreams.size(); index++) {
            resources.setInput(this.streamRefs.get(index), inputStreams.get(index));
        }
        resources.setOutput(this.rootCoder, output);
        final CallbackManager callbackManager = new CallbackManager(dataCallback, streamCallback,
                this.rootCoder);
        // The finally block closes every remaining pipe even when decoding fails or is
        // interrupted.
        try {
            this.rootCoder.decode(resources, bytesToTransfer, callbackManager);
        }
        finally {
            resources.closeAll();
        }
    }

    /**
     * Encodes input of a known size through the graph. It appends each packed size to packed,
     * writes stream 0 and then the buffered streams to output, and returns a builder with this
     * chain's metadata and per-coder unpack sizes.
     */
    public SevenZipUnpackedData.Builder encode(final List<Long> packed,
            final WritableByteChannel output, final ReadableByteChannel input,
            final long inputSize, final File directory, final ArchiveFile.DataTransferCallback dataCallback,
            final ArchiveFile.StreamOperationsCallback streamCallback) {

        final Map<Object, Long> sizes = new HashMap<Object, Long>();
        sizes.put(rootCoder, inputSize);
        final CodingResources resources = new CodingResources(directory, sizes);
        // Only packed stream 0 is bound to the archive channel. The other streams land in pipes
        // and are copied after it in order.
        resources.setOutput(streamRefs.get(0), output);
        resources.setInput(rootCoder, input);
        try {
            // Stream 0 does not pass through a pipe, so its packed size is measured as the change
            // in the output position.
            final long startCount = SevenZipFile.positionOf(output);
            final CallbackManager callbackManager = new CallbackManager(dataCallback, streamCallback,
                    rootCoder);
            rootCoder.encode(resources, callbackManager);
            packed.add(SevenZipFile.positionOf(output) - startCount);
    
            // The size of each remaining stream was recorded by its owning coder's encode loop
            // before the stream was copied.
            for (int index = 1; index < streamRefs.size(); index++) {
                final DataProcessor stream = streamRefs.get(index);
                final long size = resources.getSize(stream);
                packed.add(size);
                ArchiveFile.transfer(resources.openInput(stream), output, size, null);
            }
        } finally {
            resources.closeAll();
        }

        // Sums the slot counts of all coders to get the total number of packed streams for the
        // builder.
        int totalPackedStreamCount = 0;
        for (final Coder coder : coders) {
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
        // The root's size is the input size, and each other coder's size is the number of bytes
        // its parent wrote into its pipe.
        for (final Coder coder : coders) {
            unpackedFolderBuilder.addUnpackSize(resources.getSize(coder));
        }
        return unpackedFolderBuilder;
    }

    public int getStreamCount() {
        return streamRefs.size();
    }

    /**
     * Compares the two graphs structurally, starting from the roots.
     */
    public boolean matches(final SevenZipCoderChain other) {
        return other.rootCoder.matches(rootCoder);
    }

    public boolean allSupportEncoding() {
        for (final Coder coder : coders) {
            if (!coder.type.supportsEncoding()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Sends the root's byte progress to the data callback. For the other coders it reports,
     * through the stream callback, how many there are and the size of each as it starts.
     * totalCount is the number of coders reachable from the root minus one; for a single LZMA
     * chain it is 0, so nothing is reported.
     */
    static class CallbackManager {
        private final ArchiveFile.DataTransferCallback dataCallback;

        private final ArchiveFile.StreamOperationsCallback streamCallback;

        // Number of non-root coders that have started so far
        private int started = 0;

        private final Coder rootCoder;

        private final int totalCount;

        CallbackManager(final ArchiveFile.DataTransferCallback dataCallback,
                final ArchiveFile.StreamOperationsCallback streamCallback,
                final Coder rootCoder) {
            this.dataCallback = dataCallback;
            this.streamCallback = streamCallback;
            this.rootCoder = rootCoder;
            this.totalCount = countStreams(this.rootCoder) - 1;
        }

        private static int countStreams(final Coder coder) {
            int result = 1;
            final int inputCount = coder.getProcessorCount();
            for (int index = 0; index < inputCount; index++) {
                final DataProcessor input = coder.processors.get(index);
                if (input instanceof Coder) {
                    result += countStreams((Coder) input);
                }
            }
            return result;
        }

        /**
         * The first non-root start announces the count. With three LZMA coders under BCJ2, started
         * goes 1, 2, 3, one step per start.
         */
        void onStart(final Coder coder, final long size) {
            if (this.streamCallback != null && coder != this.rootCoder) {
                if (started == 0) {
                    this.streamCallback.onCount(totalCount);
                }
                started++;
                this.streamCallback.onSize(size);
            }
        }

        /**
         * Fires onStreamStart once the number started reaches totalCount. In the BCJ2 chain that
         * happens when the third LZMA coder ends.
         */
        void onEnd(final Coder coder) {
            if (this.streamCallback != null
                    && coder != this.rootCoder) {
                if (started == totalCount) {
                    this.streamCallback.onStreamStart();
                }
            }
        }

        /**
         * Non-root coders receive the stream callback as their transfer callback.
         */
        ArchiveFile.DataTransferCallback callbackFor(final Coder coder) {
            return coder == this.rootCoder ? dataCallback : streamCallback;
        }

    }

    /**
     * A coder in the graph. Its slot count is fixed by its type, and each slot holds the processor
     * that supplies or receives the matching packed stream.
     */
    static class Coder implements DataProcessor {

        final SevenZipCoderType type;
        final byte[] properties;
        final List<DataProcessor> processors;

        Coder(final SevenZipCoderType type, final byte[] properties) {
            this.type = type;
            this.properties = properties;
            final int processorCount = type.getPackedStreamCount();
            this.processors = new ArrayList<DataProcessor>(processorCount);
            for (int index = 0; index < processorCount; index++) {
                processors.add(null);
            }
        }

        /**
         * Decodes every slot first, recursively, so each child's full output is in its pipe before
         * this coder runs. Sub-coders always get -1, which means the full size. For example, a
         * root size of 1000 with a request of 200 decodes 200 bytes.
         */
        @Override
        public void decode(final CodingResources resources,
                final long bytesToDecode,
                final CallbackManager callbackManager) throws IOException {
            if (!type.supportsDecoding()) {
                throw new UnsupportedSevenZipCoderTypeException(type);
            }

            final List<ReadableByteChannel> inputs = new ArrayList<ReadableByteChannel>(processors.size());
            final List<Long> sizes = new ArrayList<Long>(processors.size());
            for (final DataProcessor processor : processors) {
                // An interrupt returns without decoding this coder, so its output is left
                // unwritten.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                processor.decode(resources, -1, callbackManager);
                // For a child coder this returns its pipe's source; for a StreamReference it
                // returns the packed channel registered by decode.
                inputs.add(resources.openInput(processor));
                sizes.add(resources.getSize(processor));
            }
            long codingSize = resources.getSize(this);
            if (bytesToDecode > 0 && bytesToDecode < codingSize) {
                codingSize = bytesToDecode;
            }
            final WritableByteChannel output = resources.openOutput(this, codingSize);

            callbackManager.onStart(this, codingSize);

            final Decoder decoder = type.newDecoder(SevenZipFile.randomTempName());
            decoder.setProperties2(properties, codingSize);
            decoder.decode2(inputs,
                    sizes, output, codingSize,
                    callbackManager.callbackFor(this));

            callbackManager.onEnd(this);
            // Closes each slot's pipe once its reading has started. References have no pipe and
            // are skipped.
            for (final DataProcessor processor : this.processors) {
                resources.closePipe(processor);
            }
        }

        /**
         * Works in the reverse order to decode. This coder reads its input (a pipe written by its
         * parent, or the caller's channel for the root) and writes one output per slot. Each slot
         * is then encoded in turn, after the bytes written to it are recorded as its size.
         */
        @Override
        @SneakyThrows
        public void encode(final CodingResources resources,
                final CallbackManager callbackManager) {
            if (!type.supportsEncoding()) {
                throw new UnsupportedSevenZipCoderTypeException(type);
            }

            final ReadableByteChannel input = resources.openInput(this);
            final long inputSize = resources.getSize(this);
            final List<WritableByteChannel> outputs = new ArrayList<WritableByteChannel>();
            for (final DataProcessor proc : processors) {
                outputs.add(resources.openOutput(proc, -1));
            }

            callbackManager.onStart(this, inputSize);

            final Encoder encoder = type.newEncoder(SevenZipFile.randomTempName());
            encoder.setProperties(this.properties, inputSize);
            encoder.encode2(input, inputSize, outputs, callbackManager.callbackFor(this));

            callbackManager.onEnd(this);
            for (final DataProcessor proc : processors) {
                // An interrupt stops before the remaining slots are encoded.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                resources.recordSize(proc);
                proc.encode(resources, callbackManager);
                resources.closePipe(proc);
            }
        }

        int getProcessorCount() {
            return this.processors.size();
        }

        /**
         * Replaces whatever the slot held with a new reference to this coder's slot.
         */
        StreamReference createStreamReference(final int index) {
            final StreamReference result = new StreamReference(this, index);
            this.processors.set(index, result);
            return result;
        }

        @Override
        public String toString() {
            return "[method: " + type + ", packed streams: " + processors.size() + "]";
        }

        /**
         * Two coders match when they have the same type, equal property bytes and the same slot
         * count, and their coder slots match recursively at the same positions. Slots that are not
         * coders (references or null) count as equal to each other.
         */
        public boolean matches(final Coder other) {
            if (this.type != other.type) {
                return false;
            }
            if (!Arrays.equals(this.properties, other.properties)) {
                return false;
            }
            if (this.processors != other.processors) {
                if (this.processors.size() != other.processors.size()) {
                    return false;
                }
                for (int index = 0; index < this.processors.size(); index++) {
                    final DataProcessor input = this.processors.get(index);

                    final boolean inputIsCoder = input instanceof Coder;
                    final DataProcessor otherInput = other.processors.get(index);
                    final boolean otherInputIsCoder = otherInput instanceof Coder;

                    if ((inputIsCoder != otherInputIsCoder)
                            || (inputIsCoder && !((Coder) input).matches((Coder) otherInput))) {
                        return false;
                    }
                }
            }
            return true;
        }

    }

    /**
     * Holds the channels, sizes and pipes for one decode or encode call, keyed by processor
     * identity.
     */
    static class CodingResources {

        private final Map<DataProcessor, BufferedPipe> pipes = new HashMap<DataProcessor, BufferedPipe>();

        private final Map<Object, Long> sizes = new HashMap<Object, Long>();

        private final Map<DataProcessor, ReadableByteChannel> inputs = new HashMap<DataProcessor, ReadableByteChannel>();

        private final Map<DataProcessor, WritableByteChannel> outputs = new HashMap<DataProcessor, WritableByteChannel>();

    	private final File tempDir;

        CodingResources(final File tempDir, final Map<Object, Long> sizes) {
            this.tempDir = tempDir;
            if (sizes != null) {
                this.sizes.putAll(sizes);
            }
        }

        public void setInput(final DataProcessor stream, final ReadableByteChannel input) {
            inputs.put(stream, input);
        }

        public void setOutput(final DataProcessor stream,
                final WritableByteChannel output) {
            outputs.put(stream, output);
        }

        /**
         * A registered output is handed out only once, because it is removed from the map.
         * Otherwise a pipe on a new temp file is created, and a later openInput for the same
         * processor returns that pipe's source.
         */
        public WritableByteChannel openOutput(final DataProcessor stream, final long byteCountHint) {
            WritableByteChannel result = outputs.remove(stream);
            if (result == null) {
                final File tempFile = ArchiveFile.createTempFile(tempDir);
                final BufferedPipe pipe = new BufferedPipe(byteCountHint, tempFile);
                pipes.put(stream, pipe);
                result = pipe.getSink();
            }
            return result;
        }

        /**
         * Only pipes are measured, which is why encode measures stream 0 by the change in the
         * output position.
         */
        public void recordSize(final DataProcessor stream) {
            final BufferedPipe pipe = pipes.get(stream);
            if (pipe != null) {
                sizes.put(stream, pipe.getBytesWritten());
            }
        }

        /**
         * A pipe takes precedence over a registered input channel for the same processor.
         */
        public ReadableByteChannel openInput(final DataProcessor stream) {
            final BufferedPipe pipe = pipes.get(stream);
            if (pipe != null) {
                return pipe.getSource();
            }
            return inputs.get(stream);
        }

        /**
         * A pipe whose reading has not started stays open, so encode can still copy the pipes of
         * buffered packed streams afterwards.
         */
        public void closePipe(final DataProcessor stream) {
            final BufferedPipe pipe = pipes.get(stream);
            if (pipe != null && pipe.isReadStarted()) {
                pipe.close();
                pipes.remove(stream);
            }
        }

        public void closeAll() {
            for (final BufferedPipe pipe : pipes.values()) {
                pipe.close();
            }
        }

        /**
         * A processor with no recorded size makes the unboxing throw NullPointerException.
         */
        public long getSize(final DataProcessor stream) {
            return sizes.get(stream);
        }

    }

    /**
     * Implemented by Coder and by StreamReference. Either can occupy a coder slot and serve as a
     * CodingResources key.
     */
    interface DataProcessor {
        void decode(final CodingResources resources,
                final long bytesToDecode,
                final CallbackManager callbackManager) throws IOException;

        void encode(CodingResources resources, CallbackManager callbackManager);

    }

    /**
     * Marks a slot that is backed by an archive stream. Its decode and encode do nothing, because
     * the data flows through channels and pipes registered under this object.
     */
    static class StreamReference implements DataProcessor {
        final Coder coder;
        final int index;

        StreamReference(final Coder coder, final int index) {
            this.coder = coder;
            this.index = index;
        }

        @Override
        public void decode(final CodingResources resources,
                final long bytesToDecode,
                final CallbackManager callbackManager) {
            // Input placeholder
        }

        @Override
        public void encode(final CodingResources resources,
                final CallbackManager callbackManager) {
            // Output placeholder
        }

    }
}
