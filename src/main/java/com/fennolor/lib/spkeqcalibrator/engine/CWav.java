/*
 * Writes and reads WAV audio through the RandomAccessFile in mFile, converting between the
 * big-endian writes of RandomAccessFile and the little-endian byte order of WAV. Create writes a
 * 44-byte header sized from the expected length, the WriteSamples methods append samples, and
 * Finish patches both size fields from the real file size and closes the file. Open parses the
 * RIFF and fmt header, then walks chunks until it finds data and records its start and frame
 * count; OpenRawFloat instead treats a whole headerless file as stereo 32-bit floats. The readers
 * seek from mOffsetToData, so an open or create method must run first.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CWav extends CSampleFile {

	public boolean IsInteger() {return mHeader.audioFormat == kInteger;}
	public boolean IsFloat() {return mHeader.audioFormat == kFloat;}
	public int BitsPerSample() {return mHeader.bitsPerSample;}
	public int Channels() {return mHeader.channels;}
	public long SampleRate() {return mHeader.sampleRate;}

	public static final int kInteger = 0x0001;//means that the audio format is integer
	public static final int kFloat = 0x0003;//means that the audio format is floating
	/**
	 * RandomAccessFile.writeInt writes big-endian, so the bytes are reversed first to store the
	 * value little-endian; an IOException is only printed.
	 */
	public void write(int data)
	{
	    try {
			mFile.writeInt(Integer.reverseBytes(data));
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return;
	}

	/**
	 * The fields follow the on-disk order of the RIFF header and the fmt chunk, so writeHeader and
	 * readWaveHeader each cover exactly length() bytes.
	 */
	class WavHeader {
		byte [] RIFF= {"R".getBytes()[0], "I".getBytes()[0], "F".getBytes()[0], "F".getBytes()[0]};
		long chunkSize;
		byte [] WAVE={"W".getBytes()[0], "A".getBytes()[0], "V".getBytes()[0], "E".getBytes()[0]};
		byte [] fmt ={"f".getBytes()[0], "m".getBytes()[0], "t".getBytes()[0], " ".getBytes()[0]};
		long subchunk1Size;
		int audioFormat;//kInteger or kFloat
		int channels;
	    long sampleRate;// sample rate per second
	    long bytesPerSec;
	    int blockAlign;
	    int bitsPerSample;
	    //subsequently follows the data
	    void writeHeader(DataOutput out) throws IOException {
	        // Each multi-byte field is written low byte first: three 4-byte tags, four 4-byte
	        // numbers and four 2-byte numbers, 36 bytes in all.
	        out.write (RIFF);
	        out.write ((byte) (chunkSize & 0x00FF));
	        out.write ((byte) ((chunkSize >> 8) & 0x00FF));
	        out.write ((byte) ((chunkSize >> 16) & 0x00FF));
	        out.write ((byte) ((chunkSize >> 24) & 0x00FF));
	        out.write (WAVE);
	        out.write (fmt);
	        out.write ((byte) (subchunk1Size & 0x00FF));
	        out.write ((byte) ((subchunk1Size >> 8) & 0x00FF));
	        out.write ((byte) ((subchunk1Size >> 16) & 0x00FF));
	        out.write ((byte) ((subchunk1Size >> 24) & 0x00FF));
	        out.write ((byte) (audioFormat & 0x00FF));
	        out.write ((byte) (((audioFormat) >> 8) & 0x00FF));
	        out.write ((byte) ((channels) & 0x00FF));
	        out.write ((byte) (((channels) >> 8) & 0x00FF));
	        out.write ((byte) ((sampleRate) & 0x00FF));
	        out.write ((byte) (((sampleRate) >> 8) & 0x00FF));
	        out.write ((byte) (((sampleRate) >> 16) & 0x00FF));
	        out.write ((byte) (((sampleRate) >> 24) & 0x00FF));
	        out.write ((byte) (bytesPerSec & 0x00FF));
	        out.write ((byte) ((bytesPerSec >> 8) & 0x00FF));
	        out.write ((byte) ((bytesPerSec >> 16) & 0x00FF));
	        out.write ((byte) ((bytesPerSec >> 24) & 0x00FF));
	        out.write ((byte) ((blockAlign) & 0x00FF));
	        out.write ((byte) (((blockAlign) >> 8) & 0x00FF));
	        out.write ((byte) ((bitsPerSample) & 0x00FF));
	        out.write ((byte) (((bitsPerSample) >> 8) & 0x00FF));
	    }
		/**
		 * Reads a fixed 36 bytes as the RIFF header plus a 16-byte fmt chunk, little-endian; the
		 * tags are stored, not checked. It returns false on a short read or IOException, and
		 * Open skips the rest of a longer fmt chunk before its chunk scan.
		 */
		boolean readWaveHeader(RandomAccessFile in) {
			int nfields=4;//RIFF, WAVE and fmt are 4 bytes each in length.
			byte [] header = new byte[length()];
			boolean ret = false;
			try {
				ret = in.read(header) == length();
				if (ret) {		
					ByteBuffer buffer = ByteBuffer.wrap(header);
					buffer.order (ByteOrder.LITTLE_ENDIAN);
					for (int i=0;i<nfields;i++) RIFF[i] = buffer.get();
					chunkSize = buffer.getInt ();
					for (int i=0;i<nfields;i++) WAVE[i] = buffer.get ();
					for (int i=0;i<nfields;i++) fmt[i] = buffer.get();
					subchunk1Size = buffer.getInt();
					audioFormat = buffer.getShort ();
					channels = buffer.getShort ();
					sampleRate = buffer.getInt();
					bytesPerSec = buffer.getInt();
					blockAlign = buffer.getShort();
					bitsPerSample = buffer.getShort ();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}
		/**
		 * 12 bytes of RIFF header plus the 24-byte fmt chunk, counting the fmt chunk's own 8-byte
		 * header.
		 */
		int length() {
			return 12+24;
		}
	}
	WavHeader mHeader = null;

	public CWav() {
		mHeader = new WavHeader();
	}

	/**
	 * Example: 16-bit stereo at 48000 Hz gives blockAlign 4 and bytesPerSec 192000, and 288000
	 * frames give chunkSize 36+1152000. With lenInSamples 0 both sizes are left for Finish. An
	 * IOException is dropped, and the current mFile is returned either way.
	 */
	RandomAccessFile Create(String file,long sampleRate, long channels, int audioFormat, int bitsPerSample, long lenInSamples) {
		try {
			mFile = new RandomAccessFile (file, "rw");
	        
			mLenSamples = lenInSamples;
			
			//header
			mHeader.subchunk1Size = 16; //size of the fmt chunk
			mHeader.audioFormat = audioFormat;
			mHeader.bitsPerSample = bitsPerSample;
			mHeader.channels = (int)channels;
			mHeader.blockAlign = (int)(bitsPerSample*channels)/8;// number of bytes in every sample frame
			mHeader.bytesPerSec = mHeader.blockAlign * sampleRate;// = sample_rate * bits_per_sample/8*channels.
			mHeader.sampleRate = sampleRate;
			// 36 covers WAVE, the fmt chunk and the 8-byte data chunk header, which together with
			// the data is everything after the first 8 bytes.
			mHeader.chunkSize = 36 + lenInSamples*mHeader.blockAlign;//the current chunk size
			
			mHeader.writeHeader(mFile);
			
			//before writing data, we shall write the "data" subchunk.
			mFile.writeByte("d".getBytes()[0]);
			mFile.writeByte("a".getBytes()[0]);
			mFile.writeByte("t".getBytes()[0]);
			mFile.writeByte("a".getBytes()[0]);
			write((int)(lenInSamples*mHeader.blockAlign));//set the initial capacity if it is non-streaming wave file creation. otherwise it is 0 until Finish.
			// Data starts 44 bytes in.
			mOffsetToData = CurrentPos();//after this point is where data should be written.
		} catch (IOException e) {
		}
		return mFile;
	}
	/**
	 * Offsets 4 and 40 assume the 44-byte layout that Create writes; a 1152044-byte file gets
	 * chunkSize 1152036 and data size 1152000. mFile is null afterwards, so any later read or
	 * write needs a new Create or Open.
	 */
	public void Finish() {
		long fileSize = TotalBytes();
		mHeader.chunkSize = fileSize-8;//excluding RIFF and chunkSize
		try {
			mFile.seek(4);//following RIFF
			write((int)mHeader.chunkSize);
			mFile.seek(40);//following chunkSize, WAVE, subchunk1Size, audioFormat, channel, sampleRate, bytesPerSec, blockAlign, bitsPerSample 
			write((int) (fileSize-44)); //data section.
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFile = null;
	}

	//opens a headerless file of stereo 32-bit float samples
	RandomAccessFile OpenRawFloat(String file) {
		try {
			mFile = new RandomAccessFile (file, "r");
			// Each frame is two 4-byte floats, so an 8000-byte file gives 1000 frames.
			mLenSamples = (TotalBytes()/4/2);//samples are in 4 bytes format with isFloat. stereo.
			mHeader.audioFormat = kFloat;
			mHeader.bitsPerSample = 32;
			mHeader.channels = 2;
			mOffsetToData = 0;//data starts right at the beginning.
		} catch (FileNotFoundException e) {
		}
		return mFile;
	}
	/**
	 * If the header read fails or no data chunk is found, mFile is still returned, with
	 * mLenSamples and mOffsetToData left as they were; an IOException is dropped.
	 */
	RandomAccessFile Open(String file) {
		try {
			mFile = new RandomAccessFile(file, "r");
			if (mHeader.readWaveHeader(mFile)) {
				// A fmt chunk longer than 16 bytes carries extra fields; skipping them puts the
				// scan at the next chunk header.
				mFile.skipBytes((int) mHeader.subchunk1Size - 16);
				//keep reading until there is no more data
				class ChunkHdr {
					int type;//id as a stream of 4 bytes
					int length;
					boolean Read(RandomAccessFile in) throws IOException {
						byte [] data = new byte[8];
						boolean ret = (in.read(data) == 8);
						if (ret) {
							ByteBuffer buffer = ByteBuffer.wrap(data);
							buffer.order(ByteOrder.LITTLE_ENDIAN);
							this.type = buffer.getInt();
							this.length = buffer.getInt();
						}
						return ret;
					}
					void Skip(RandomAccessFile in) throws IOException {
						in.skipBytes(this.length);
						return;
					}
				}
				ChunkHdr hdr = new ChunkHdr ();
				// Chunks other than data are skipped by their stated length until data is found or
				// a full 8-byte header can no longer be read.
				while (hdr.Read(mFile)) {
					if (hdr.type == TYPE_DATA_HEX_LE) {
						//found out
						mLenSamples = (hdr.length/(mHeader.bitsPerSample/8)/mHeader.channels);
						mOffsetToData = CurrentPos();
						return mFile;
					}
					hdr.Skip(mFile);
				}
			}
		} catch (IOException e) {}
		return mFile;
	}
	
	/**
	* methods related to reading or writing to file.
	*/
	int ReadSamples(float [] out, long offsetInFrames, long lenInFrames) throws IOException {
		// Reads single values without regard to channels: offsetInFrames and lenInFrames count
		// 4-byte floats or 16-bit values, so stereo data comes back interleaved. Each block of up
		// to 1000 values is copied in full, so out needs room up to the next whole block, and the
		// count stored is returned; a format that is neither float nor 16-bit returns 0.
		int ret = 0;
		if (mHeader.audioFormat == kFloat) {
			mFile.seek(mOffsetToData+offsetInFrames*4);
			byte [] data = new byte[1000*4];
			ByteBuffer buf = ByteBuffer.wrap(data);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			while (lenInFrames>0) {
				int bytes = mFile.read(data);
				if (bytes < 0) break; // the end of the file
				((Buffer) buf).position(0);//reset position for the next loop.
				while (bytes > 0) {
					--lenInFrames;
					out[ret++] = buf.getFloat();
					bytes -= 4;
				}
			}
		} else if (mHeader.bitsPerSample == 16){
			mFile.seek(mOffsetToData+offsetInFrames*2);
			byte [] data = new byte[1000*2];
			ByteBuffer buf = ByteBuffer.wrap(data);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			while (lenInFrames>0) {
				int bytes = mFile.read(data);
				if (bytes < 0) break; // the end of the file
				((Buffer) buf).position(0);//reset position for the next loop.
				while (bytes > 0) {
					--lenInFrames;
					out[ret++] = FloatingFixedValueConvertor.Int16ToFloat32(buf.getShort());
					bytes -= 2;
				}
			}
		}
		return ret;
	}

	/**
	 * Reads stereo frames, 8 bytes for float and 4 for 16-bit, in blocks of 1000 and keeps only
	 * the value at index channel, so channel must be 0 or 1. It returns the number of frames
	 * stored, and out needs room up to the next whole block.
	 */
	int ReadSamples(float [] out, long offsetInFrames, long lenInFrames, int channel) throws IOException {
		int ret = 0;
		if (mHeader.audioFormat == kFloat) {
			mFile.seek(mOffsetToData + 2*offsetInFrames*4);
			float left[] = new float[2];
			byte [] data = new byte[1000*4*2];
			ByteBuffer buf = ByteBuffer.wrap (data);
			buf.order (ByteOrder.LITTLE_ENDIAN);
			while (lenInFrames > 0) {
				int bytes = mFile.read (data);
				if (bytes < 0) break; // the end of the file
				((Buffer) buf).position (0);
				while (bytes > 0) {
					--lenInFrames;
					left[0] = buf.getFloat();
					left[1] = buf.getFloat();
					out[ret++] = left[channel];
					bytes -= 8;
				}
			}
		} else if (mHeader.bitsPerSample == 16) {
			mFile.seek(mOffsetToData + 2*offsetInFrames*2);
			short left[] = new short[2];
			byte [] data = new byte[1000*4*2/2];
			ByteBuffer buf = ByteBuffer.wrap (data);
			buf.order (ByteOrder.LITTLE_ENDIAN);
			while (lenInFrames > 0) {
				int bytes = mFile.read (data);
				if (bytes < 0) break; // the end of the file
				((Buffer) buf).position (0);
				while (bytes > 0) {
					--lenInFrames;
					left[0] = buf.getShort();
					left[1] = buf.getShort();
					out[ret++] = FloatingFixedValueConvertor.Int16ToFloat32(left[channel]);
					bytes -= 4;
				}
			}
		}
		return ret;
	}

	/**
	 * Fetches one value at frame sampleNumber of interleaved stereo data, reading any non-float
	 * format as 16-bit; readFully throws EOFException past the end of the file.
	 */
	float ReadSample(long sampleNumber, int channel) throws IOException {
		if (mHeader.audioFormat == kFloat) {
			mFile.seek(mOffsetToData + (sampleNumber*2 + channel)*4);
			byte data[] = new byte[4];
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			mFile.readFully(data);
			return buffer.getFloat();
		} else {
			mFile.seek(mOffsetToData + (sampleNumber*2 + channel)*2);
			byte data[] = new byte[2];
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			mFile.readFully(data);
			return FloatingFixedValueConvertor.Int16ToFloat32(buffer.getShort());
		}
	}

	 /**
	  * Writes lenInSamples interleaved stereo frames as little-endian floats and returns the
	  * number of values written, two per frame. A null side is written as zeros, whose bytes need
	  * no reversal; when both sides are null nothing is written and 0 is returned.
	  */
	 int WriteSamples (float[] left, float[] right, long lenInSamples)
	    throws IOException
	 {
		 int ret = 0;
		 int offset = 0;
		 if (left != null && right != null) {
			 while(lenInSamples-- > 0) {
				 mFile.writeInt (Integer.reverseBytes(Float.floatToRawIntBits(left[offset])));
				 ret++;
				 mFile.writeInt (Integer.reverseBytes(Float.floatToRawIntBits(right[offset])));
				 ret++;
				 ++offset;
			 }
		 } else {
			 if (left == null) {
				 if (right != null) {
					 offset = 0;
					 int roffset = 0;
					 while(lenInSamples-- > 0) {
						 mFile.writeInt (0);
						 ret++;
						 mFile.writeInt (Integer.reverseBytes(Float.floatToRawIntBits(right[roffset])));
						 ret++;
						 ++roffset;
					 }
				 }
			 } else {
				 offset = 0;
				 while(lenInSamples-- > 0) {
					 mFile.writeInt (Integer.reverseBytes(Float.floatToRawIntBits(left[offset])));
					 ret++;
					 mFile.writeInt (0);
					 ret++;
					 ++offset;
				 }
			 }
		 }
		 return ret;	    
	 }

	  /**
	   * Same layout and return value with 16-bit values, 4 bytes per frame.
	   */
	  int WriteSamples (short[] left, short[] right, long lenInSamples)
	    throws IOException
	  {
		 int ret = 0;
		 int offset = 0;
		 if (left != null && right != null) {
			 while(lenInSamples-- > 0) {
				 mFile.writeShort (Short.reverseBytes(left[offset]));
				 ret++;
				 mFile.writeShort (Short.reverseBytes(right[offset]));
				 ret++;
				 ++offset;
			 }
		 } else {
			 if (left == null) {
				 if (right != null) {
					 offset = 0;
					 int roffset = 0;
					 while(lenInSamples-- > 0) {
						 mFile.writeShort (0);
						 ret++;
						 mFile.writeShort (Short.reverseBytes(right[roffset]));
						 ret++;
						 ++roffset;
					 }
				 }
			 } else {
				 offset = 0;
				 while(lenInSamples-- > 0) {
					 mFile.writeShort (Short.reverseBytes(left[offset]));
					 ret++;
					 mFile.writeShort (0);
					 ret++;
					 ++offset;
				 }
			 }
		 }
		 return ret;
	  }
	  /**
	   * Writes len already-interleaved floats in order and returns len.
	   */
	  int WriteSamples (float[] out, long len)
	    throws IOException
	  {
		 int offset = 0;
		 int written = 0;
		  while(len-- > 0) {
			  mFile.writeInt(Integer.reverseBytes(Float.floatToRawIntBits(out[offset])));
			  ++written;
			  ++offset;
		  }
		  return written;
	  }
	  int WriteSamples (short[] out, long len)
	    throws IOException
	  {
		 int offset = 0;
		 int written = 0;
		  while(len-- > 0) {
			  mFile.writeShort(Short.reverseBytes(out[offset]));
			  ++written;
			  ++offset;
		  }
		  return written;
	  }

	  static final private int TYPE_DATA_HEX_LE = 0x61746164;// "data" read as a little-endian int

}
