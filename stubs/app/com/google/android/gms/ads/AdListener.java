// Stand-in for Google's ads library (not served here, and an ad service is not rebuilt):
// the events a banner reports to its listener. Each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdImpression() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
