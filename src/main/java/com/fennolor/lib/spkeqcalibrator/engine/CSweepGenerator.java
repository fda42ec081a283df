/*
 * Generates a logarithmic sine sweep from minfreq to maxfreq as stereo audio on the left channel,
 * the right channel or both, after any frames the beep generator supplies. init derives the sweep
 * constants, Start picks the channels and rewinds, and each Fill call emits the next block of
 * frames, writing zeros once the sweep ends. Frequency and SampleNumber map between sample index
 * and frequency using the same constants, so they match the generated signal.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

public class CSweepGenerator {

	protected int mSampleRate;
	protected static final int kDefaultSweepLengthInSeconds = 6;
	protected static final int kMinPos = 0xC80; // lowest sample position returned by SampleNumber
	protected static final int kMaxLengthInSeconds = 32;
	protected double L,K,T ;
	protected double w1, w2;
	protected double theta;
	protected double mTotalSamples_D; //total samples in double
	protected int mTotalSamples;
	protected int mCurSample;
	protected double Kover2piL;
	protected int minfreq;
	protected int maxfreq;
	int mSweepLengthInSeconds;
	protected CBeepGenerator mBeep = null;

	protected Side mSide = null;
	protected int mSideCounter;
	
	/**
	 * Channel selection held as bits; increment moves kLeft to kRight and any other value to
	 * kSimul, which then stays kSimul.
	 */
	class Side {
		protected int sidebits = kLeft;
		public static final int kLeft = 0x1;
		public static final int kRight= 0x2;
		public static final int kSimul= kLeft | kRight;
		public Side() {}
		public boolean Left() {
			return 0 != (sidebits&kLeft);
		}
		public boolean Right() {
			return 0 != (sidebits&kRight);
		}
		public int increment() {
			if (sidebits != kLeft) {
				sidebits = kSimul;
			} else {
				sidebits = kRight;
			}
			return sidebits;
		}
		public int assign(int bits) {
			return sidebits = bits;
		}
	}

	public CSweepGenerator(int sample_rate) {
		mSampleRate = sample_rate;
		mSide = new Side ();
		mBeep = new CBeepGenerator(sample_rate);
		mSweepLengthInSeconds = kDefaultSweepLengthInSeconds;
		init ();
	}
	int SweepLengthInSeconds() {
		return SweepLengthInSeconds(-1);
	}
	/**
	 * A positive secs is capped at kMaxLengthInSeconds and reruns init, which also stops a running
	 * sweep; zero or negative only queries, which is how the no-argument overload works.
	 */
	int SweepLengthInSeconds(int secs) {
		if (secs > 0) {
			mSweepLengthInSeconds = (secs>kMaxLengthInSeconds?kMaxLengthInSeconds:secs);
			init ();
		}
		return mSweepLengthInSeconds;
	}
	/**
	 * The phase is K*(exp(t/L)-1), whose derivative over 2π is K/(2πL)*exp(t/L): minfreq at t=0
	 * and, because exp(T/L)=w2/w1, maxfreq at t=T. At 48000 Hz and 6 s this gives maxfreq 21000
	 * and mTotalSamples 288000.
	 */
	void init() {
		minfreq = 20;
		//the max frequency is the Nyquist frequency, capped at 21khz.
		maxfreq = mSampleRate < 42000 ? (mSampleRate/2):21000;
		
		T = mSweepLengthInSeconds;
		w1 = minfreq * (Math.PI*2);
		w2 = maxfreq * (Math.PI*2);
		theta = 0;
		K = T*w1/Math.log(w2/w1);
		L = T/Math.log(w2/w1);
		Kover2piL = K/(2*Math.PI*L);
		
		mTotalSamples = (int)(T*mSampleRate + 0.5);//rounding off
		mTotalSamples_D = mTotalSamples;
		
		mCurSample = mTotalSamples+1;//i.e. is not running.
	}
	public int SweepLength() {
		return mSweepLengthInSeconds*mSampleRate;
	}
	public int TotalSampleFramesOutput() {
		return (SweepLength()+mBeep.LengthInFile())<<1;//2 channels
	}
	public final float MinFreq() {
		return minfreq;
	}
	public final float MaxFreq() {
		return maxfreq;
	}
	public final int SampleRate() {
		return mSampleRate;
	}
	/**
	 * Fill produces sweep samples only after this runs; it rewinds mCurSample and starts the beep
	 * with 0 when the left channel is selected, otherwise 1.
	 */
	public void Start(int sidebits) {
		mSide.assign(sidebits);
		mSideCounter = 1;
		mCurSample = 0;
		mBeep.Start(mSide.Left()?0:1);
	}
	public final boolean Running() {return mCurSample<mTotalSamples;}

	/**
	 * out_size counts frames, so out needs 2*out_size floats; beep frames come first, then sweep
	 * samples at amplitude 0.25, or zeros after the end.
	 */
	public void Fill(float [] out, int out_size) {
		int frames = out_size;
		int offset = 0;
		if (mBeep.Running()) {
			int samples = mBeep.Fill(out, out_size);
			offset += 2*samples;
			frames -= samples; 
		}
		while (frames --> 0) {
			if (Running()) {
				float l = (float)(0.25*Math.sin(K*(Math.exp(T*mCurSample/mTotalSamples_D/L) - 1) + theta));
				out[offset++] = mSide.Left() ? l : 0;
				out[offset++] = mSide.Right() ? l : 0;
				mCurSample++;
			} else {
				out[offset++] = 0;
				out[offset++] = 0;
			}
		}
		// After the sweep ends, mSideCounter is decremented, and Start runs again with the next
		// side from increment only if the counter is still positive.
		if (!Running()) {
			if (--mSideCounter>0) {
				Start(mSide.increment ());
			}
		}
		return;
	}

	public void Fill(short [] out, int out_size) {
		int frames = out_size;
		int offset = 0;
		if (mBeep.Running()) {
			int samples = mBeep.Fill(out, out_size);
			offset += 2*samples;
			frames -= samples;
		}
		while (frames --> 0) {
			if (Running()) {
				float l = (float)(0.25*Math.sin(K*(Math.exp(T*mCurSample/mTotalSamples_D/L) - 1) + theta));
				short s = FloatingFixedValueConvertor.Float32ToInt16(l);
				out[offset++] = mSide.Left() ? s : 0;
				out[offset++] = mSide.Right() ? s : 0;
				mCurSample++;
			} else {
				out[offset++] = 0;
				out[offset++] = 0;
			}
		}
		if (!Running()) {
			if (--mSideCounter>0) {
				Start(mSide.increment ());
			}
		}
		return;
	}


	/**
	 * Planar variant: lout and rout each need out_size entries, and each beep frame advances the
	 * shared offset by one.
	 */
	public void Fill(float [] lout, float[] rout, int out_size) {
		int frames = out_size;
		int offset = 0;
		if (mBeep.Running()) {
			int samples = mBeep.Fill(lout, rout, out_size);
			offset += samples;
			frames -= samples; 
		}
		while (frames --> 0) {
			if (Running()) {
				float l = (float)(0.25*Math.sin(K*(Math.exp(T*mCurSample/mTotalSamples_D/L) - 1) + theta));
				lout[offset] = mSide.Left() ? l : 0;
				rout[offset] = mSide.Right() ? l : 0;
				offset++;
				mCurSample++;
			} else {
				lout[offset] = 0;
				rout[offset] = 0;
				offset++;
			}
		}
		if (!Running()) {
			if (--mSideCounter>0) {
				Start(mSide.increment ());
			}
		}
		return;
	}

	public void Fill(short[] lout, short [] rout, int out_size) {
		int frames = out_size;
		int offset = 0;
		if (mBeep.Running()) {
			int samples = mBeep.Fill(lout, rout, out_size);
			offset += samples;
			frames -= samples; 
		}
		while (frames --> 0) {
			if (Running()) {
				float tmp = (float)(0.25*Math.sin(K*(Math.exp(T*mCurSample/mTotalSamples_D/L) - 1) + theta));
				short l = FloatingFixedValueConvertor.Float32ToInt16(tmp);
				lout[offset] = mSide.Left() ? l : 0;
				rout[offset] = mSide.Right() ? l : 0;
				offset++;
				mCurSample++;
			} else {
				lout[offset] = 0;
				rout[offset] = 0;
				offset++;
			}
		}
		if (!Running()) {
			if (--mSideCounter>0) {
				Start(mSide.increment ());
			}
		}
		return;
	}

	public double Frequency(int sample) {
		return Kover2piL*Math.exp(T*sample/mTotalSamples_D/L);
	}
	/**
	 * Binary search that relies on Frequency rising with the index: with 288000 samples it starts
	 * at 144000 and moves by 72000, 36000 and so on down to 1 toward freq, and results at or below
	 * kMinPos become kMinPos.
	 */
	public int SampleNumber(double freq) {
		int ret = mTotalSamples/2;
		for (int decrement = ret/2; decrement>0; decrement/=2) {
			if (Frequency(ret) > freq) {
				ret -= decrement;
			} else {
				ret += decrement;
			}
		}
		return ret<=kMinPos?kMinPos:ret;
	}

}
