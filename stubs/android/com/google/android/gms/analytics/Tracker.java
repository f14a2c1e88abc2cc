// Stand-in for Google Analytics' Tracker (needs the Play services app): a hit is logged, nothing is
// sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String propertyId;
	private String screenName;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> logged = new HashMap<String, String>(hit);
		logged.put("screen", screenName);
		Log.i("Tracker", propertyId + " " + logged);
	}
}
