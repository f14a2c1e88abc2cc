package com.MelreTo.gimmedeal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

// Daily 9am alarm receiver that clears the record of near-deal notifications already sent
public class AlarmDaily extends WakefulBroadcastReceiver {
    /**
     * used to determine is this alarm subscribed to inexact alarm event
     */
    public static boolean scheduled = false;

    public static void scheduleDaily(SharedPreferences preferences, AlarmManager am, Context context) {
        Intent intent = new Intent(context, AlarmDaily.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.cancel(pendingIntent);
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        if (currentHour >= 9)
            now.add(Calendar.DAY_OF_YEAR, 1);

        // Set the alarm here.
        now.set(Calendar.HOUR_OF_DAY, 9);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        AlarmDaily.scheduled = true;
    }


    /**
     * At 9am clears the record of near-deal notifications already sent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefLibrary),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("neardeal_notification_already_sent", "");
        editor.commit();
    }
}
