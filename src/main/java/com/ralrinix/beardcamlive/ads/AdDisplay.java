/*
 * Requests one interstitial per call and shows it only from the load callback, so nothing appears
 * if loading fails.
 */
package com.ralrinix.beardcamlive.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralrinix.beardcamlive.R;

public class AdDisplay {

	/** Asks for an interstitial and shows it once it has loaded. */
	public static void show(Context context) {
		// It is declared final so the anonymous listener can capture it and show that same
		// instance.
		final InterstitialAd interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitialAd.show();
			}
		});
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}
}
