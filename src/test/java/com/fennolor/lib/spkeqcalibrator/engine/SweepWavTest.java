/*
 * Writes test signals to wave files with CWav and reads them back. The float stereo sweep is
 * compared sample for sample with the generator's own split-channel output, and a 16-bit file is
 * read from its middle. The tests also cover a file created without a length and sized at Finish,
 * and a hand-built file with an 18-byte fmt chunk. The last test drives AudioTrackStream through
 * stop, close and reopen.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import static org.junit.Assert.assertArrayEquals;
import static com.fennolor.central.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SweepWavTest {

    private static final int RATE = 8000;

    /**
     * Sets a one-second sweep and halves TotalSampleFramesOutput to get the per-channel frame
     * count used throughout. The length must be set before the total is read.
     */
    private static int frames(CSweepGenerator sweep) {
        sweep.SweepLengthInSeconds(1);
        return sweep.TotalSampleFramesOutput() / 2;
    }

    @Test
    public void sweepWavWithItsBeepsReadsBackPerChannel() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Filename.createFolders(context, 1);
        String path = Filename.SweepFilename(context, 0);
        // Sweep index 0 lands in the verify folder of the default calibration as sweep_l.wav.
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
        // frames(reference) gives the reference generator the same one-second length, so both
        // produce the same sequence from the same start.
        float[] left = new float[frames(reference)];
        float[] right = new float[frames];
        reference.Start(CSweepGenerator.Side.kLeft);
        reference.Fill(left, right, frames);

        CWav back = new CWav();
        back.Open(path);
        assertEquals(frames, back.mLenSamples);
        assertEquals(RATE, back.SampleRate());
        assertTrue(back.IsFloat());
        // Rounds up past frames to the next whole thousand (7999 gives 8000, 8000 gives 9000), so
        // the read buffers are larger than the data. The copies below trim them to frames because
        // assertArrayEquals also compares lengths.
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
        // The first beep-length stretch of the left channel peaks at exactly 0.25 and the rest
        // above 0.24. The right channel is silent throughout.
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
        // With 8000 frames the read would start at frame 2000 and cover frames 2000 to 2499 of
        // channel 1.
        int offset = frames / 4;
        float[] right = new float[1000];
        back.ReadSamples(right, offset, 500, 1);
        for (int i = 0; i < 500; i += 50) {
            assertEquals(back.ReadSample(offset + i, 1), right[i], 0f);
        }
        // Interleaved index 2 × offset + 1 is channel 1 of frame offset, converted the way the
        // reader converts 16-bit samples.
        assertEquals(FloatingFixedValueConvertor.Int16ToFloat32(interleaved[2 * offset + 1]), right[0], 0f);
    }

    /** A file made without a length is sized when finished, and a read asked for past its end stops there. */
    @Test
    public void streamedWavIsSizedAndReadToItsEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Filename.createFolders(context, 1);
        String path = Filename.MicSweepFilename(context);
        short[] interleaved = {1000, -1000, 2000, -2000, 3000, -3000};
        CWav wav = new CWav();
        // A length of 0 leaves the size open, and Finish fills it in from what was written: here 6
        // samples over 2 channels, which is 3 frames.
        wav.Create(path, RATE, 2, CWav.kInteger, 16, 0);
        wav.WriteSamples(interleaved, interleaved.length);
        wav.Finish();

        CWav back = new CWav();
        back.Open(path);
        assertEquals(3, back.mLenSamples);
        assertEquals(FloatingFixedValueConvertor.Int16ToFloat32((short) 1000), back.ReadSample(0, 0), 0f);
        float[] left = new float[1000];
        // Running the read on another thread under a 10 s limit makes a read that never stops fail
        // instead of hanging. From frame 1 only frames 1 and 2 remain, so 2 of the 100 asked for
        // are read.
        Future<Integer> read = Executors.newSingleThreadExecutor().submit(() -> back.ReadSamples(left, 1, 100, 0));
        assertEquals(2, (int) read.get(10, TimeUnit.SECONDS));
        // left[0] is frame 1 and left[1] is frame 2, whose left sample is 3000.
        assertEquals(FloatingFixedValueConvertor.Int16ToFloat32((short) 3000), left[1], 0f);
    }

    /** A wave file whose fmt chunk is longer than 16 bytes (with its extension size) opens at its data. */
    @Test
    public void longerFmtChunkIsSkipped() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fmt18.wav");
        // The file is 54 bytes: 12 for the RIFF header, 8 + 18 for the fmt chunk ending in a zero
        // extension size, and 8 + 8 for the data. The RIFF size is 54 − 8 = 46. Block align 4 and
        // byte rate RATE × 4 fit 2 channels of 16 bits.
        ByteBuffer wav = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(46).put("WAVEfmt ".getBytes()).putInt(18).putShort((short) CWav.kInteger)
                .putShort((short) 2).putInt(RATE).putInt(RATE * 4).putShort((short) 4).putShort((short) 16).putShort((short) 0)
                .put("data".getBytes()).putInt(8).putShort((short) 100).putShort((short) -100).putShort((short) 200).putShort((short) -200);
        Files.write(file.toPath(), wav.array());

        CWav back = new CWav();
        back.Open(file.getPath());
        // 8 data bytes at 4 per frame make 2 frames; channel 1 of frame 1 is −200.
        assertEquals(2, back.mLenSamples);
        assertEquals(FloatingFixedValueConvertor.Int16ToFloat32((short) -200), back.ReadSample(1, 1), 0f);
    }

    /** The track stream: stopped before its first buffers it plays none; closed while playing it ends; reopened it is empty. */
    @Test
    public void audioTrackStreamStopsClosesAndOpensEmpty() throws Exception {
        AudioTrackStream stream = new AudioTrackStream();
        assertTrue(stream.openStream(AudioManager.STREAM_MUSIC, RATE, 1, 8, 3));
        byte[] buffer = new byte[stream.getBufSizeInBytes()];
        stream.startStream();
        // The stream is stopped before anything is queued, so the three buffers queued next are
        // never played and after 1.2 s none is free.
        stream.stopStream();
        for (int i = 0; i < 3; i++) {
            stream.queueBuffer(buffer, buffer.length);
        }
        Thread.sleep(1200);
        assertFalse(stream.hasFreeBuffer());

        stream.closeStream();
        assertTrue(stream.openStream(AudioManager.STREAM_MUSIC, RATE, 1, 8, 3));
        assertTrue(stream.hasFreeBuffer());

        stream.startStream();
        for (int i = 0; i < 3; i++) {
            stream.queueBuffer(buffer, buffer.length);
        }
        // Once started and given three buffers, it frees at least one before being closed
        // mid-play. Reopening after that must succeed.
        await(stream::hasFreeBuffer);
        stream.closeStream();
        await(() -> stream.openStream(AudioManager.STREAM_MUSIC, RATE, 1, 8, 3));
    }
}
