/*
 * Robolectric tests of the running main screen. Each test starts WavesActivity with record
 * permission granted, and the shadow AudioRecord reads from a Microphone that plays synthetic
 * sound. The tests drive the screen with tones, touches and lifecycle calls. Recording and
 * analysis run on their own threads, so checks on live sound poll until a condition holds, idling
 * the main looper every 20 ms, and fail after ten seconds.
 */
package com.velmevel.waves;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.velmevel.waves.host.Microphone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 6: the app started with the microphone granted and fed through its stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
	/**
	 * The toast shown when the permission is refused or the request is interrupted.
	 */
	private static final String MIC_MESSAGE = "This app needs permission to use microphone! Please check settings";
	private final Microphone mic = new Microphone();
	private ActivityController<WavesActivity> controller;
	private WavesActivity activity;
	private MainView view;

	@Before
	public void start() {
		// The source and the permission come before setup, since the recorder already exists once
		// setup returns, as the first test checks.
		ShadowAudioRecord.setSource(mic);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		controller = Robolectric.buildActivity(WavesActivity.class).setup();
		activity = controller.get();
		view = activity.mainView();
	}

	@After
	public void end() {
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
		// Clearing the source keeps one test's sound out of the next.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void startShowsTheMainViewAndRecordsWhileAwake() {
		assertNotNull(activity.admobParentView());
		assertNotNull(view._rangeSelector);
		// While recording, a wake lock is held and the window keeps the screen on.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNotNull(view._recorder);
	}

	@Test
	public void deniedOrInterruptedPermissionTellsTheUserAndGrantedStartsRecording() {
		controller.pause();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// Resuming without the permission must not start a recorder.
		controller.resume();
		assertNull(view._recorder);
		String[] perms = {Manifest.permission.RECORD_AUDIO};
		activity.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(MIC_MESSAGE, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// An empty result array, as for an interrupted request, is treated as a refusal.
		activity.onRequestPermissionsResult(1, perms, new int[0]);
		assertEquals(MIC_MESSAGE, ShadowToast.getTextOfLatestToast());
		assertNull(view._recorder);
		// Granting afterwards starts recording without another resume.
		activity.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED});
		assertNotNull(view._recorder);
	}

	/** A device on which no microphone configuration initializes. */
	@Implements(AudioRecord.class)
	public static class ShadowDeadMicrophone {
		@Implementation
		protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int channelIndexMask,
				int format, int bufferBytes, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
			// Returning ERROR from native_setup makes every AudioRecord fail to initialize.
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowDeadMicrophone.class)
	public void aMicrophoneThatNeverInitializesNeitherRecordsNorCrashes() {
		controller.pause();
		assertNull(view._recorder);
		String[] perms = {Manifest.permission.RECORD_AUDIO};
		activity.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED});
		// The rest of the lifecycle must run without throwing.
		controller.resume().pause().stop().destroy();
	}

	@Test
	public void toneOf440SelectsAWithTheNeedleCentredAndDrawsTheWave() throws Exception {
		hear(440, 1.0);
		waitFor("a final estimate", () -> view._notes._active);
		// The settled needle must be within 5 cents of 0; a 12000-amplitude sine is about 37
		// percent of full scale.
		assertEquals(0, settledCents(), 5);
		assertTrue(view._waveForm.getVolumePercents() > 30);

		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int wavePixels = 0;
		// Accent-coloured pixels are counted in the wave band, from half the height down to 94
		// percent, where MainView puts the wave; more pixels than the view's width means a wave is
		// drawn.
		for (int y = view.getHeight() / 2; y < view.getHeight() * 94 / 100; y++) {
			for (int x = 0; x < view.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == 0xFFF3B848)
					wavePixels++;
			}
		}
		assertTrue(wavePixels > view.getWidth());
	}

	@Test
	public void toneBetweenTwoNotesMovesTheNeedleRight() throws Exception {
		hear(452, 0.6);
		waitFor("a final estimate", () -> view._notes._active);
		// 452 Hz is about 45.9 cents above A, so the settled needle must pass 25.
		assertTrue(settledCents() > 25);
	}

	@Test
	public void silenceAfterAToneClearsTheNoteAndTheWave() throws Exception {
		hear(440, 0.6);
		// Once the played sound has ended, the note, the needle and the wave must all clear.
		waitForSilence();
	}

	@Test
	public void lowEInMidBecomesFinalAndThenSilence() throws Exception {
		// 82.4 Hz is played in the default range and must be named E.
		hear(82.4, 1.0, "E");
		waitFor("a final E", () -> view._notes._active);
		waitForSilence();
	}

	@Test
	public void touchingLowSwitchesTheAnalyserAndFindsA110() throws Exception {
		// Range constants double as button indexes; low searches 20 to 200 Hz, and its frame is 2
		// * (44100 / 20) + 1 = 4411 samples.
		WavesStart.touchRange(view, RangeSelector.RANGE_LOW);
		assertEquals(RangeSelector.RANGE_LOW, view._rangeSelector._range);
		assertEquals("20 - 200 Hz", view._rangeSelector.getRangeText());
		assertEquals(2 * (44100 / 20) + 1, view.getAnalizeBufSize());
		hear(110, 0.6);
	}

	@Test
	public void switchingRangesBackAndForthKeepsFindingTheTone() throws Exception {
		// Each touch restarts the recording; 880 Hz and 13.75 Hz are A as well, one octave up and
		// five octaves down, and ultra low gets longer tones.
		WavesStart.touchRange(view, RangeSelector.RANGE_HIGH);
		hear(880, 0.5);
		WavesStart.touchRange(view, RangeSelector.RANGE_MID);
		hear(440, 0.5);
		WavesStart.touchRange(view, RangeSelector.RANGE_HIGH);
		hear(880, 0.5);
		WavesStart.touchRange(view, RangeSelector.RANGE_ULTRA_LOW);
		hear(13.75, 1.2);
		WavesStart.touchRange(view, RangeSelector.RANGE_LOW);
		hear(110, 0.5);
		WavesStart.touchRange(view, RangeSelector.RANGE_ULTRA_LOW);
		hear(13.75, 1.2);
	}

	@Test
	public void releasingOutsideAButtonKeepsTheRange() {
		float y = view._rangeSelector._bounds.exactCenterY();
		long now = SystemClock.uptimeMillis();
		// The press lands inside the low button, as touchRange places index 1, but the release is
		// at the far right, outside it, so nothing switches and the range stays mid.
		float lowX = view._rangeSelector._bounds.width() * 9 / 15 / 4 * 1.6f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lowX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() - 1, y, 0));
		assertEquals(RangeSelector.RANGE_MID, view._rangeSelector._range);
	}

	@Test
	public void nearestNoteWrapsAroundTheOctave() {
		String[] expected = {"C", "B", "A#", "A"};
		// The values are near C4, B3 and A0, plus 453.5 Hz, 0.52 half tones above A, which rounds
		// to A#. 27.5 Hz is -48 half tones, and (-48 + 9) % 12 is -3, so the added 12 gives 9, A.
		double[] freqs = {261.63, 246.94, 453.5, 27.5};
		for (int i = 0; i < freqs.length; i++) {
			view.setMainFrequency(0, freqs[i], false, new short[200], 0, 100, false);
			assertEquals(expected[i], view._notes._notes[view._notes._note]);
		}
	}

	@Test
	public void pauseSavesAndStopsResumeRestartsDestroyReleasesTheWakeLock() {
		// Pausing stops recording, writes PROKEY and releases the wake lock.
		controller.pause();
		assertNull(view._recorder);
		assertTrue(activity.getPreferences(0).contains("PROKEY"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Stopping a view that is already stopped returns at once.
		view.stop();
		controller.resume();
		assertNotNull(view._recorder);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		// Destroying clears the activity's wake lock reference.
		assertNull(activity._WakeLock);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Quiet noise and then the tone; waits until the app has heard the noise and then A. */
	private void hear(double hz, double seconds) throws InterruptedException {
		hear(hz, seconds, "A");
	}

	/** Quiet noise and then the tone; waits until the app has heard the noise and then the note. */
	private void hear(double hz, double seconds, String note) throws InterruptedException {
		// 0.8 s of noise within ±64 comes first, then the tone at amplitude 12000; seed 3 fixes
		// the noise.
		int quiet = Microphone.RATE * 4 / 5;
		short[] sound = new short[quiet + (int) (seconds * Microphone.RATE)];
		Random random = new Random(3);
		for (int i = 0; i < sound.length; i++) {
			sound[i] = (short) (i < quiet ? random.nextInt(129) - 64
				: 12000 * Math.sin(2 * Math.PI * hz * (i - quiet) / Microphone.RATE));
		}
		mic.play(sound);
		// The needle must first drop to zero on the noise, so a note found afterwards comes from
		// this tone and not from the last one.
		waitFor("quiet before " + hz + " Hz", () -> view._display.getFToDraw() == 0);
		waitFor(note + " at " + hz + " Hz", () -> view._display.getFToDraw() != 0
			&& note.equals(view._notes._notes[view._notes._note]));
	}

	/** Silence: no frequency for the needle, no active note and no wave. */
	private void waitForSilence() throws InterruptedException {
		waitFor("silence", () -> view._display.getFToDraw() == 0 && !view._notes._active && view._waveForm._noSignal);
	}

	private double settledCents() {
		// Each read eases the value toward the reading, and 200 reads leave it settled.
		double cents = 0;
		for (int i = 0; i < 200; i++)
			cents = view._display.getNoteOffsetInCents();
		return cents;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The wait fails once ten seconds have passed without the condition.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Idling runs the redraws the analysing thread posted.
			ShadowLooper.idleMainLooper();
		}
	}
}
