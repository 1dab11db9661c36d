/*
 * Unit tests under Robolectric for the analysis pieces: the two autocorrelation searches, the
 * analyser's narrowing and its silence detection, the wave form's alignment and volume, the
 * display's cents, and the recorder's buffer ring and threads. Signals are synthetic sines and
 * seeded noise, so every run feeds the same samples. Several checks read protected fields
 * directly, which the shared package allows.
 */
package com.velmevel.waves;

import android.graphics.Rect;
import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the live wave and the tuner rest on. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisRulesTest {
	/**
	 * Every synthetic signal assumes this rate, so a 400-sample period is 110.25 Hz.
	 */
	private static final int RATE = 44100;

	/**
	 * The period is given in samples, not hertz; amplitude 16384 is half of full scale, which the
	 * wave form test reads back as about 50 percent.
	 */
	private static short[] sine(int length, double period, double phase) {
		short[] s = new short[length];
		for (int i = 0; i < length; i++)
			s[i] = (short) (16384 * Math.sin(2 * Math.PI * i / period + phase));
		return s;
	}

	private static short[] noise(int length) {
		// Seed 5 fixes the noise; its values spread evenly over -10000 to 10000 with no period to
		// find.
		Random random = new Random(5);
		short[] s = new short[length];
		for (int i = 0; i < length; i++)
			s[i] = (short) (random.nextInt(20001) - 10000);
		return s;
	}

	@Test
	public void autocorrelationFindsTheRepeatingPeriodAndNothingInNoise() {
		Autocorrelation ac = new Autocorrelation();
		ac.init(70, 550, RATE, 16);
		// The frame length comes from the searcher itself, so the signal is exactly as long as it
		// needs.
		int frame = ac.getNeededFrameLen();
		// The result is in hertz: a 400-sample period gives 44100 / 400 = 110.25, and _waveLen
		// keeps the period in samples.
		assertEquals(RATE / 400.0, ac.findMainFrequency(sine(frame, 400, 0), 0, frame), 1e-9);
		assertEquals(400, ac._waveLen);
		// Noise must give 0, the value for no period found.
		assertEquals(0, ac.findMainFrequency(noise(frame), 0, frame), 0);
	}

	@Test
	public void bassAutocorrelationFindsThePeriodBackwardsAndNothingInNoise() {
		AutocorrelationBass ac = new AutocorrelationBass();
		ac.init(20, 200, RATE, 16);
		int frame = ac.getNeededFrameLen();
		// The bass search scans from the frame's end; phase 1 keeps the sine from starting at
		// zero, and a 1500-sample period gives 29.4 Hz.
		assertEquals(RATE / 1500.0, ac.findMainFrequencyBackwards(sine(frame, 1500, 1), frame), 1e-9);
		assertEquals(1500, ac._waveLen);
		assertEquals(0, ac.findMainFrequencyBackwards(noise(frame), frame), 0);
	}

	/** A G (period 224.2 samples) after a quiet block; the eighth loud block reads an octave up. */
	@Test
	public void analyserNarrowsItsSearchAroundTheConsensusNotAroundAnOctaveError() {
		List<Double> finals = new ArrayList<Double>();
		// Only final estimates, those with candidate false, are kept; the first argument is the
		// match error that MainView receives as freq.
		SpectrumAnalizer analizer = new SpectrumAnalizer(RATE, 16, (error, f, candidate, data, from, size, silence) -> {
			if (!candidate)
				finals.add(f);
		});
		int frame = analizer.getFrameLen();
		for (int b = 0; b < 30; b++) {
			short[] block = new short[frame];
			for (int i = 0; i < frame; i++)
				block[i] = (short) ((b == 0 ? 100 : 12000) * Math.sin(2 * Math.PI * (b * frame + i) / (b == 8 ? 112.05 : 224.2)));
			analizer.analize(block, frame);
		}
		assertFalse(finals.isEmpty());
		// Each final estimate must be 44100 / 224 = 196.875 Hz, the whole-sample period next to
		// 224.2, never drawn toward the octave block.
		for (double f : finals)
			assertEquals(RATE / 224.0, f, 1e-9);
	}

	/**
	 * A tone (110 Hz in low, 440.6 Hz in mid) long enough to narrow the search, so that one block
	 * holds several frames, and then a block whose tone stops after its first third: both paths
	 * hear the silence within that block.
	 */
	@Test
	public void analyserHearsAToneStopWithinABlockInTheLowAndMidPaths() {
		for (int range : new int[] {RangeSelector.RANGE_LOW, RangeSelector.RANGE_MID}) {
			List<Boolean> silences = new ArrayList<Boolean>();
			SpectrumAnalizer analizer = new SpectrumAnalizer(RATE, 16, (error, f, candidate, data, from, size, silence) -> silences.add(silence));
			analizer.setRange(range);
			int frame = analizer.getFrameLen();
			// 400.9 and 100.1 samples give about 110.0 and 440.6 Hz.
			double period = range == RangeSelector.RANGE_LOW ? 400.9 : 100.1;
			for (int b = 0; b < 40; b++) {
				// Before the last block the latest report must still be sound, and the record is
				// cleared so only the last block's reports are checked.
				if (b == 39) {
					assertFalse(silences.get(silences.size() - 1));
					silences.clear();
				}
				short[] block = new short[frame];
				for (int i = 0; i < frame; i++)
					block[i] = (short) ((b == 0 ? 100 : b < 39 || i < frame / 3 ? 12000 : 0) * Math.sin(2 * Math.PI * (b * frame + i) / period));
				analizer.analize(block, frame);
			}
			// A report from inside block 39 must flag silence, which needs that block to be
			// analysed in more than one frame.
			assertTrue("range " + range, silences.contains(true));
		}
	}

	@Test
	public void waveFormStartsEachPeriodAtARisingZeroAndMeasuresItsPeak() {
		// A silent call on a WaveForm that has no bounds yet must not throw.
		new WaveForm().setWave(null, 0, 0, true);
		WaveForm wf = new WaveForm();
		wf.setBounds(new Rect(0, 0, 300, 200));
		for (double phase : new double[] {2.0, 4.5}) {
			wf.setWave(sine(100, 100, phase), 0, 100, false);
			// For both phases the buffer must begin just after a rising zero crossing: last sample
			// not above zero, first one positive and still rising at sample 5.
			assertTrue(wf._buf[wf._bufLen - 1] <= 0 && wf._buf[0] > 0 && wf._buf[5] > wf._buf[0]);
		}
		// A peak of 16384 out of 32768 reads as 50 percent, within one.
		assertEquals(50, wf.getVolumePercents(), 1);
		wf.setWave(null, 0, 0, true);
		assertTrue(wf._noSignal);
		for (int v : wf._visualBuf)
			assertEquals(0, v);
	}

	/** A wave with two rising zero crossings a period; the second frame starts between them. */
	@Test
	public void waveFormKeepsATwoCrossingWaveAlignedWithThePreviousFrame() {
		short[] wave = new short[400];
		for (int i = 0; i < wave.length; i++)
			wave[i] = (short) (10000 * (Math.sin(4 * Math.PI * i / 200) + 0.5 * Math.sin(2 * Math.PI * i / 200)));
		WaveForm wf = new WaveForm();
		wf.setBounds(new Rect(0, 0, 300, 200));
		wf.setWave(wave, 0, 200, false);
		int[] first = wf._buf.clone();
		// Starting 60 samples later puts the frame between the two crossings; every sample must
		// stay within 500 of the first frame, so the wave is not jumped to the other crossing.
		wf.setWave(wave, 60, 200, false);
		for (int i = 0; i < first.length; i++)
			assertEquals(first[i], wf._buf[i], 500);
	}

	@Test
	public void displayGivesSignedCentsCappedAtFiftyAndEasesTowardsANewReading() {
		Display display = new Display();
		// The step from A4 to A#4 is about 26.16 Hz, and cents are the offset over that step times
		// 100, so 452 Hz gives about 45.9.
		double halfTone = 440 * (Math.pow(2, 1 / 12.0) - 1);
		display.setNote(440, halfTone, "A");
		display.setF(452);
		double first = display.getNoteOffsetInCents();
		assertEquals(12 * 100 / halfTone, first, 1e-9);
		display.setF(430);
		double eased = display.getNoteOffsetInCents();
		// A new reading is eased in: the first value after 430 Hz lies between the old 45.9 and
		// the target of about -38.2.
		assertTrue(eased < first && eased > -10 * 100 / halfTone);
		for (int i = 0; i < 200; i++)
			eased = display.getNoteOffsetInCents();
		assertEquals(-10 * 100 / halfTone, eased, 1e-9);
		// 400 Hz is 40 Hz flat, about -153 by the same rule, so the settled value is capped at
		// -50.
		display.setF(400);
		for (int i = 0; i < 200; i++)
			eased = display.getNoteOffsetInCents();
		assertEquals(-50, eased, 1e-9);
		display.setF(0);
		// A zero frequency leaves the last value in place.
		assertEquals(-50, display.getNoteOffsetInCents(), 1e-9);
	}

	@Test
	public void recorderRingHandsSlotsOutInTurnAndReusesAConsumedOne() {
		// The recorder gets a null listener only so that its inner ring can be built.
		Recorder.DataBufersManager ring = new Recorder(null).new DataBufersManager();
		ring.initDataBufers(16);
		short[] first = ring.getNextFreeDataBufer();
		ring.bufferFilled();
		// Marking a slot filled moves the fill point on, so the next free slot is a different
		// array.
		assertNotSame(first, ring.getNextFreeDataBufer());
		for (int i = 1; i < ring._dataBufersCount; i++)
			ring.bufferFilled();
		// Filling every remaining slot brings the fill point round to 0: the ring is full.
		assertEquals(0, ring._dataBufersFillPoint);
		ring.consumeBuffer();
		assertEquals(1, ring._dataBufersPoint);
		// Consuming the oldest slot moves the read point to 1 and frees slot 0, which is handed
		// out again as the same array.
		assertSame(first, ring.getNextFreeDataBufer());
	}

	/**
	 * A microphone whose read fails once near the end of a pass and then goes quiet, and a frame
	 * longer than the record buffer: the block still comes, holding the sound in order, and the
	 * analysing thread, left waiting for the next one, ends when the recording stops.
	 */
	@Test
	public void recorderSkipsAFailedReadHandsOverLongFramesAndEndsItsAnalysisOnStop() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int _reads = 0;
			private int _delivered = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {}
				if (++_reads == 2)
					return AudioRecord.ERROR_INVALID_OPERATION;
				// Read 1 delivers size - 1 samples, read 2 fails, read 3 fills the request, and
				// later reads return nothing; the values count up from 0, so their order can be
				// checked.
				int count = _reads == 1 ? size - 1 : _reads == 3 ? size : 0;
				for (int i = 0; i < count; i++)
					data[offset + i] = (short) _delivered++;
				return count;
			}
		});
		BlockingQueue<short[]> blocks = new LinkedBlockingQueue<short[]>();
		Thread[] analyser = new Thread[1];
		Recorder recorder = new Recorder(new Recorder.RecListener() {
			@Override public void initAnalizer(int sampleRate, int channelConfig) {}
			@Override public void analizeRecord(short[] soundData, int dataLen) {
				analyser[0] = Thread.currentThread();
				blocks.add(Arrays.copyOf(soundData, dataLen));
			}
			@Override public int getAnalizeBufSize() {
				// No record buffer can hold a frame this long.
				return Integer.MAX_VALUE;
			}
		});
		try {
			recorder.startRecording();
			short[] block = blocks.poll(5, TimeUnit.SECONDS);
			assertNotNull(block);
			// The block must hold 0, 1, 2 and so on with no gap where the read failed.
			for (int i = 0; i < block.length; i++)
				assertEquals((short) i, block[i]);
			recorder.stop();
			// The thread is recorded by the first analizeRecord; after stop it must finish within
			// two seconds.
			analyser[0].join(2000);
			assertFalse(analyser[0].isAlive());
		} finally {
			// Stopping again and clearing the source still run when an assertion failed, so the
			// next test starts clean.
			recorder.stop();
			ShadowAudioRecord.clearSource();
		}
	}

	/** A recorder started again after a stop analyses again. */
	@Test
	public void recorderAnalysesAgainAfterARestart() throws Exception {
		BlockingQueue<Integer> blocks = new LinkedBlockingQueue<Integer>();
		Recorder recorder = new Recorder(new Recorder.RecListener() {
			@Override public void initAnalizer(int sampleRate, int channelConfig) {}
			@Override public void analizeRecord(short[] soundData, int dataLen) {
				blocks.add(dataLen);
			}
			@Override public int getAnalizeBufSize() {
				return 1000;
			}
		});
		try {
			recorder.startRecording();
			assertNotNull(blocks.poll(5, TimeUnit.SECONDS));
			recorder.stop();
			// The pause lets the old threads wind down, and any block they still hand over is
			// cleared, so the next poll proves the new recording analyses.
			Thread.sleep(200);
			blocks.clear();
			recorder.startRecording();
			assertNotNull(blocks.poll(5, TimeUnit.SECONDS));
		} finally {
			recorder.stop();
		}
	}
}
