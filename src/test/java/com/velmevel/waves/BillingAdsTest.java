/*
 * Robolectric tests of the ad banner and the pro upgrade in WavesActivity. Each test starts the
 * activity fully and drains the main looper, so queued billing and menu work has run. Results are
 * read through the toolbar menu, the banner's parent layout, the about dialog and the saved
 * preferences. Billing answers are simulated by calling the activity's listener classes directly
 * with made-up results.
 */
package com.velmevel.waves;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.velmevel.waves.billing.IabResult;
import com.velmevel.waves.billing.Inventory;
import com.velmevel.waves.billing.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 12: the ad, the billing check, the offer, going pro and remembering it. */
@RunWith(RobolectricTestRunner.class)
public class BillingAdsTest {
	private ActivityController<WavesActivity> controller;
	private WavesActivity activity;

	private void startApp() {
		// setup runs the activity from create to resume; idling then runs the work those steps
		// posted.
		controller = Robolectric.buildActivity(WavesActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void end() {
		// A test that already destroyed its activity is not torn down again.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	private Menu menu() {
		// Idling first lets an invalidated options menu rebuild before its items are read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	private boolean offerShown() {
		return menu().findItem(R.id.menu_removeads).isVisible();
	}

	private View banner() {
		LinearLayout parent = activity.admobParentView();
		// A banner counts only when the parent holds exactly one child and is itself visible;
		// otherwise null.
		return parent.getChildCount() == 1 && parent.getVisibility() == View.VISIBLE ? parent.getChildAt(0) : null;
	}

	private String aboutText() {
		// The about dialog is opened through its menu item, and its two text fields are joined
		// with " | ".
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDlg);
		return ((TextView) about.findViewById(R.id.info_text1)).getText() + " | "
			+ ((TextView) about.findViewById(R.id.info_text2)).getText();
	}

	@Test
	public void newUserGetsTheBannerAndThePricedOfferAndAbout() {
		startApp();
		assertTrue(banner() instanceof AdView && banner().getVisibility() == View.VISIBLE);
		assertTrue(offerShown());
		assertEquals("$1.99", activity._productInfo._proPrice);
		String about = aboutText();
		assertTrue(about, about.contains("Shows the sound") && about.contains("Version 1.30"));
	}

	@Test
	public void buyGoesThroughThePurchaseScreenAndTheUserStaysNonPro() {
		startApp();
		shadowOf(activity).clickMenuItem(R.id.menu_removeads);
		Dialog goPro = ShadowDialog.getLatestDialog();
		assertTrue(goPro instanceof GoProDialog);
		assertTrue(((TextView) goPro.findViewById(R.id.pricetext)).getText().toString().contains("$1.99"));
		// Buy must close the dialog and start the purchase screen for a result with request code
		// 5.
		goPro.findViewById(R.id.buybtn).performClick();
		assertFalse(goPro.isShowing());
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(5, purchase.requestCode);
		// An OK result whose intent is empty carries no purchase, so the user stays non-pro, with
		// the banner and the offer.
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
		assertFalse(activity._productInfo._isPro);
		assertTrue(banner() instanceof AdView);
		assertTrue(offerShown());
	}

	@Test
	public void paidResultMakesTheUserProForGood() {
		startApp();
		// The purchase listener is fed an OK result for the pro product directly.
		activity.new BillingPurchaseListener().onIabPurchaseFinished(
			new IabResult(IabResult.OK, "paid in a test"), new Purchase(WavesActivity.SKU_PRO));
		assertTrue(activity._productInfo._isPro);
		// Pro is saved under PROKEY at once, and the banner already present is hidden, not
		// removed.
		assertTrue(activity.getPreferences(0).getBoolean("PROKEY", false));
		assertEquals(View.GONE, activity.admobParentView().getChildAt(0).getVisibility());
		assertFalse(offerShown());
		controller.pause().stop().destroy();

		// After a full restart the saved flag alone makes the user pro: no banner is added at all
		// and the about text thanks the user.
		startApp();
		assertTrue(activity._productInfo._isPro);
		assertEquals(0, activity.admobParentView().getChildCount());
		assertFalse(offerShown());
		assertTrue(aboutText().contains("Thank you for going pro"));
	}

	@Test
	public void inventoryHoldingTheProPurchaseMakesTheUserPro() {
		startApp();
		activity.new BillingQueryListener().onQueryInventoryFinished(new IabResult(IabResult.OK, "owned"),
			new Inventory() {
				@Override public boolean hasPurchase(String sku) {
					return WavesActivity.SKU_PRO.equals(sku);
				}
			});
		assertTrue(activity._productInfo._isPro);
		// The flag must be in the preferences by the time the activity pauses.
		controller.pause();
		assertTrue(activity.getPreferences(0).getBoolean("PROKEY", false));
	}

	@Test
	public void marshallDeviceIsProWithoutAdOrOffer() {
		// Setting only the device maker makes the user pro, with no banner created and no offer
		// shown.
		ShadowBuild.setManufacturer("Zound Industries");
		startApp();
		assertTrue(activity._productInfo._isPro);
		assertEquals(0, activity.admobParentView().getChildCount());
		assertFalse(offerShown());
	}

	@Test
	public void bannerIsRebuiltOnAConfigurationChangeAndFollowsHideAndShow() {
		startApp();
		View before = banner();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the activity, so a new banner object must replace the
		// old one.
		controller.configurationChange(landscape);
		assertTrue(banner() instanceof AdView);
		assertNotSame(before, banner());
		// hideAd and showAd switch the visibility of the banner's parent layout.
		activity.hideAd();
		assertEquals(View.GONE, activity.admobParentView().getVisibility());
		activity.showAd();
		assertEquals(View.VISIBLE, activity.admobParentView().getVisibility());
	}
}
