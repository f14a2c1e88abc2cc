// Stand-in for the AdColony SDK (not served; an ad network can't be reached here): it keeps the
// activity it is configured with, to tell a tablet from a phone.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

	private static Activity activity;

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		AdColony.activity = activity;
	}

	public static boolean isTablet() {
		return activity != null
				&& activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
		AdColony.activity = activity;
	}
}
