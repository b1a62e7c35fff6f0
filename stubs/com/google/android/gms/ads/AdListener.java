// Stand-in for Google Mobile Ads (AdListener): the events of an AdView the app reacts to (an ad
// loaded, an ad opened on a tap); the stand-in AdView loads no ad, so neither comes.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
