// Stand-in for the AdColony SDK's video ad (not served; an ad network can't be reached here): no
// ad is ever ready, and showing one ends the attempt at once.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {

	private AdColonyAdListener listener;

	public AdColonyVideoAd(String zoneId) {
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
		if (listener != null) {
			listener.onAdColonyAdAttemptFinished(this);
		}
	}
}
