package com.MelreTo.gimmedeal.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.MelreTo.gimmedeal.AlarmAcceleratorService;
import com.MelreTo.gimmedeal.App;
import com.MelreTo.gimmedeal.R;
import com.MelreTo.gimmedeal.ResultCallback;

/**
 * After the first near-deal report of the morning, puts the near-deal alarm back on its daytime
 * schedule and hands the callback what it scheduled.
 */
public class NextAlarmScheduler {

	public NextAlarmScheduler(ResultCallback callback) {
		Context context = App.getAppContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		AlarmAcceleratorService.scheduleAlarm(prefs, alarmManager, context, false);
		callback.onResult(new DealResult(AlarmAcceleratorService.getIntervalForRadius(prefs, 60)));
	}
}
