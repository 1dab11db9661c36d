package com.velmevel.waves;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velmevel.waves.host.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher would, with the microphone
 * granted and fed from the WAV file named by -Dwav (quiet noise without one). -Drange=ulow, low,
 * mid or high touches that range button first. It lets the app run until the sound is nearly
 * played (three seconds of noise without one) and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WavesStart {
	private static final String[] RANGES = {"ulow", "low", "mid", "high"};

	@Test
	public void start() throws Exception {
		Microphone mic = new Microphone();
		ShadowAudioRecord.setSource(mic);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ActivityController<WavesActivity> controller =
			Robolectric.buildActivity(WavesActivity.class).create().start().resume().visible();
		WavesActivity activity = controller.get();

		String range = System.getProperty("range", "");
		for (int i = 0; i < RANGES.length; i++) {
			if (RANGES[i].equals(range))
				touchRange(activity.mainView(), i);
		}
		String wav = System.getProperty("wav", "");
		if (wav.isEmpty()) {
			run(3000);
		} else {
			short[] sound = Microphone.readWav(new File(wav));
			mic.play(sound);
			long end = System.currentTimeMillis() + sound.length * 1000L / Microphone.RATE + 10000;
			while (mic.remaining() > Microphone.RATE / 4 && System.currentTimeMillis() < end)
				run(50);
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
	}

	private static void run(long millis) throws InterruptedException {
		Thread.sleep(millis);
		ShadowLooper.idleMainLooper();
	}

	/** A finger's press and release on the range button with that index. */
	static void touchRange(MainView view, int index) {
		Rect bounds = view._rangeSelector._bounds;
		float x = bounds.left + (index + 0.6f) * (bounds.width() * 9 / 15 / 4);
		float y = bounds.exactCenterY();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
