/*
 * Generates a test signal of three square-wave beeps, each preceded by a silent gap. After Start,
 * each Fill call emits samples and steps a countdown, across as many calls as needed, until
 * Running turns false. The counter falls from mSquareCount + mGapCount - 1 to 0. Values at or
 * above mSquareCount are gap, and lower values are tone. Each time the counter reaches 0, one beep
 * is used up and the count reloads.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

public class CBeepGenerator {
	protected static final int kNumofBeeps = 3;
	protected int counter = 0;
	protected int beeps = 0;
	protected int side;

	protected int mChunkSamples; // samples per half-period of the square wave (128 at 48 kHz)
	protected int mSquareCount; // samples of square wave per beep
	protected int mGapCount; // samples of silence per gap

	/**
	 * At 0 with no beeps left the counter stays put, so Running stays false.
	 */
	protected void updateState() {
		if (counter != 0) {
			--counter;
		} else {
			if (beeps == 0) {
				return;
			}

			--beeps;
			counter = mSquareCount + mGapCount - 1;
		}
	}

	protected boolean inGap() {
		return (counter >= mSquareCount);
	}

	/**
	 * The level flips every mChunkSamples samples, so one period is two chunks: 256 samples at 48
	 * kHz, about 187.5 Hz.
	 */
	protected boolean high() {
		return ((counter/mChunkSamples) & 0x1) != 0;
	}
	
	public CBeepGenerator(int playRate)
	{
		super();
		// Integer division; at 44100 Hz it gives 117, so tone and gap lengths are whole chunks.
		mChunkSamples = (playRate * 128)/ 48000;
		mSquareCount = mChunkSamples*33;
		mGapCount = mChunkSamples*100;
	}

	public void Start(int side) {
		this.side = side;
		beeps = kNumofBeeps;
		counter = mSquareCount + mGapCount - 1;
	}

	public int Length() {
		// Three periods minus one gap, the length MakeBeep emits since it skips the first gap.
		return ((mSquareCount + mGapCount) * kNumofBeeps - mGapCount);
	}
	
	public int LengthInFile() {
		return ((mSquareCount + mGapCount) * kNumofBeeps);
	}	

	public boolean Running() {
		return beeps > 0;
	}

	/**
	 * Interleaved stereo: buffer needs 2*maxSamples slots; returns frames written. Left carries
	 * the tone unless side is 1, right only when side is 2.
	 */
	public int Fill(float []buffer, int maxSamples) {
		int size = 0;
		while (Running() && size < maxSamples) {
			buffer[2*size] = (side != 1) 
								? (inGap() ? 0f : (high() ? +0.25f : -0.25f))
								: 0f;

			buffer[2*size+1] = (side == 2)
								? (inGap() ? 0f : (high() ? +0.25f : -0.25f))
								: 0f;

			++size;
			updateState();
		}
		return size;
	}

	public int Fill(short []buffer, int maxSamples) {
		int size = 0;
		while (Running() && size < maxSamples) {
			buffer[2*size] = (side != 1) ? FloatingFixedValueConvertor.Float32ToInt16(inGap() ? 0f : (high() ? +0.25f : -0.25f)) : 0;
			buffer[2*size+1] = (side == 2) ? FloatingFixedValueConvertor.Float32ToInt16(inGap() ? 0f : (high() ? +0.25f : -0.25f)) : 0;

			++size;
			updateState();
		}
		return size;
	}
	
	public int Fill(float []bufferLeft, float []bufferRight, int maxSamples) {
		int size = 0;
		while (Running() && size < maxSamples) {
			bufferLeft[size] = (side != 1) 
								? (inGap() ? 0f : (high() ? +0.25f : -0.25f))
								: 0f;

			bufferRight[size] = (side == 2)
								? (inGap() ? 0f : (high() ? +0.25f : -0.25f))
								: 0f;

			++size;
			updateState();
		}
		return size;
	}

	public int Fill(short []bufferLeft, short []bufferRight, int maxSamples) {
		int size = 0;
		while (Running() && size < maxSamples) {
			bufferLeft[size] = (side != 1) ? FloatingFixedValueConvertor.Float32ToInt16(inGap() ? 0f : (high() ? +0.25f : -0.25f)) : 0;
			bufferRight[size] = (side == 2) ? FloatingFixedValueConvertor.Float32ToInt16(inGap() ? 0f : (high() ? +0.25f : -0.25f)) : 0;

			++size;
			updateState();
		}
		return size;
	}	

	/**
	 * Mono; starting counter at mSquareCount - 1 makes the first tone begin at once, overriding
	 * any state Start set.
	 */
	int MakeBeep(float []buffer, int maxSamples) {
		beeps = kNumofBeeps;
		counter = mSquareCount-1;
		int size = 0;
		while (Running() && size < maxSamples) {
			buffer[size] = inGap() ? 0f : (high() ? +0.25f : -0.25f);
			++size;
			updateState();
		}
		return size;
	}
}
