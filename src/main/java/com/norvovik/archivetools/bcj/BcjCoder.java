/*
 * Applies the one-stream x86 filter to 0xE8 and 0xE9 opcodes; both directions go through
 * convertStream, which rewrites each following 32-bit operand between relative and absolute form
 * in place by adding or subtracting the offset just past the operand. An operand is converted only
 * when its top byte is 0x00 or 0xFF, and endMask records which of the last three bytes were
 * opcodes left unconverted, so those can block or alter a later conversion identically in both
 * directions. Input flows through a buffer whose mark trails the read position; runs between them
 * are moved to an output buffer, and a short tail is carried over on each reload.
 */
package com.norvovik.archivetools.bcj;

import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.Decoder;
import com.norvovik.archivetools.Encoder;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public class BcjCoder implements Decoder, Encoder
{

    /**
     * Maps a 3-bit endMask to the position of its highest set bit plus one: 1 gives 1, 2 or 3 give
     * 2, and 4 to 7 give 3.
     */
    private static final int[] maskToBitNumber = {0, 1, 2, 2, 3, 3, 3, 3};

    @Override
    public void decode2(List inputStreams,
                       List inputSizes,
                       WritableByteChannel outputStream,
                       long outputSize,
                       DataTransferCallback callback) throws EOFException
    {

        // Decoding ignores outputSize and passes no callback, so no progress is reported; the
        // input size bounds the work.
        convertStream((ReadableByteChannel) inputStreams.get(0),
                (Long) inputSizes.get(0),
                outputStream,
                false,
                null);
    }

    @Override
    public void setProperties(byte[] properties, long uncompressedSize)
    {

        // No properties for BCJ.
    }

    @Override
    public void setProperties2(byte[] properties, long uncompressedSize)
    {

        // No properties for BCJ.
    }

    @Override
    public void encode2(ReadableByteChannel inputStream,
                        long size,
                        List outputStreams,
                        DataTransferCallback callback) throws EOFException
    {

        // Only encoding reports progress, through the caller's callback.
        convertStream(inputStream,
                size,
                (WritableByteChannel) outputStreams.get(0),
                true,
                callback);
    }

    private static void convertStream(ReadableByteChannel inputStream,
                                      long inputSize,
                                      WritableByteChannel outputStream,
                                      boolean encode,
                                      DataTransferCallback callback) throws EOFException
    {

        try
        {

            // The buffer never exceeds the input, so a 10-byte input gets a 10-byte buffer; with
            // size 0 the loop body never runs.
            final int bufferSize = (int) Math.min(32768, inputSize);

            // Flipping an empty buffer gives limit 0, so the first load has no tail to carry over.
            final ByteBuffer inputBuffer = (ByteBuffer) ByteBuffer.allocate(bufferSize)
                                                                  .order(ByteOrder.LITTLE_ENDIAN)
                                                                  .flip()
                                                                  .mark();
            final ByteBuffer outputBuffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);

            // endMask holds one bit per recent byte, bit 0 the newest, set where an opcode was
            // left unconverted; only three bits are kept.
            int endMask = 0;
            long processed = 0;
            long nextCheckAt = 0;
            long bytesLeft = inputSize;

            // Highest position after an opcode at which its address may
            // still be converted.
            int limit = inputBuffer.capacity();
            boolean loadInput = true;

            while (processed < inputSize)
            {

                // Interruption is polled once per 32768 processed bytes and returns without
                // flushing pending output.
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
                    final int remaining = inputBuffer.remaining();
                    final int pos = inputBuffer.position();
                    inputBuffer.clear();

                    // Unconsumed bytes, such as an opcode held back at the buffer end, are moved
                    // to the front before the next read.
                    if (remaining > 0)
                    {

                        final byte[] array = inputBuffer.array();
                        inputBuffer.put(array, pos, remaining);
                    }

                    // The read is capped so it takes no bytes past inputSize.
                    if (inputBuffer.remaining() > bytesLeft)
                    {

                        inputBuffer.limit(inputBuffer.position() + (int) bytesLeft);
                    }

                    final int bytesRead = inputStream.read(inputBuffer);

                    if (bytesRead == -1)
                    {

                        // More bytes are expected, so the stream ended
                        // prematurely.
                        throw new EOFException("Input channel is supposed to have more bytes, but it ended");
                    }

                    bytesLeft -= bytesRead;

                    if (bytesLeft < 5)
                    {

                        // Once fewer than 5 bytes remain unread, limit caps where an opcode may
                        // still be converted. E.g. 10 bytes in one read gives 0 + 0 + 10 - 4 = 6.
                        limit = ((int) bytesLeft) + remaining + bytesRead - 4;
                    }

                    inputBuffer.flip().mark();

                    loadInput = false;
                }

                // Read this byte from the buffer.
                final int b = inputBuffer.get() & 0xFF;

                processed++;

                // Past limit an opcode is treated as a plain byte, shifting endMask with no bit
                // set.
                if ((inputBuffer.position() <= limit) && ((b == 0xE8) || (b == 0xE9)))
                {

                    // Fewer than four bytes follow the opcode: it is stepped back over, the run
                    // before it copied out, processed undone, and a reload brings it back together
                    // with its operand.
                    if (inputBuffer.remaining() < 4)
                    {

                        inputBuffer.position(inputBuffer.position() - 1);
                        Utils.copyAndFlush(inputBuffer, outputBuffer, outputStream);
                        processed--;
                        loadInput = true;
                        continue;
                    }

                    boolean canConvert = true;
                    // With one unconverted opcode among the last three bytes, conversion is
                    // refused when the input byte at position - bitNumber + 3 is 0x00 or 0xFF;
                    // with two or more it is refused outright.
                    if (endMask != 0)
                    {

                        if (Integer.bitCount(endMask) > 1)
                        {

                            canConvert = false;
                        }
                        else
                        {

                            final int bitNumber = maskToBitNumber[endMask];
                            final int address4 = inputBuffer.get(inputBuffer.position() - bitNumber + 4 - 1) & 0xFF;

                            canConvert = !isSignExtensionByte(address4);
                        }
                    }

                    int address = inputBuffer.getInt(inputBuffer.position());

                    // Conversion also requires the operand's top byte to be 0x00 or 0xFF.
                    if (canConvert & isSignExtensionByte(address >>> 24))
                    {

                        // processed now points past the operand, and that end position is the
                        // offset applied; e.g. encoding an opcode at offset 100 with operand 16
                        // gives 16 + 105 = 121.
                        processed += 4;

                        if (callback != null)
                        {

                            callback.onBytesTransferred(4);
                        }

                        int absoluteAddress;

                        // While an earlier opcode is recorded, the result is recomputed from a
                        // value with its low 32 - 8 * bitNumber bits inverted as long as the byte
                        // at bit 24 - 8 * bitNumber is 0x00 or 0xFF; with endMask 0 it runs once.
                        while (true)
                        {

                            if (encode)
                            {

                                absoluteAddress = address + ((int) processed);
                            }
                            else
                            {

                                absoluteAddress = address - ((int) processed);
                            }

                            if (endMask == 0)
                            {

                                break;
                            }

                            final int bitNumber = maskToBitNumber[endMask];
                            final int address4 = (absoluteAddress >>> (24 - bitNumber * 8)) & 0xFF;

                            if (!isSignExtensionByte(address4))
                            {

                                break;
                            }

                            address = absoluteAddress ^ ((1 << (32 - bitNumber * 8)) - 1);
                        }

                        // Forces the top byte to 0xFF when bit 24 is set and to 0x00 otherwise,
                        // e.g. 0x01234567 becomes 0xFF234567 and 0x00ABCDEF stays unchanged.
                        absoluteAddress = (~(((absoluteAddress >>> 24) & 1) - 1) << 24) | (absoluteAddress & 0xFFFFFF);
                        endMask = 0x00;

                        int limit2 = inputBuffer.limit();

                        // The run from the mark through the opcode is isolated so it is copied
                        // ahead of the new operand.
                        inputBuffer.limit(inputBuffer.position()).reset();

                        if (outputBuffer.remaining() < inputBuffer.remaining() + 4)
                        {

                            outputBuffer.flip();
                            outputStream.write(outputBuffer);
                            outputBuffer.clear();
                        }

                        outputBuffer.put(inputBuffer).putInt(absoluteAddress);

                        // The old limit is restored and position and mark skip the four original
                        // operand bytes, which the put above replaced.
                        inputBuffer.limit(limit2).position(inputBuffer.position() + 4).mark();
                    }
                    else
                    {

                        // An unconverted opcode enters endMask as bit 0; e.g. it reads 1, then 2
                        // and 4 over the next two plain bytes, and drops out on the third.
                        endMask = (endMask << 1) & 0x07;
                        endMask |= 0x01;
                    }
                }
                else
                {

                    endMask = (endMask << 1) & 0x07;
                }

                if (callback != null)
                {

                    callback.onBytesTransferred(1);
                }

                // Buffer consumed: the pending run is copied out and a reload requested.
                if (!inputBuffer.hasRemaining())
                {

                    Utils.copyAndFlush(inputBuffer, outputBuffer, outputStream);
                    loadInput = true;
                }
            }

            // Flush the buffer. Any leftover bytes in the buffer must have been
            // copied into it, so the buffer must be flushed before the leftover
            // bytes can be written to the output channel.
            outputBuffer.flip();
            outputStream.write(outputBuffer);

            // The bytes from the mark to the position have not been copied yet and are written
            // directly after the flushed buffer.
            inputBuffer.limit(inputBuffer.position()).reset();
            outputStream.write(inputBuffer);
        }
        catch (IOException e)
        {

            throw sneakyThrow(e);
        }
    }

    /**
     * True only for 0x00 and 0xFF, the top-byte values of an operand that the filter converts.
     */
    private static boolean isSignExtensionByte(int b)
    {

        return ((b == 0x00) || (b == 0xFF));
    }

    // Rethrows a checked exception that the interface methods do not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {

        throw (T) thrown;
    }

}
