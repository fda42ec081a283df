/*
 * Wraps a RandomAccessFile opened by path and reports its length or whether its contents equal
 * another file's. Each caught I/O error is printed rather than thrown: Length falls back to 0 and
 * isEqual returns false.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens the file read-only for a byte-by-byte comparison. Close releases it.
 */
public class cFile {

    RandomAccessFile file;
    public cFile(String sFile)
    {
        try {
            // If opening fails, file stays null and every later method throws
            // NullPointerException.
            file = new RandomAccessFile(sFile, "r" );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void Close()
    {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long Length()
    {
        long length = 0;
        try {
            length = file.length();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    public void Rewind()
    {
        try {
            file.seek(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isEqual(cFile another)
    {
        long len;
        // Lengths are compared first, so files of different sizes fail without any reading; two
        // empty files compare equal.
        if((len = Length()) != another.Length()) return false;

        // Both files are rewound because earlier calls may have moved their positions; afterwards
        // each is left at the mismatch or at the end.
        Rewind();
        another.Rewind();

        while(len-- > 0)
        {
            byte b1, b2;
            try {
                b1 = file.readByte();
                b2 = another.file.readByte();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if(b1 != b2) return false;
        }
        return true;
    }
}
