// Stand-in for the store's in-app billing helper: the store's billing service is not served
// here and is not rebuilt. It answers as a store would for a user who has paid nothing: setup
// succeeds, an inventory query holds no purchase and lists each queried product at the
// stand-in store's price, and a purchase flow opens the purchase screen and, whatever comes
// back from it, ends in failure. It keeps no key and checks none. Answers arrive later on the
// main thread, as the real helper's do.
package com.velmevel.waves.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	/** Action of the stand-in store's purchase screen. */
	public static final String ACTION_PURCHASE = "com.velmevel.waves.billing.PURCHASE";
	/** The stand-in store's price of every product. */
	public static final String STORE_PRICE = "$1.99";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _disposed = false;
	private int _requestCode = -1;
	private OnIabPurchaseFinishedListener _purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus)
				inventory.addSkuDetails(sku, new SkuDetails(STORE_PRICE));
		}
		post(new Runnable() {
			@Override public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		_requestCode = requestCode;
		_purchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != _requestCode || _purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = _purchaseListener;
		_purchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, "The stand-in store sells nothing."), null);
		return true;
	}

	public void dispose() {
		_disposed = true;
		_purchaseListener = null;
	}

	private void post(final Runnable answer) {
		_handler.post(new Runnable() {
			@Override public void run() {
				if (!_disposed)
					answer.run();
			}
		});
	}
}
