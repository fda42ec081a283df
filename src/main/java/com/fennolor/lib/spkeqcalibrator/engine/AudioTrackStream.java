/*
 * Plays PCM audio through an Android AudioTrack in streaming mode, fed from a fixed ring of
 * buffers. openStream must come first, since it builds the track and the ring. A producer then
 * calls queueBuffer, checking hasFreeBuffer first. startStream launches a play thread running
 * run(), which waits for three queued slots, starts the track and drains the slots in order.
 * mRemainingBuffers is the count both threads share, while the write index moves in queueBuffer
 * and the read index in run(). stopStream ends the play loop, and closeStream either releases at
 * once or leaves the release to the play thread.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Observable;

public class AudioTrackStream extends Observable implements Runnable {
	private static final String TAG = "AudioTrackStream";
	/**
	 * Floor on the ring size, and also the number of queued slots run() waits for before it calls
	 * play().
	 */
	private static final int MIN_NUM_BUFFERS = 3;
	public static final int BUFFER_BUSY_WAIT_TIME = 50;
	/**
	 * Milliseconds the play thread sleeps when it finds no queued slot.
	 */
	public static final int BUFFER_EMTPY_WAIT_TIME = 10;
	
	private AudioTrack mAudioTrack = null;
	private boolean mStreamOpen = false;
	private int mBufSizeInBytes = 0;
	private int mSampleSizeInBytes = 0;
	private int mNumBuffers = 0;
	/**
	 * Volatile because stopStream clears it on the caller's thread while run() polls it on the
	 * play thread.
	 */
	private volatile boolean mPlaying = false;
	private short[][] mShortBuffers = null;
	private byte[][] mByteBuffers = null;
	/**
	 * Number of filled slots not yet written to the track; it rises in queueBuffer and falls in
	 * run(), each change inside synchronized (this).
	 */
	private volatile int mRemainingBuffers = 0;
	private int mCurrWriteBuffer = 0;
	private int mCurrReadBuffer = 0;
	private boolean mPendingClose = false;
	
	public boolean openStream(int streamType, int sampleRate, int channelCount, int sampleBits, int numBuffers) {
		if (mStreamOpen == true) {
			return false;
		}		
		
		if (channelCount != 1 && channelCount != 2) {
			return false;
		}
		
		if (sampleBits != 8 && sampleBits != 16) {
			return false;
		}

		int format = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int encoding = sampleBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		mSampleSizeInBytes = sampleBits/8;
		// Each slot holds four times the platform minimum; e.g. a minimum of 3840 bytes gives
		// 15360-byte slots, which at 16 bits are 7680 shorts.
		mBufSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, format, encoding)*4;
		mAudioTrack = new AudioTrack(streamType, sampleRate, format, encoding, mBufSizeInBytes, AudioTrack.MODE_STREAM);
		CtUtilityLogger.e(TAG, "openStream - mBufSizeInBytes:"+mBufSizeInBytes+" Samples:"+(mBufSizeInBytes/mSampleSizeInBytes)+" Frames:"+(mBufSizeInBytes/(mSampleSizeInBytes*channelCount)));
		
		// Any request of three or fewer, including zero or negative, gets three slots.
		mNumBuffers = (numBuffers > MIN_NUM_BUFFERS) ? numBuffers:MIN_NUM_BUFFERS;		
		// Only one of the two arrays is built, chosen by sample width; the other stays null, which
		// is why every reader first checks mSampleSizeInBytes.
		if (mSampleSizeInBytes == 2) {
			mShortBuffers = new short[mNumBuffers][];
			for (int i=0;i<mNumBuffers;i++) {				
				mShortBuffers[i] = new short[mBufSizeInBytes/2];				
			}
		}
		else {
			mByteBuffers = new byte[mNumBuffers][];
			for (int i=0;i<mNumBuffers;i++) {				
				mByteBuffers[i] = new byte[mBufSizeInBytes];				
			}
		}		

		if (mAudioTrack != null) {
			mStreamOpen = true;
			return true;
		}
		
		return false;
	}

	public void closeStream() {
		if (mStreamOpen == false) {
			return;
		}
		
		// While the play thread is running, releasing the track here would pull it from under that
		// thread. The flag makes run() close after it ends its loop and calls stop().
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mPendingClose = true;
			stopStream();
		}
		else {
			internalCloseStream();
		}
	}
	
	/**
	 * Runs on the caller's thread or, for a deferred close, at the end of run(). mBufSizeInBytes
	 * is left as it was, so getBufSizeInBytes still returns the last size after close.
	 */
	private void internalCloseStream() {
		stopStream();		
		mAudioTrack.release();
		mAudioTrack = null;
		
		if (mSampleSizeInBytes == 2) {
			for (int i=0;i<mNumBuffers;i++) {
				mShortBuffers[i] = null;
			}
			mShortBuffers = null;
		}
		else {
			for (int i=0;i<mNumBuffers;i++) {
				mByteBuffers[i] = null;
			}
			mByteBuffers = null;
		}
		
		mSampleSizeInBytes = 0;
		mNumBuffers = 0;
		mRemainingBuffers = 0;
		mCurrWriteBuffer = 0;
		mCurrReadBuffer = 0;
		mStreamOpen = false;		
		mPendingClose = false;
	}
	
	public void startStream() {
		if (mStreamOpen == false) {
			return;
		}
		// A thread is started only if the track is not yet playing; the new thread stays silent
		// until run() sees enough queued slots.
		if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			mPlaying = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public void stopStream() {
		if (mStreamOpen == false) {
			return;
		}
		// The play thread may still wait for its first buffers, before the track plays.
		mPlaying = false;
	}
	
	public int getBufSizeInBytes() {
		return mBufSizeInBytes;
	}
	
	private void writeBuffer(final byte[] byteData, final int numBytesToWrite) {
		if (mStreamOpen == false || mSampleSizeInBytes != 1) {
			return;
		}
		// Adds each returned count to the offset, so the next write() resumes where the last one
		// stopped until the whole request is covered.
		for (int numBytesWriten=0;numBytesWriten<numBytesToWrite;) {
			numBytesWriten += mAudioTrack.write(byteData, numBytesWriten, numBytesToWrite-numBytesWriten);
		}
	}

	private void writeBuffer(final short[] shortData, final int numBytesToWrite) {
		if (mStreamOpen == false || mSampleSizeInBytes != 2) {
			return;
		}		
		// run() passes a count of shorts here, the unit AudioTrack.write(short[], ...) uses.
		for (int numBytesWriten=0;numBytesWriten<numBytesToWrite;) {
			numBytesWriten += mAudioTrack.write(shortData, numBytesWriten, numBytesToWrite-numBytesWriten);
		}
	}
	
	public void queueBuffer(final byte[] buffer, int inNumBytes) {
		// When every slot is full or the width does not match, the data is dropped without notice,
		// so callers test hasFreeBuffer first.
		if (mStreamOpen == false || mSampleSizeInBytes != 1 || mRemainingBuffers >= mNumBuffers) {
			return;
		}
		
		for (int i=0;i<inNumBytes;i++) {
			mByteBuffers[mCurrWriteBuffer][i] = buffer[i];
		}			
		// The write index wraps to slot 0 after the last slot; run() never reads it.
		if (++mCurrWriteBuffer == mNumBuffers) {
			mCurrWriteBuffer = 0;
		}
		// The count is raised only after the copy, so the play thread never takes a slot still
		// being filled.
		synchronized (this) {
			++mRemainingBuffers;
		}
	}

	public boolean hasFreeBuffer() {
		return (mRemainingBuffers < mNumBuffers);
	}
	
	public void queueBuffer(final short[] buffer, int inNumShortSamples) {
		if (mStreamOpen == false || mSampleSizeInBytes != 2 || mRemainingBuffers >= mNumBuffers) {
			return;
		}
		
		for (int i=0;i<inNumShortSamples;i++) {
			mShortBuffers[mCurrWriteBuffer][i] = buffer[i];
		}			
		if (++mCurrWriteBuffer == mNumBuffers) {
			mCurrWriteBuffer = 0;
		}
		synchronized (this) {
			++mRemainingBuffers;
		}
	}
	
	@Override
	public void run() {
		// wait until enough buffers are queued before starting playback
		while (mPlaying && mRemainingBuffers <= MIN_NUM_BUFFERS-1) {
			try {
				// Polls every 500 ms; a stopStream during this wait makes the thread return
				// without ever calling play().
				Thread.sleep(500);
			}
			catch(InterruptedException e) {}
		}
		
		if (mPlaying == false) {
			return;
		}
		
		mAudioTrack.play();
		// Each pass writes a whole slot, counted in array elements: bytes on the 8-bit path,
		// shorts on the 16-bit path.
		final int samplesToWrite = (mBufSizeInBytes/mSampleSizeInBytes);		
		if (mSampleSizeInBytes == 1) {
			while (mPlaying) {
				if (mRemainingBuffers > 0) {
					writeBuffer(mByteBuffers[mCurrReadBuffer++], samplesToWrite);
					if (mCurrReadBuffer == mNumBuffers) {
						mCurrReadBuffer = 0;
					}
					// Lowered only after the write completes, so queueBuffer cannot refill the
					// slot while it is still being written.
					synchronized (this) {
						--mRemainingBuffers;
					}
				}
				else {
					try {
						Thread.sleep(BUFFER_EMTPY_WAIT_TIME);
					}
					catch(InterruptedException e) {}
				}
			}
		}
		else {
			while (mPlaying) {
				if (mRemainingBuffers > 0) {
					writeBuffer(mShortBuffers[mCurrReadBuffer++], samplesToWrite);
					if (mCurrReadBuffer == mNumBuffers) {
						mCurrReadBuffer = 0;
					}
					synchronized (this) {
						--mRemainingBuffers;
					}
				}
				else {
					try {
						Thread.sleep(BUFFER_EMTPY_WAIT_TIME);
					}
					catch(InterruptedException e) {}
				}
			}
		}
		
		// The track stops only after the loop ends; a close left pending by closeStream then
		// finishes here on this thread.
		mAudioTrack.stop();
		if (mPendingClose == true) {
			internalCloseStream();
		}
	}
}
