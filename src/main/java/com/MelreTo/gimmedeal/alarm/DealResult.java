package com.MelreTo.gimmedeal.alarm;

import android.content.SharedPreferences;

/**
 * What NextAlarmScheduler scheduled: the near-deal alarm's daytime interval, in seconds.
 */
public class DealResult {

	private final int intervalSeconds;

	public DealResult(int intervalSeconds) {
		this.intervalSeconds = intervalSeconds;
	}

	public void applyTo(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("neardeal_alarm_interval", intervalSeconds);
		editor.commit();
	}
}
