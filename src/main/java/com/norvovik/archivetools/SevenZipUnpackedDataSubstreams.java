/*
 * Reads and writes the per-folder list of substreams in an archive header: how many substreams
 * each unpacked data entry holds, each one's size, and each one's checksum. read makes one Builder
 * per entry, each preset to a single substream covering the whole entry, then handles the count,
 * size and CRC sections by id until END and builds an immutable instance per entry, in input
 * order. The CRC section is one flat list shared by all entries and split by each builder's
 * getNumChecksums, so write must skip exactly the same entries for the reader to split it the same
 * way. The count section must come before sizes and checksums.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Information about all unpacked streams ("files") in the
 * particular encoding (folder). May or may not include the number of streams.
 * 
 */
class SevenZipUnpackedDataSubstreams {
    private final SevenZipUnpackedData unpackedData;
    private final int numStreams;
    /**
     * Holds Long values, one per substream; checksums holds Integer values and always has the same
     * length, numStreams.
     */
    private final List streamSizes;
    private final List checksums;

    /**
     * Rejects lists of unequal length, then keeps unmodifiable copies so later changes to the
     * caller's lists or a Builder's lists don't leak in.
     */
    SevenZipUnpackedDataSubstreams(SevenZipUnpackedData unpackedData, List streamSizes,
            List checksums) {
        if (streamSizes.size() != checksums.size())
            throw new IllegalArgumentException("Number of checksums is not equal the number of stream sizes (" + checksums.size()
                    + " != " + streamSizes.size() + ")");

        this.unpackedData = unpackedData;
        this.numStreams = streamSizes.size();
        this.streamSizes = ArchiveFile.unmodifiableCopy(streamSizes);
        this.checksums = ArchiveFile.unmodifiableCopy(checksums);
    }

    /**
     * Gives exactly one substream whose size is the entry's final unpack size and whose checksum
     * is the entry's CRC.
     */
    public static SevenZipUnpackedDataSubstreams create(SevenZipUnpackedData unpackedData) {
        return new Builder(unpackedData, true).build();
    }

    /**
     * Reads the substreams of all the given unpacked data at once.
     * 
     * @param reader
     *            reader positioned at the substreams information
     * @param unpackedData
     *            unpacked data the substreams belong to
     * @return substreams for each of the given unpacked data, in the same order
     * @throws IOException
     *             if reading fails or the structure is invalid
     */
    public static List read(SevenZipDataReader reader, List unpackedData) throws IOException {
        // Each builder starts with one substream, so entries keep that single substream when the
        // stream doesn't change their count.
        List builders = new ArrayList(unpackedData.size());
        for (Iterator i = unpackedData.iterator(); i.hasNext();) {
            SevenZipUnpackedData ud = (SevenZipUnpackedData) i.next();
            builders.add(new Builder(ud, true));
        }

        // Set by both SIZE and CRC32, so a count section arriving after either is rejected,
        // because setNumStreams would wipe what was read.
        boolean sizesRead = false;
        while (true) {
            // Taken before the id is read so errors point at the start of the offending field.
            long position = reader.getPosition();

            SevenZipId id = reader.readId();
            switch (id) {
            // Reads one count per builder, in the same order as unpackedData.
            case UNPACKED_STREAMS_COUNT:
                if (sizesRead)
                    throw new InvalidArchiveStructureDataException(
                            "Number of unpacked streams can't be read if other fields have already been read", position);

                for (Iterator i = builders.iterator(); i.hasNext();) {
                    Builder b = (Builder) i.next();
                    b.setNumStreams(reader.readVarInt());
                }
                break;

            // Each builder reads its own count minus one sizes, back to back.
            case SIZE:
                for (Iterator i = builders.iterator(); i.hasNext();) {
                    Builder b = (Builder) i.next();
                    b.readStreamSizes(reader);
                }
                sizesRead = true;
                break;

            // Example: entries with 1 stream and nonzero CRC, 3 streams, and 1 stream with CRC 0
            // need 0, 3 and 1 checksums, so 4 are read; the second gets crcs[0..3), the third
            // crcs[3..4), the first keeps its entry CRC.
            case CRC32:
                int checksums = 0;
                for (Iterator i = builders.iterator(); i.hasNext();) {
                    Builder b = (Builder) i.next();
                    checksums += b.getNumChecksums();
                }

                List crcs = SevenZipFile.readOptionalNumbers(reader, checksums);
                {
                    int i = 0;
                    for (Iterator j = builders.iterator(); j.hasNext();) {
                        Builder b = (Builder) j.next();
                        int n = b.getNumChecksums();
                        if (n > 0) {
                            b.setChecksums(crcs.subList(i, i + n));
                            i += n;
                        }
                    }
                }

                sizesRead = true;
                break;

            // Only END ends the loop and returns; results match the order of unpackedData.
            case END:
                List result = new ArrayList();
                for (Iterator i = builders.iterator(); i.hasNext();) {
                    Builder b = (Builder) i.next();
                    result.add(b.build());
                }
                return result;

            // Any other id, including a repeated or unknown one, aborts reading.
            default:
                throw new InvalidArchiveStructureDataException("Invalid id " + id + " found", position);
            }
        }
    }

