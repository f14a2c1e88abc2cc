// Stand-in for the Vungle SDK (not served; an ad network can't be reached here): there is no ad to
// play, which is logged.
package com.vungle.publisher;

import android.util.Log;

public class VunglePub {

	private static final VunglePub instance = new VunglePub();

	public static VunglePub getInstance() {
		return instance;
	}

	public void playAd() {
		Log.i("VunglePub", "playAd: no ad to play");
	}
}
