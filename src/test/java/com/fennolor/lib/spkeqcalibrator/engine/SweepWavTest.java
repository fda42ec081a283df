package com.fennolor.lib.spkeqcalibrator.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SweepWavTest {

    private static final int RATE = 8000;

    private static int frames(CSweepGenerator sweep) {
        sweep.SweepLengthInSeconds(1);
        return sweep.TotalSampleFramesOutput() / 2;
    }

    @Test
    public void sweepWavWithItsBeepsReadsBackPerChannel() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Filename.createFolders(context, 1);
        String path = Filename.SweepFilename(context, 0);
        assertTrue(path.endsWith("/RoomCalibration/Default/verify/sweep_l.wav"));

        CSweepGenerator sweep = new CSweepGenerator(RATE);
        int frames = frames(sweep);
        float[] interleaved = new float[frames * 2];
        sweep.Start(CSweepGenerator.Side.kLeft);
        sweep.Fill(interleaved, frames);
        CWav wav = new CWav();
        wav.Create(path, RATE, 2, CWav.kFloat, 32, frames);
        wav.WriteSamples(interleaved, frames * 2);
        wav.Finish();

        CSweepGenerator reference = new CSweepGenerator(RATE);
        float[] left = new float[frames(reference)];
        float[] right = new float[frames];
        reference.Start(CSweepGenerator.Side.kLeft);
        reference.Fill(left, right, frames);

        CWav back = new CWav();
        back.Open(path);
        assertEquals(frames, back.mLenSamples);
        assertEquals(RATE, back.SampleRate());
        assertTrue(back.IsFloat());
        int rounded = (frames / 1000 + 1) * 1000;
        float[] readLeft = new float[rounded];
        float[] readRight = new float[rounded];
        back.ReadSamples(readLeft, 0, frames, 0);
        back.ReadSamples(readRight, 0, frames, 1);
        float[] l = new float[frames];
        float[] r = new float[frames];
        System.arraycopy(readLeft, 0, l, 0, frames);
        System.arraycopy(readRight, 0, r, 0, frames);
        assertArrayEquals(left, l, 0f);
        assertArrayEquals(right, r, 0f);
        // the beeps and then the sweep are on the left only
        int beep = new CBeepGenerator(RATE).LengthInFile();
        assertEquals(0.25f, Utils.Peak(l, beep), 0f);
        assertTrue(Utils.Peak(l, beep, frames - beep) > 0.24f);
        assertEquals(0f, Utils.Peak(r, frames), 0f);
    }

    @Test
    public void sixteenBitChannelReadStartsAtTheAskedFrame() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Filename.createFolders(context, 1);
        String path = Filename.MicSweepFilename(context);
        CSweepGenerator sweep = new CSweepGenerator(RATE);
        int frames = frames(sweep);
        short[] interleaved = new short[frames * 2];
        sweep.Start(CSweepGenerator.Side.kSimul);
        sweep.Fill(interleaved, frames);
        CWav wav = new CWav();
        wav.Create(path, RATE, 2, CWav.kInteger, 16, frames);
        wav.WriteSamples(interleaved, frames * 2);
        wav.Finish();

        CWav back = new CWav();
        back.Open(path);
        int offset = frames / 4;
        float[] right = new float[1000];
        back.ReadSamples(right, offset, 500, 1);
        for (int i = 0; i < 500; i += 50) {
            assertEquals(back.ReadSample(offset + i, 1), right[i], 0f);
        }
        assertEquals(FloatingFixedValueConvertor.Int16ToFloat32(interleaved[2 * offset + 1]), right[0], 0f);
    }
}
