package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A coder node. Each slot in processors is one packed input; it holds null until bound, another
 * Coder whose unpacked output feeds it, or a StreamReference to a packed stream.
 */
class SevenZipCoderChain$Coder implements SevenZipCoderChain$DataProcessor {

    final SevenZipCoderType type;
    final byte[] properties;
    final List<SevenZipCoderChain$DataProcessor> processors;

    SevenZipCoderChain$Coder(final SevenZipCoderType type, final byte[] properties) {
        this.type = type;
        this.properties = properties;
        final int processorCount = type.getPackedStreamCount();
        this.processors = new ArrayList<SevenZipCoderChain$DataProcessor>(processorCount);
        // Filled with nulls because ArrayList.set needs an existing element.
        for (int index = 0; index < processorCount; index++) {
            processors.add(null);
        }
    }

    @Override
    public void decode(final SevenZipCoderChain$CodingResources resources,
            final long bytesToDecode,
            final SevenZipCoderChain$CallbackManager callbackManager) throws IOException {
        if (!type.supportsDecoding()) {
            throw new UnsupportedSevenZipCoderTypeException(type);
        }

        final List<ReadableByteChannel> inputs = new ArrayList<ReadableByteChannel>(processors.size());
        final List<Long> sizes = new ArrayList<Long>(processors.size());
        // Inputs are decoded depth-first: each input coder finishes writing its pipe before this
        // coder starts. They always decode fully (-1); only the caller's limit caps this coder. A
        // StreamReference does nothing here; its channel comes from setInput.
        for (final SevenZipCoderChain$DataProcessor processor : processors) {
            // On interrupt this returns without writing output.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            processor.decode(resources, -1, callbackManager);
            inputs.add(resources.openInput(processor));
            sizes.add(resources.getSize(processor));
        }
        long codingSize = resources.getSize(this);
        // Caps output to bytesToDecode only when that is positive and smaller.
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
        // Frees input pipes now fully read; StreamReference inputs have no pipe.
        for (final SevenZipCoderChain$DataProcessor processor : this.processors) {
            resources.closePipe(processor);
        }
    }

    @Override
    @SneakyThrows
    public void encode(final SevenZipCoderChain$CodingResources resources,
            final SevenZipCoderChain$CallbackManager callbackManager) {
        if (!type.supportsEncoding()) {
            throw new UnsupportedSevenZipCoderTypeException(type);
        }

        // Reverse of decode: this coder reads its input (the caller's channel for the root,
        // otherwise the pipe its parent filled), writes one output per slot, then each slot's
        // processor encodes from it.
        final ReadableByteChannel input = resources.openInput(this);
        final long inputSize = resources.getSize(this);
        final List<WritableByteChannel> outputs = new ArrayList<WritableByteChannel>();
        for (final SevenZipCoderChain$DataProcessor proc : processors) {
            outputs.add(resources.openOutput(proc, -1));
        }

        callbackManager.onStart(this, inputSize);

        final Encoder encoder = type.newEncoder(SevenZipFile.randomTempName());
        encoder.setProperties(this.properties, inputSize);
        encoder.encode2(input, inputSize, outputs, callbackManager.callbackFor(this));

        callbackManager.onEnd(this);
        for (final SevenZipCoderChain$DataProcessor proc : processors) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Recorded before proc.encode so the child finds its input size through getSize.
            resources.recordSize(proc);
            proc.encode(resources, callbackManager);
            resources.closePipe(proc);
        }
    }

    int getProcessorCount() {
        return this.processors.size();
    }

    SevenZipCoderChain$StreamReference createStreamReference(final int index) {
        final SevenZipCoderChain$StreamReference result = new SevenZipCoderChain$StreamReference(this, index);
        // Overwrites whatever the slot held.
        this.processors.set(index, result);
        return result;
    }

    @Override
    public String toString() {
        return "[method: " + type + ", packed streams: " + processors.size() + "]";
    }

    public boolean matches(final SevenZipCoderChain$Coder other) {
        if (this.type != other.type) {
            return false;
        }
        if (!Arrays.equals(this.properties, other.properties)) {
            return false;
        }
        // The same list means the same slots; otherwise slots match when both or neither hold a
        // Coder and the Coders match recursively. References and empty slots compare equal.
        if (this.processors != other.processors) {
            if (this.processors.size() != other.processors.size()) {
                return false;
            }
            for (int index = 0; index < this.processors.size(); index++) {
                final SevenZipCoderChain$DataProcessor input = this.processors.get(index);

                final boolean inputIsCoder = input instanceof SevenZipCoderChain$Coder;
                final SevenZipCoderChain$DataProcessor otherInput = other.processors.get(index);
                final boolean otherInputIsCoder = otherInput instanceof SevenZipCoderChain$Coder;

                if ((inputIsCoder != otherInputIsCoder)
                        || (inputIsCoder && !((SevenZipCoderChain$Coder) input).matches((SevenZipCoderChain$Coder) otherInput))) {
                    return false;
                }
            }
        }
        return true;
    }

}
