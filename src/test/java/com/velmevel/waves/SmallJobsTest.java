/*
 * Robolectric tests check three small behaviours: a popup's web view loads its page with
 * JavaScript enabled, a sound player plays only once a sound is loaded and sets its volume from
 * the media stream, and the activity reports tablet or not from the screen size.
 */
package com.velmevel.waves;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 15: PopupDlg, SoundPlayer and isTablet. */
@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {

	@Test
	public void popupLoadsTheVendorPageWithJavaScript() {
		WavesActivity activity = Robolectric.buildActivity(WavesActivity.class).setup().get();
		PopupDlg popup = new PopupDlg(activity);
		popup.show();
		WebView web = popup.webView();
		assertEquals("https://vendor.example/newapps/popup.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void soundPlaysOnlyWhenLoadedAtTheMediaVolumeRatioOrFull() {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Expected volume for a play with the flag true; with a maximum of 15 this is 7/15, about
		// 0.467.
		float ratio = 7f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SoundPlayer player = new SoundPlayer(context);
		// Nothing is loaded under id 1 yet, so play must report failure.
		assertFalse(player.play(1, true));
		// The app ships no sound; Robolectric's SoundPool loads any raw resource without decoding it.
		player.load(1, R.raw.about2);
		assertTrue(player.play(1, true));
		assertTrue(player.play(1, false));
		// The pool is private, so it is read by reflection; its shadow records every playback in
		// order.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(player, "_soundPool"));
		assertEquals(ratio, pool.getResourcePlaybacks(R.raw.about2).get(0).leftVolume, 1e-6);
		assertEquals(1f, pool.getResourcePlaybacks(R.raw.about2).get(1).rightVolume, 1e-6);
	}

	@Test
	public void tabletFromASixInchDiagonal() {
		// About 734 dp diagonal, which is about 4.6 inches at 160 dp per inch.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
		assertFalse(Robolectric.buildActivity(WavesActivity.class).setup().get().isTablet());
		// About 1132 dp diagonal, which is about 7.1 inches.
		RuntimeEnvironment.setQualifiers("w600dp-h960dp-mdpi");
		assertTrue(Robolectric.buildActivity(WavesActivity.class).setup().get().isTablet());
	}
}
