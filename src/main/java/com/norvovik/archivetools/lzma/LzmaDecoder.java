/*
 * Decodes a raw LZMA stream in Java, one step at a time. Each step reads an isMatch bit, then
 * either decodes a literal byte or copies a match or repeat from the output window. Every step
 * updates the state, the four recent distances rep0..rep3 and the adaptive bit models. Parameters
 * must be set through setProperties2 or setLcLpPb before decoding. decode resets the window and
 * all models, so each call starts a new stream, and output is flushed every 8192 positions and at
 * the end.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.Decoder;
import com.norvovik.archivetools.InvalidArchiveException;
import com.norvovik.archivetools.UnsupportedSevenZipCoderFormatException;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public class LzmaDecoder implements Decoder {

	private OutWindow outWindow;
	private RangeDecoder rangeDecoder;
	private LengthDecoder matchLengthDecoder;
	private LengthDecoder repLengthDecoder;
	private LiteralDecodersManager literalDecodersManager;
	private int posMask;
	private int rep0;
	private int rep1;
	private int rep2;
	private int rep3;
	/**
	 * isMatch and isRep0Long are indexed by state << 4 plus posState, so 192 covers 12 states
	 * times 16 position states (pb up to 4). The size-12 arrays are indexed by state alone.
	 */
	private short[] isMatch = new short[192];
	private short[] isRep = new short[12];
	private short[] isRepG0 = new short[12];
	private short[] isRepG1 = new short[12];
	private short[] isRepG2 = new short[12];
	private short[] isRep0Long = new short[192];
	private BitTreeDecoder[] posSlotDecoders = new BitTreeDecoder[4];
	private short[] posDecoders = new short[114];
	private BitTreeDecoder alignDecoder = new BitTreeDecoder(4);
	/**
	 * The declared size, which bounds every distance; the window itself is at least 4096 bytes.
	 */
	private int dictionarySize = -1;
	private int state = 0;
	/**
	 * Bytes produced since the last reset. It drives posState, the literal context and the
	 * distance check.
	 */
	private long nowPos = 0;
	private long nextProgressCheck = 8192L;
	private byte prevByte = 0;

	public LzmaDecoder() {
		for (int i = 0; i < 4; i++) {
			this.posSlotDecoders[i] = new BitTreeDecoder(6);
		}
	}

	/**
	 * setDictionarySize must run first because it creates the window that setOutputChannel uses.
	 * The bit trees must exist before that, because setOutputChannel calls reset, which resets
	 * them.
	 */
	LzmaDecoder(
			final WritableByteChannel out,
			final int dictionarySize) {

		for (int i = 0; i < 4; i++) {
			this.posSlotDecoders[i] = new BitTreeDecoder(6);
		}
		setDictionarySize(dictionarySize);
		setOutputChannel(out);
	}

	@Override
	public void setProperties2(final byte[] properties, final long unpackSize)
			throws InvalidArchiveException,
			UnsupportedSevenZipCoderFormatException {

		final LzmaParameters parameters =
				new LzmaParameters(properties, unpackSize);

		// Out-of-range lc, lp or pb values raised by setLcLpPb are reported as an invalid archive.
		try {
			setLcLpPb(parameters.lc, parameters.lp, parameters.pb);
			setDictionarySize(parameters.dictSize);
		} catch (final IllegalArgumentException e) {
			throw new InvalidArchiveException("Invalid parameters for LZMA decoder", e);
		}

	}

	private void setDictionarySize(final int dictionarySize) {
		this.dictionarySize = dictionarySize;

		// Use a window of at least 4096 bytes.
		final int dictSize = Math.max(dictionarySize, 1 << 12);

		// An existing window is kept only if it is already larger than the size needed.
		if ((this.outWindow == null) || (this.outWindow.getSize() <= dictSize)) {
			this.outWindow = new OutWindow(dictSize);
		}
	}

	void setLcLpPb(final int lc, final int lp, final int pb) {
		if (lc > 8) {
			throw new IllegalArgumentException("Previous byte bits parameter is too large (" + lc + " >= 8)");
		}
		if (lp > 4) {
			throw new IllegalArgumentException("Window position bits as literal context parameter is too large (" + lp + " >= 4)");
		}
		if (pb > 4) {
			throw new IllegalArgumentException("Window position bits as non-literal context parameter is too large (" + pb + " >= 4)");
		}

		// Rebuilding these decoders discards their models. For example, pb=2 gives 4 position
		// states and posMask 3.
		this.literalDecodersManager = new LiteralDecodersManager(this, lp, lc);

		final int numPosStates = 1 << pb;
		this.matchLengthDecoder = new LengthDecoder(this, numPosStates);
		this.repLengthDecoder = new LengthDecoder(this, numPosStates);

		this.posMask = numPosStates - 1;
	}

	private void setOutputChannel(
			final WritableByteChannel out) {

		this.outWindow.setChannel(out);
		reset();
	}

	void reset() {
		this.outWindow.reset();
		resetState();
	}

	void resetState() {

		RangeCoderUtils.initBitModels(this.isMatch);
		RangeCoderUtils.initBitModels(this.isRep0Long);
		RangeCoderUtils.initBitModels(this.isRep);
		RangeCoderUtils.initBitModels(this.isRepG0);
		RangeCoderUtils.initBitModels(this.isRepG1);
		RangeCoderUtils.initBitModels(this.isRepG2);
		RangeCoderUtils.initBitModels(this.posDecoders);

		if (this.literalDecodersManager != null) {
			this.literalDecodersManager.reset();
		}

		for (int i = 0; i < 4; i++) {
			this.posSlotDecoders[i].reset();
		}

		if (this.matchLengthDecoder != null) {
			this.matchLengthDecoder.reset();
		}
		if (this.repLengthDecoder != null) {
			this.repLengthDecoder.reset();
		}

		this.alignDecoder.reset();

		this.state = 0;

		this.rep0 = 0;
		this.rep1 = 0;
		this.rep2 = 0;
		this.rep3 = 0;

		this.nowPos = 0;
		this.nextProgressCheck = 8192L;
		this.prevByte = 0;
	}

	@Override
	public void decode2(
			final List inChannels,
			final List packedSizes,
			final WritableByteChannel out,
			final long unpackSize,
			final DataTransferCallback dataTransferCallback)
			throws IOException {

		decode(
				(ReadableByteChannel) inChannels.get(0),
				out,
				(Long) packedSizes.get(0),
				unpackSize,
				dataTransferCallback);
	}

	public void decode(
			final ReadableByteChannel input,
			final WritableByteChannel output,
			final long inputSize,
			final long outputSize,
			final DataTransferCallback dataTransferCallback)
			throws IOException {

		// Setting the channel resets the window and all models, so decoding begins at position 0.
		setOutputChannel(output);

		decodeLoop(input, inputSize, outputSize, dataTransferCallback);
	}

	void decodeLoop(
			final ReadableByteChannel input,
			final long inputSize,
			final long outputSize,
			final DataTransferCallback dataTransferCallback)
			throws IOException {

		if (this.literalDecodersManager == null ||
				this.matchLengthDecoder == null ||
				this.repLengthDecoder == null) {
			throw new ParametersNotSetException();
		}

		if (!this.outWindow.hasChannel()) {
			throw new IllegalStateException("The output channel hasn't yet been set");
		}

		this.rangeDecoder = new RangeDecoder(input, inputSize);

		// The limit is counted from nowPos on entry, so a caller continuing after copyFromChannel
		// still gets exactly outputSize more bytes.
		final long initialPosition = this.nowPos;
		final long finalPosition = initialPosition + outputSize;

		// Decodes until the requested output size is reached (or without limit
		// if it is negative), an end marker is found, an error is thrown or
		// the thread is interrupted.
		while (outputSize < 0 || this.nowPos < finalPosition) {

			// An interrupt ends decoding at once, without the final flush.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			final int posState = ((int) this.nowPos) & this.posMask;

			if (this.rangeDecoder.decodeBit(this.isMatch,
					(this.state << 4)
							+ posState) == 0) {

				final LiteralDecoder decoder =
						this.literalDecodersManager.getDecoder(this.nowPos, this.prevByte);

				// A literal after a literal-type state decodes plainly; otherwise the byte at
				// distance rep0 guides the decoding.
				if (ConstantsAndUtils.isCharState(this.state)) {
					this.prevByte =
							decoder.decodeNormal(this.rangeDecoder);
				} else {
					final byte matchByte = this.outWindow.getByte(this.rep0);
					this.prevByte =
							decoder.decodeMatched(this.rangeDecoder, matchByte);
				}

				this.outWindow.putByte(this.prevByte);
				this.state = ConstantsAndUtils.updateStateChar(this.state);
				this.nowPos += 1;

				if (dataTransferCallback != null) {
					dataTransferCallback.onBytesTransferred(1);
				}
			} else { // the next code/value is for repetitions
				int length = 0;
				// isRep 1 reuses a stored distance; 0 starts a new match with a freshly decoded
				// distance.
				if (this.rangeDecoder.decodeBit(this.isRep, this.state) == 1) {
					boolean readLength = false;
					if (this.rangeDecoder.decodeBit(this.isRepG0, this.state) == 0) {
						if (this.rangeDecoder.decodeBit(this.isRep0Long,
								(this.state << 4)
										+ posState) == 0) {
							// the next control code is a SHORT_REP
							this.state = ConstantsAndUtils.updateStateShortRep(this.state);
							length = 1;
							readLength = true;
						}
					} else { // use one of the older distances rep1, rep2 or rep3
						// The chosen distance moves to rep0 and the entries before it shift down
						// one place. For example, picking rep2 leaves rep0 = old rep2, rep1 = old
						// rep0, rep2 = old rep1, and rep3 unchanged.
						final int distance;
						if (this.rangeDecoder.decodeBit(this.isRepG1, this.state) == 0) {
							distance = this.rep1;
						} else {
							if (this.rangeDecoder.decodeBit(this.isRepG2, this.state) == 0) {
								distance = this.rep2;
							} else {
								distance = this.rep3;
								this.rep3 = this.rep2;
							}
							this.rep2 = this.rep1;
						}
						this.rep1 = this.rep0;
						this.rep0 = distance;
					}

					if (!readLength) {
						length = 2 + this.repLengthDecoder.decode(
								this.rangeDecoder, posState);
						this.state = ConstantsAndUtils.updateStateRep(this.state);
					}
				} else { // the next code/value is for matches
					// A new match pushes the history back one slot, dropping rep3, before rep0 is
					// replaced.
					this.rep3 = this.rep2;
					this.rep2 = this.rep1;
					this.rep1 = this.rep0;

					length = 2 + this.matchLengthDecoder.decode(
							this.rangeDecoder, posState);
					this.state = ConstantsAndUtils.updateStateMatch(this.state);

					final int posSlot = this.posSlotDecoders[ConstantsAndUtils.getLenToPosState(length)]
							.decode(this.rangeDecoder);

					if (posSlot < 4) {
						this.rep0 = posSlot;
					} else {
						// Slots 0..3 are the distance itself. Higher slots give the top two bits
						// and the count of bits that follow. For example, slot 9 gives
						// numDirectBits 3 and base (2|1) << 3 = 24, covering 24..31.
						final int numDirectBits =
								(posSlot >> 1) - 1;
						this.rep0 =
								((2 | (posSlot & 1)) << numDirectBits);

						// for distances below 128 the low bits are reverse-decoded
						// from the dedicated probability models
						if (posSlot < 14) {
							// The model base rep0 - posSlot - 1 gives each slot its own run of
							// posDecoders. For example, slot 9 starts at 24 - 9 - 1 = 14.
							this.rep0 +=
									BitTreeDecoder.reverseDecodeModels(this.posDecoders,
											this.rep0 - posSlot - 1, this.rangeDecoder,
											numDirectBits);
						} else {

							// there are some high bits to be decoded
							this.rep0 +=
									this.rangeDecoder.decodeDirectBits(numDirectBits - 4)
											<< 4;

							// after the direct bits come the align bits
							this.rep0 += this.alignDecoder.reverseDecode(this.rangeDecoder);

							// Slots 62 and 63 set the sign bit, so rep0 is negative. Slot 63 with
							// every following bit set gives 0xC0000000 + 0x3FFFFFF0 + 15 = -1, the
							// end marker.
							if (this.rep0 < 0) {
								if (outputSize >= 0) {
									// an end marker is not allowed when the output size is known
									throw new InvalidLzmaDataException("EOF code found, but it is expected to unpack " + outputSize + " bytes in total", this.nowPos - initialPosition);
								}

								if (this.rep0 != -1) {
									throw new InvalidLzmaDataException("Distance is negative, but not an EOF code: " + this.rep0, this.nowPos - initialPosition);
								}
								// The break leaves the decode loop, so the final flush still runs.
								break;
							}
						}
					}
				}

				// rep0 must be below both nowPos and dictionarySize. Either failure reports the
				// output offset reached in this call.
				if (this.rep0 >= this.nowPos) {
					throw new InvalidLzmaDataException("Distance is longer than total bytes to decode: " + this.rep0 + " >= " + this.nowPos, this.nowPos - initialPosition);
				}

				if (this.rep0 >= this.dictionarySize) {
					throw new InvalidLzmaDataException("Distance is longer than window: " + this.rep0 + " >= " + this.dictionarySize, this.nowPos - initialPosition);
				}

				this.outWindow.copyBlock(this.rep0, length);
				this.nowPos += length;

				if (dataTransferCallback != null) {
					dataTransferCallback.onBytesTransferred(length);
				}

				// prevByte is refreshed from the window so the next literal context reflects the
				// copied data.
				this.prevByte = this.outWindow.getByte(0);
			}

			// If a long copy passes several thresholds, each following step flushes again until
			// nextProgressCheck catches up.
			if (this.nowPos >= this.nextProgressCheck) {
				this.outWindow.flush();
				this.nextProgressCheck += 8192L;
			}

		}

		this.outWindow.flush();
	}

	/**
	 * Advancing nowPos keeps posState, the literal context and the distance checks in step with
	 * bytes that bypass the range decoder.
	 */
	void copyFromChannel(
			final ReadableByteChannel ch,
			final int size,
			final DataTransferCallback dataTransferCallback)
			throws IOException {

		this.outWindow.readFromChannel(ch, size, dataTransferCallback);
		this.nowPos += size;
	}

}
