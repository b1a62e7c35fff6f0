/*
 * Drives decoding of one RAR item: picks a decoder by unpack version, pulls decoded units from it
 * and applies each to a RarOutputStream that writes to the caller's channel. For solid data the
 * decoder and window survive between unpack calls, so later items can refer back to earlier data;
 * otherwise both are dropped after every call. Decoding errors and early end of input are rethrown
 * as InvalidRarDataException carrying the decoder's byte count.
 */
package com.norvovik.archivetools.rar;

import com.norvovik.archivetools.ArchiveFile.UnpackingCallback;
import com.norvovik.archivetools.UnsupportedRarFormatException;
import com.norvovik.archivetools.UnsupportedRarFormatException.RarFeature;

import lombok.SneakyThrows;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Unpacker for RAR data with the unpack versions 20, 26, 29 and 36.
 */
public class RarUnpacker {

    private final int version;
    
    private final boolean solid;
    private RarInputStream inputStream; 
    private RarOutputStream outputStream;
    
    /**
     * Only checks the version; streams are built on the first unpack call, and version 15 or any
     * unlisted value raises UnsupportedRarFormatException.
     */
    @SneakyThrows
    public RarUnpacker(int unpackVersion, boolean solid) {
        this.version = unpackVersion;
        this.solid = solid;
        switch (unpackVersion) {
            case 20:
            case 26:
            case 29:
            case 36:
                break;
            case 15:
                throw new UnsupportedRarFormatException(RarFeature.OLD_COMPRESSION);
            default:
                throw new UnsupportedRarFormatException(RarFeature.UNKNOWN_COMPRESSION);
        }
    }
    
    private void initStreams(long unpackSize) {
        // The window is sized from the unpacked size hint
        this.outputStream = new RarOutputStream(unpackSize);

        switch (version) {
            case 20:
            case 26:
                inputStream = new Rar20InputStream();
                break;
            case 29:
            case 36:
                // The newer decoder is also given the output stream.
                inputStream = new Rar29InputStream(outputStream);
                break;
        }
    }
    
    /**
     * Unpacks and writes the specified number of bytes from the stream.
     * 
     * @return the CRC32 computed on the unpacked data, or 0 if the thread was
     *         interrupted
     * @throws InvalidRarDataException  if the data is invalid
     */
    @SneakyThrows
    public long unpack(ReadableByteChannel packedData, long packedSize, WritableByteChannel output,
            long unpackSize, UnpackingCallback callback) throws InvalidRarDataException {        
        try {
            // A solid unpacker builds streams once, passing -1 so the full 4 MiB window is kept
            // for later items.
            if (!solid || inputStream == null) {
                // Only create new stream when starting or not solid
                initStreams(solid ? -1 : unpackSize);
            }
                
            outputStream.begin(output);
            // open is called on every call, even when a solid decoder is reused.
            inputStream.open(packedData, packedSize, unpackSize);

            while (!Thread.currentThread().isInterrupted()) {
                // false means no unit was produced in this step.
                if (!inputStream.unpackBlock()) {
                    continue;
                }
                
                int bytesUnpacked = 0;
                
                switch (inputStream.unpacker.getType()) {
                    case END_OF_DATA_MARKER: {
                        // finish flushes pending filters and remaining bytes before the CRC is
                        // read.
                        outputStream.finish();
                        return outputStream.getCrc();
                    }
                    case LITERAL: {
                        outputStream.write(inputStream.unpacker.getLiteral());
                        bytesUnpacked += 1;
                        break;
                    }
                    case LENGTH_DISTANCE_PAIR: {
                        bytesUnpacked += inputStream.unpacker.getLength();
                        outputStream.copyMatch(inputStream.unpacker.getLength(),
                                inputStream.unpacker.getDistance());
                        break;
                    }
                }
                
                if (callback != null) {
                    // Gets 1 per literal and the match length per pair.
                    callback.onBytesTransferred(bytesUnpacked);
                }
            }
            
            // Reached only on interrupt, and pending output is not flushed.
            return 0;
        } catch (RarException e) {
            throw new InvalidRarDataException("Unable to unpack the item",
                    inputStream == null ? 0 : inputStream.bytesUnpacked, e);
        } catch (EOFException e) {
            throw new InvalidRarDataException("Unexpected end of stream",
                    inputStream == null ? 0 : inputStream.bytesUnpacked, e);
        } finally {
            // Non-solid state is dropped even after an exception, so the next call starts fresh.
            if (!solid) {
                inputStream = null;
                outputStream = null;
            }
        }
    }    
}
