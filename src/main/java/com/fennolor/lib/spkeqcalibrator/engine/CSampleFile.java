package com.fennolor.lib.spkeqcalibrator.engine;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file of audio samples: the open file, its length in sample frames and where the samples start.
 * CWav fills these in when it creates or opens a file.
 */
public class CSampleFile {
	protected RandomAccessFile mFile = null;
	protected long mLenSamples = 0;
	protected long mOffsetToData = 0;

	/**
	 * The file pointer, in bytes from the start.
	 */
	long CurrentPos() throws IOException {
		return mFile.getFilePointer();
	}

	/**
	 * The file's length in bytes, 0 when it can't be read.
	 */
	long TotalBytes() {
		try {
			return mFile.length();
		} catch (IOException e) {
			return 0;
		}
	}
}
