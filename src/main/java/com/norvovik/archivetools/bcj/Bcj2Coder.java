/*
 * Splits x86 code into four streams and joins them back. encode2 takes the 32-bit operands after
 * call (0xE8), jump (0xE9) and conditional jump (0x0F 0x80-0x8F) opcodes out of the main byte
 * stream, turning each relative operand into an absolute one, and decode2 reverses this. Channel 0
 * carries the remaining bytes, channel 1 the operands after 0xE8, channel 2 the other operands,
 * and channel 3 one range-coded bit per candidate opcode saying whether it was converted, modeled
 * by the 258 probabilities that probabilityIndex selects. Both directions walk a 32 KB buffer
 * whose mark trails at the first byte not yet copied out, moving each run from mark to position
 * through Utils.copyAndFlush before a reload or conversion. Encoder and decoder must test the same
 * candidate bytes with the same previous-byte context, or the flag stream falls out of step.
 */
package com.norvovik.archivetools.bcj;

import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.BufferedChannelReader;
import com.norvovik.archivetools.Decoder;
import com.norvovik.archivetools.Encoder;
import com.norvovik.archivetools.lzma.RangeCoderUtils;
import com.norvovik.archivetools.lzma.RangeDecoder;
import com.norvovik.archivetools.lzma.RangeEncoder;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public class Bcj2Coder implements Decoder, Encoder
{

    /**
     * Width of the 32-bit operand that follows each candidate opcode; each converted opcode moves
     * exactly this many bytes to or from an address stream.
     */
    private static final int ADDRESS_SIZE = 4;

    /**
     * Picks which of the 258 bit models codes the flag for a candidate opcode, e.g. 0xE8 after
     * 0x55 uses slot 0x55, any 0xE9 uses 256 and a 0x0F 0x8x pair uses 257. Both callers pass only
     * candidate bytes, so the default branch sees only 0x80-0x8F.
     */
    private static int probabilityIndex(int previousByte, int currentByte)
    {
        final int index;

        // 0xE8 is indexed by the previous byte; 0xE9 and the conditional
        // jumps each have one fixed slot after those 256.
        switch (currentByte)
        {
        case 0xE8:
        {
            index = previousByte;
            break;
        }
        case 0xE9:
        {
            index = 256;
            break;
        }
        default:
        {
            index = 257;
            break;
        }
        }
        return index;
    }

    @Override
    public void setProperties(byte[] properties, long uncompressedSize)
    {

    }

    @Override
    public void setProperties2(byte[] properties, long uncompressedSize)
    {

    }

    @Override
    public void decode2(List inputStreams,
            List inputSizes, WritableByteChannel outputStream,
            long outputSize, DataTransferCallback callback) throws IOException
    {

        // Channel order is fixed: 0 main bytes, 1 operands for 0xE8, 2 operands for other
        // converted opcodes, 3 range-coded flags.
        if (inputStreams.size() != 4)
        {

            throw new IllegalArgumentException(
                    "Number of input channels must be 4, was "
                            + inputStreams.size());
        }

        // Each size is unboxed, so a null element throws; a negative one is rejected before any
        // byte is read.
        for (Long inputSize : (List<Long>) inputSizes)
        {

            if (inputSize < 0)
            {

                throw new IllegalArgumentException(
                        "All input sizes must be nonnegative");
            }
        }

        // A negative outputSize means the length is unknown, and decoding then stops when channel
        // 0 runs out instead of throwing.
        final boolean shouldReadOutputSize = (outputSize >= 0);

        final ReadableByteChannel inputStream0 = (ReadableByteChannel) inputStreams.get(0);
        long inputSize0 = (Long) inputSizes.get(0);
        final ReadableByteChannel inputStream1 = (ReadableByteChannel) inputStreams.get(1);
        final ReadableByteChannel inputStream2 = (ReadableByteChannel) inputStreams.get(2);
        final ReadableByteChannel inputStream3 = (ReadableByteChannel) inputStreams.get(3);

        final RangeDecoder rangeDecoder = new RangeDecoder(inputStream3,
                (Long) inputSizes.get(3));

        // One model per value probabilityIndex can return, 0 to 257; initBitModels has to run
        // before the first decodeBit.
        final short[] probabilities = new short[258];

        RangeCoderUtils.initBitModels(probabilities);

        final ByteBuffer inputBuffer = ByteBuffer.allocate(32768);
        // Position at capacity with the mark there makes the buffer look fully consumed, so
        // nothing is copied before the first load.
        inputBuffer.position(inputBuffer.capacity()).mark();
        final byte[] inputBufferArray = inputBuffer.array();

        final BufferedChannelReader stream1Reader = new BufferedChannelReader(
                inputStream1, 32768, (Long) inputSizes.get(1));
        final BufferedChannelReader stream2Reader = new BufferedChannelReader(
                inputStream2, 32768, (Long) inputSizes.get(2));

        final ByteBuffer outputBuffer = ByteBuffer.allocate(32768).order(
                ByteOrder.LITTLE_ENDIAN);

        long outputProcessed = 0;
        long nextCheckAt = 0;

        // Starting with loadInput0 set forces a read from channel 0 before the first byte is
        // examined.
        int pos = inputBuffer.capacity();
        int limit = 0;
        boolean loadInput0 = true;

        // The first byte is judged with context 0x00, the same initial value the encoder uses.
        int previousByte = 0x00;

        // With a known size the loop ends after exactly outputSize bytes, counting the four
        // operand bytes each conversion adds.
        while ((!shouldReadOutputSize) || (outputProcessed < outputSize))
        {

            // Interruption is polled once per 32768 output bytes; on interrupt the method returns
            // without flushing outputBuffer or the pending run.
            if (nextCheckAt <= outputProcessed)
            {

                if (Thread.currentThread().isInterrupted())
                {

                    return;
                }

                nextCheckAt = outputProcessed + 32768;
            }

            if (loadInput0)
            {

                if (inputSize0 <= 0)
                {

                    if (shouldReadOutputSize)
                    {

                        throw new EOFException(
                                "No more bytes in main channel");
                    }
                    else
                    {

                        break;
                    }
                }

                // Read bytes from main channel to buffer.

                inputBuffer.clear().mark();

                // The read is capped at the bytes left in channel 0 so it never consumes data past
                // that channel's declared size.
                if (inputBuffer.remaining() > inputSize0)
                {

                    if (inputSize0 <= 0)
                    {

                        break;
                    }

                    inputBuffer.limit((int) inputSize0);
                }

                // A short read is accepted: flip sets limit to what arrived, and the next load
                // happens when pos reaches it.
                final int bytesRead = inputStream0.read(inputBuffer);

                if (bytesRead == -1)
                {

                    // Because we checked to see whether inputSize0 < 1 above,
                    // a -1 result means the stream ended prematurely.
                    throw new EOFException(
                            "Main channel is supposed to have more bytes, but it ended");
                }

                inputSize0 -= bytesRead;

                // The mark goes to the start, so the next run to copy begins at the first byte
                // loaded.
                inputBuffer.flip().mark();
                pos = inputBuffer.position();
                limit = inputBuffer.limit();
            }

            final int b = inputBufferArray[pos] & 0xFF;

            pos++;

            // The flag is set as soon as the last loaded byte is taken, so the reload waits for
            // the next pass, after this byte's run has been copied out.
            if (pos >= limit)
            {

                loadInput0 = true;
            }
            else
            {

                loadInput0 = false;
            }

            outputProcessed++;

            if (callback != null)
            {

                callback.onBytesTransferred(1);
            }

            // Short-circuiting means the range decoder is consulted only for candidate bytes; the
            // encoder codes exactly one bit for the same set, so any change to this test must be
            // mirrored there.
            if ((((b & 0xFE) == 0xE8) || ((previousByte == 0x0F) && ((b & 0xF0) == 0x80)))
                    && (rangeDecoder.decodeBit(probabilities,
                            probabilityIndex(previousByte, b)) == 1))
            {

                // Convert BCJ.

                inputBuffer.position(pos);
                // The current limit is saved so it can be restored after the run from the mark
                // through the opcode is isolated for copying.
                final int pos2 = inputBuffer.limit();
                inputBuffer.limit(inputBuffer.position()).reset();

                // If the run plus four operand bytes do not fit, outputBuffer is written out and
                // the run goes straight to the channel, so the put below adds only what that write
                // left.
                if (outputBuffer.remaining() < inputBuffer.remaining()
                        + ADDRESS_SIZE)
                {

                    outputBuffer.flip();
                    outputStream.write(outputBuffer);
                    outputBuffer.clear();
                    outputStream.write(inputBuffer);
                }

                outputBuffer.put(inputBuffer);
                // The mark moves past the opcode so the next run starts at the following main
                // byte; the operand itself never came from channel 0.
                inputBuffer.mark().limit(pos2);

                // 0xE8 operands come from channel 1 and all others from channel 2, the same split
                // the encoder writes.
                final int address = (b == 0xE8 ? stream1Reader.readInt()
                        : stream2Reader.readInt());

                // outputProcessed already counts the opcode, so adding four gives the offset just
                // past the operand; e.g. an opcode at offset 100 with stored value 1105 yields
                // 1105 - 105 = 1000.
                final int absoluteAddress = address
                        - ((int) outputProcessed + ADDRESS_SIZE);

                // Little-endian order makes the top byte of the result the last byte written.
                outputBuffer.putInt(absoluteAddress);

                // previousByte becomes that last written byte, the same context the encoder takes
                // from the top byte of the original operand.
                previousByte = (absoluteAddress >>> 24) & 0xFF;

                outputProcessed += ADDRESS_SIZE;

                if (callback != null)
                {

                    callback.onBytesTransferred(ADDRESS_SIZE);
                }

                // A reload needed right after a conversion copies nothing, because the mark
                // already sits at pos.
                continue;
            }
            else
            {

                // When the buffer is used up, the pending run through this byte is copied out
                // before the next pass reloads.
                if (loadInput0)
                {

                    inputBuffer.position(pos);
                    Utils.copyAndFlush(inputBuffer, outputBuffer, outputStream);
                }

                previousByte = b;
            }
        }

        // Flush the buffer. Any leftover bytes in the buffer must have been
        // copied into it, so the buffer must be flushed before the leftover
        // bytes can be written to the output channel.
        outputBuffer.flip();
        outputStream.write(outputBuffer);

        // The bytes from the mark to pos were never copied into outputBuffer, so they are cut out
        // and written directly after it.
        inputBuffer.position(pos);
        inputBuffer.limit(inputBuffer.position()).reset();
        outputStream.write(inputBuffer);
    }

    @Override
    public void encode2(ReadableByteChannel inputStream, long size,
            List outputStreams,
            DataTransferCallback callback) throws EOFException
    {

        // IOExceptions from the channels or the range encoder are rethrown unchecked through
        // sneakyThrow, since the method declares only EOFException.
        try
        {

            if (size < 0)
            {

                throw new IllegalArgumentException(
                        "Input size must be nonnegative, was " + size);
            }

            // Output channels follow the order decode2 reads: main bytes, 0xE8 operands, other
            // operands, range-coded flags.
            final WritableByteChannel outputStream0 = (WritableByteChannel) outputStreams.get(0);
            final WritableByteChannel outputStream1 = (WritableByteChannel) outputStreams.get(1);
            final WritableByteChannel outputStream2 = (WritableByteChannel) outputStreams.get(2);
            final WritableByteChannel outputStream3 = (WritableByteChannel) outputStreams.get(3);

            final RangeEncoder rangeEncoder = new RangeEncoder(outputStream3);

            final short[] probabilities = new short[258];

            RangeCoderUtils.initBitModels(probabilities);

            final ByteBuffer inputBuffer = ByteBuffer.allocate(32768).order(
                    ByteOrder.LITTLE_ENDIAN);

            // Flipping the new buffer sets its limit to zero, so the first load finds no tail to
            // carry over.
            inputBuffer.flip().mark();
            final byte[] inputBufferArray = inputBuffer.array();

            final ByteBuffer outputBuffer = ByteBuffer.allocate(32768);

            // The address streams are written big-endian, unlike the little-endian operands read
            // from the input.
            final ByteBuffer outputBuffer1 = ByteBuffer.allocate(32768).order(
                    ByteOrder.BIG_ENDIAN);
            final ByteBuffer outputBuffer2 = ByteBuffer.allocate(32768).order(
                    ByteOrder.BIG_ENDIAN);

            long processed = 0;
            long nextCheckAt = 0;
            // bytesLeft counts bytes not yet read from the channel, while processed counts bytes
            // consumed from the buffer.
            long bytesLeft = size;

            // Highest position after an opcode at which its address may
            // still be converted.
            int limit = inputBuffer.capacity();
            // end is the number of valid bytes after the latest load; pos indexes the next byte to
            // examine in inputBufferArray.
            int end = 0;
            int pos = 0;
            boolean loadInput = true;

            int previousByte = 0x00;

            while (processed < size)
            {

                if (nextCheckAt <= processed)
                {

                    if (Thread.currentThread().isInterrupted())
                    {

                        return;
                    }

                    nextCheckAt = processed + 32768;
                }

                if (loadInput)
                {

                    // Read bytes from channel to buffer.
                    inputBuffer.position(pos);
                    // Bytes from pos to the old limit were not consumed, typically an opcode held
                    // back at the buffer end, and are moved to the front before reading more.
                    final int remaining = inputBuffer.remaining();
                    pos = inputBuffer.position();
                    inputBuffer.clear();

                    if (remaining > 0)
                    {

                        final byte[] array = inputBuffer.array();
                        inputBuffer.put(array, pos, remaining);
                    }

                    // The read is capped so it takes no bytes past size.
                    if (inputBuffer.remaining() > bytesLeft)
                    {

                        inputBuffer.limit(inputBuffer.position() + (int) bytesLeft);
                    }

                    final int bytesRead = inputStream.read(inputBuffer);

                    if (bytesRead == -1)
                    {

                        // More bytes are expected, so the stream ended
                        // prematurely.
                        throw new EOFException(
                                "Input channel is supposed to have more bytes, but it ended");
                    }

                    bytesLeft -= bytesRead;

                    // Once fewer than five bytes remain unread, limit caps where an operand may be
                    // converted; e.g. a single read of 10 bytes that ends the input gives 0 + 10 -
                    // 5 = 5.
                    if (bytesLeft < ADDRESS_SIZE + 1)
                    {

                        limit = ((int) bytesLeft) + bytesRead - (ADDRESS_SIZE + 1);
                    }

                    // The mark at the front starts a new run of main-stream bytes to copy.
                    inputBuffer.flip().mark();
                    pos = inputBuffer.position();
                    end = inputBuffer.limit();

                    loadInput = false;
                }

                // Read this byte from the buffer.
                int b = inputBufferArray[pos] & 0xFF;

                pos++;
                processed++;

                // Same candidate test as decode2; each candidate gets one flag bit unless it is
                // deferred below, in which case it is examined again after the reload.
                if ((((b & 0xFE) == 0xE8) || ((previousByte == 0x0F) && ((b & 0xF0) == 0x80))))
                {

                    inputBuffer.position(pos);
                    final int probabilityIndex = probabilityIndex(previousByte, b);

                    if (inputBuffer.remaining() < ADDRESS_SIZE)
                    {

                        // Still inside the limit: the opcode is pushed back, the run before it
                        // copied out, processed undone, and a reload brings the opcode in together
                        // with its operand.
                        if (inputBuffer.position() <= limit)
                        {

                            inputBuffer.position(inputBuffer.position() - 1);
                            pos = inputBuffer.position();
                            Utils.copyAndFlush(inputBuffer, outputBuffer, outputStream0);
                            processed--;
                            loadInput = true;
                            continue;
                        }
                        else
                        {

                            // Past the limit the operand cannot be completed, so a 0 flag is coded
                            // and the opcode stays in channel 0.
                            rangeEncoder.encodeBit(probabilities, probabilityIndex, 0);
                        }
                    }
                    else
                    {

                        // The little-endian order set on inputBuffer reads the operand in x86 byte
                        // order.
                        final int address = inputBuffer
                                .getInt(inputBuffer.position());
                        final int addressHighByte = address >>> 24;
                        // processed counts the opcode, so adding four gives the offset just past
                        // the operand; e.g. an opcode at offset 100 with relative value 1000 gives
                        // 1105, the value decode2 turns back into 1000.
                        final int absoluteAddress = address
                                + ((int) (processed + ADDRESS_SIZE));

                        // Converts only when the result is below size and the opcode lies within
                        // limit; anything else is coded as a 0 flag and left in channel 0.
                        if ((absoluteAddress < size)
                                && (inputBuffer.position() <= limit))
                        {

                            rangeEncoder.encodeBit(probabilities, probabilityIndex, 1);
                            // The run through the opcode goes to channel 0's buffer, then position
                            // and mark jump past the operand so its four bytes never reach channel
                            // 0.
                            Utils.copyAndFlush(inputBuffer, outputBuffer, outputStream0);
                            inputBuffer.position(inputBuffer.position()
                                    + ADDRESS_SIZE).mark();

                            pos = inputBuffer.position();

                            final ByteBuffer addressBuffer;
                            final WritableByteChannel addressStream;

                            if (b == 0xE8)
                            {

                                addressBuffer = outputBuffer1;
                                addressStream = outputStream1;
                            }
                            else
                            {

                                addressBuffer = outputBuffer2;
                                addressStream = outputStream2;
                            }

                            // The address buffer is flushed when it lacks room for one more
                            // operand.
                            if (addressBuffer.remaining() < ADDRESS_SIZE)
                            {

                                addressBuffer.flip();
                                addressStream.write(addressBuffer);
                                addressBuffer.clear();
                            }

                            addressBuffer.putInt(absoluteAddress);
                            // The operand bytes are counted here, so they are not counted again as
                            // main bytes.
                            processed += ADDRESS_SIZE;

                            if (callback != null)
                            {

                                callback.onBytesTransferred(ADDRESS_SIZE);
                            }

                            // The last input byte is now the top byte of the
                            // original address.
                            b = addressHighByte;
                        }
                        else
                        {

                            rangeEncoder.encodeBit(probabilities, probabilityIndex, 0);
                        }
                    }
                }

                // previousByte is now the opcode, a plain byte, or after a conversion the last of
                // the four original operand bytes.
                previousByte = b;

                if (callback != null)
                {

                    callback.onBytesTransferred(1);
                }

                // Buffer consumed: the pending run is copied out and the next pass reloads.
                if (pos >= end)
                {

                    inputBuffer.position(pos);
                    Utils.copyAndFlush(inputBuffer, outputBuffer, outputStream0);
                    loadInput = true;
                }
            }

            // Flush the main buffer. Any leftover bytes in the buffer must have
            // been copied into it, so the buffer must be flushed before the
            // leftover bytes can be written to the output channel.
            outputBuffer.flip();
            outputStream0.write(outputBuffer);

            // After the final flush, reset moves back to the mark so the write sends the uncopied
            // bytes from the mark to the limit.
            inputBuffer.reset();
            outputStream0.write(inputBuffer);
            outputBuffer1.flip();
            outputStream1.write(outputBuffer1);
            outputBuffer2.flip();
            outputStream2.write(outputBuffer2);

            // The flag stream is finished last, after all data for channels 0 to 2 has been
            // written.
            rangeEncoder.finish();
        }
        catch (IOException e)
        {

            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception that the interface method does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {

        // The unchecked cast lets a checked exception leave a method that does not declare it; the
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