    /**
     * Always writes the count section, even when every entry has one substream, so the reader's
     * defaults are never relied on.
     */
    public static void write(List substreamsList, SevenZipDataWriter writer) throws IOException {
        writer.writeId(SevenZipId.UNPACKED_STREAMS_COUNT);
        for (Iterator i = substreamsList.iterator(); i.hasNext();) {
            SevenZipUnpackedDataSubstreams su = (SevenZipUnpackedDataSubstreams) i.next();
            writer.writeNumber(su.numStreams);
        }

        writer.writeId(SevenZipId.SIZE);
        for (Iterator i = substreamsList.iterator(); i.hasNext();) {
            SevenZipUnpackedDataSubstreams su = (SevenZipUnpackedDataSubstreams) i.next();
            // The last size is left out because the reader derives it from the total; with zero
            // streams nothing is written.
            for (int j = 0; j < su.numStreams - 1; j++)
                writer.writeNumber(su.getStreamSize(j));
        }

        List checksums = new ArrayList();
        for (Iterator i = substreamsList.iterator(); i.hasNext();) {
            SevenZipUnpackedDataSubstreams su = (SevenZipUnpackedDataSubstreams) i.next();
            // Mirrors Builder.getNumChecksums: a single substream whose entry already has a
            // nonzero CRC adds nothing to the shared list.
            if (su.numStreams == 1 && su.unpackedData.getCrc() != 0)
                continue;
            checksums.addAll(su.checksums);
        }
        
        // Counts boxed zero checksums; the section is written only if at least one checksum is
        // nonzero, and an empty list writes no section.
        if (Collections.frequency(checksums, 0) < checksums.size()) {
            writer.writeId(SevenZipId.CRC32);
            SevenZipFile.writeOptionalNumbers(checksums, writer);
        }

        writer.writeId(SevenZipId.END);
    }

    public int getNumStreams() {
        return numStreams;
    }

    public long getStreamSize(int stream) {
        return ((Long) streamSizes.get(stream)).longValue();
    }

    public int getChecksum(int stream) {
        return ((Integer) checksums.get(stream)).intValue();
    }

    static final class Builder {
        /**
         * Starts with no substreams unless the constructor seeds one.
         */
        private int numStreams = 0;
        private final List streamSizes = new ArrayList();
        private final List checksums = new ArrayList();
        private SevenZipUnpackedData unpackedData;

        /**
         * With the flag set, the builder starts as one substream that spans the whole entry.
         */
        Builder(SevenZipUnpackedData unpackedData, boolean setSingleStreamSizeAndChecksum) {
            this.unpackedData = unpackedData;

            if (setSingleStreamSizeAndChecksum) {
                addStream(unpackedData.getFinalUnpackSize(), unpackedData.getCrc());
            }
        }

        Builder(SevenZipUnpackedData unpackedData) {
            this(unpackedData, false);
        }

        /**
         * The CRC is narrowed to its low 32 bits and stored as an Integer.
         */
        void addStream(long size, long crc) {
            numStreams++;
            streamSizes.add(Long.valueOf(size));
            checksums.add(Integer.valueOf((int) crc));
        }

        /**
         * Replaces any preset substream with numStreams zeroed entries, so it must run before
         * sizes or checksums are filled.
         */
        private void setNumStreams(int numStreams) {
            this.numStreams = numStreams;
            this.streamSizes.clear();
            this.checksums.clear();
            for (int i = 0; i < this.numStreams; i++) {
                streamSizes.add(Long.valueOf(0));
                checksums.add(Integer.valueOf(0));
            }

            // A lone substream takes the whole unpack size, which matches what readStreamSizes
            // would derive from reading no sizes.
            if (this.numStreams == 1)
                streamSizes.set(0, Long.valueOf(unpackedData.getFinalUnpackSize()));

            // Special case:
            // If there is only one substream and the unpacked data has a CRC, that CRC is
            // used as the substream checksum.
            if (hasSingleStreamChecksum())
                this.checksums.set(0, unpackedData.getCrc());
        }

        private void readStreamSizes(SevenZipDataReader reader) throws IOException {
            if (unpackedData == null)
                throw new IllegalStateException("Unpacked data wasn't set during creation");

            // With zero substreams the lists are empty, and reading nothing keeps the stream
            // aligned.
            if (numStreams == 0)
                return;

            long position = reader.getPosition();

            // Example: total 100 and 3 streams, reading 30 and 50 leaves 20 for the last; reading
            // 70 and 50 gives -20 and fails.
            long cumSize = 0;
            for (int i = 0; i < numStreams - 1; i++) {
                long size = reader.readVarLong();
                streamSizes.set(i, size);
                cumSize += size;
            }

            long size = unpackedData.getFinalUnpackSize() - cumSize;
            if (size < 0)
                throw new InvalidArchiveStructureDataException("After reading sizes for " + numStreams
                        + " streams, they were longer than the total size, " + unpackedData.getFinalUnpackSize(), position);

            streamSizes.set(numStreams - 1, Long.valueOf(size));
        }

        /**
         * Copies from the given subList into this builder's own list, so the shared CRC list isn't
         * kept.
         */
        private void setChecksums(List checksums) {
            if (checksums.size() != numStreams)
                throw new IllegalArgumentException("Number of checksums is not equal to the number of streams");

            this.checksums.clear();
            this.checksums.addAll(checksums);
        }

        final int getNumChecksums() {
            if (unpackedData == null)
                throw new IllegalStateException("Unpacked data wasn't set during creation");

            // Special case:
            // If there is only one substream and the unpacked data has a CRC, no separate
            // checksum is stored for the substream; otherwise there is one per stream.
            return hasSingleStreamChecksum() ? 0 : numStreams;
        }

        private boolean hasSingleStreamChecksum() {
            return numStreams == 1 && unpackedData.getCrc() != 0;
        }

        /**
         * The constructor copies both lists, so the built object doesn't change if this builder is
         * modified later.
         */
        SevenZipUnpackedDataSubstreams build() {
            return new SevenZipUnpackedDataSubstreams(unpackedData, streamSizes, checksums);
        }
    }
}
