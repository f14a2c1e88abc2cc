/*
 * Runs on each repeating alarm to decide whether to ask for the device location for nearby deals.
 * handleCommand checks the near-deal setting and the 2am to 9am night window, takes a partial wake
 * lock, and then either spends one of the remaining location-only runs or registers for a single
 * accelerometer reading. onSensorChanged compares that reading with the previous one. The previous
 * reading and the run counter are static, so they outlive each service instance, since every run
 * ends with stopSelf. A still device refills the counter from sendLoop and starts a location fetch
 * that is handed the wake lock, while a moving device releases the lock.
 */
package com.MelreTo.gimmedeal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.MelreTo.gimmedeal.sensor.Acceleration;

import java.util.Calendar;

/**
 * Reads the accelerometer each time its alarm fires. When the device is still, a location fetch is started
 * and repeated on the next runs without taking a new reading.
 */
public class AlarmAcceleratorService extends Service implements SensorEventListener {

    public static float triggerValue;
    public static float accelerationDelta;
    /**
     * scheduleAlarm sets this to true and cancelAlarm sets it to false. dailyScheduled is set only
     * once a 9am schedule has been made.
     */
    public static boolean scheduled = false;
    public static boolean dailyScheduled = false;
    /**
     * Number of location-only runs granted after each still reading. It defaults to 10.
     */
    private static int sendLoop;
    /**
     * Previous accelerometer reading, kept static so it survives between service runs. It is null
     * until the first reading is taken.
     */
    private static Acceleration lastReading;
    /**
     * Counts down the runs that skip the sensor. onSensorChanged refills it from sendLoop.
     */
    private static int remainingLoops;
    private SharedPreferences preferences;
    private NearDealLocator locator;
    /**
     * Partial wake lock held from handleCommand until the reading is judged. On the still path it
     * is passed to the locator instead of being released here.
     */
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Alarm interval in seconds for the near-deal radius; radii above 400 keep the given value.
     */
    public static int getIntervalForRadius(SharedPreferences preferences, int defaultInterval) {
        // The bands are checked in order. A radius of 300 gives 35 seconds, 150 gives 25 and 80
        // gives 20. A radius of exactly 250 takes the 25-second band, and 500 falls through every
        // band and returns defaultInterval.
        int interval = defaultInterval;
        int radius = preferences.getInt("neardeal_radius", ServerConfig.DEFAULT_NEARDEAL_RADIUS);
        if (radius > 250 && radius <= 400)
            interval = 35;
        else if (radius > 100 && radius <= 250) {
            interval = 25;
        } else if (radius <= 100) {
            interval = 20;
        }
        return interval;
    }

    private void handleCommand(Intent intent) {
        boolean notification = preferences.getBoolean("neardeal_notification", true);
        // Turning near-deal notifications off stops the repeating alarm as well as this run, so no
        // readings occur until scheduleAlarm is called again.
        if (!notification) {
            AlarmAcceleratorService.cancelAlarm(preferences, (AlarmManager) getSystemService(ALARM_SERVICE), getApplicationContext());
            stopSelf();
            return;
        }

        // Between 2:00 and 8:59 the alarm is re-registered to start at 9:00, and no reading is
        // taken and no wake lock is acquired.
        if (isNightTime()) {
            //stop broadcast acceleration readings till morning
            AlarmAcceleratorService.scheduleAlarm(preferences, (AlarmManager) getSystemService(ALARM_SERVICE), getApplicationContext(), true);
            stopSelf();
            return;
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A lock left from an earlier command on this instance is released before a new one is
            // made, so locks do not pile up.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
            wakeLock.acquire();

            // While runs remain from the last still reading, the location is fetched again without
            // consulting the sensor. With sendLoop at 10, that means ten fetch-only runs after
            // each still reading.
            if (remainingLoops > 0) {
                --remainingLoops;

                locator.acquireLocation(wakeLock);
                stopSelf();
                return;
            } else {
                // The lock stays held until onSensorChanged receives the reading.
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }

        }
    }

    /**
     * Called from onCreate, so values saved in preferences take effect for the next service
     * instance. The defaults are 1.0, 0.5 and 10.
     */
    private static void loadSettings(SharedPreferences preferences) {
        triggerValue = preferences.getFloat("TriggerValue", 1.0F);
        accelerationDelta = preferences.getFloat("AccDelta", 0.5F);
        sendLoop = preferences.getInt("SendLoop", 10);
    }

    public static void cancelAlarm(SharedPreferences preferences, AlarmManager am, Context context) {
        Intent intent = new Intent(context, AlarmAcceleratorService.class);
        // The intent and request code 0 match those built in scheduleAlarm, so this PendingIntent
        // identifies the same alarm and cancel removes it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        am.cancel(pendingIntent);
        AlarmAcceleratorService.scheduled = false;
    }

    public static void scheduleAlarm(SharedPreferences preferences, AlarmManager am, Context context, boolean untilMorning) {
        AlarmAcceleratorService.scheduled = true;
        boolean notification = preferences.getBoolean("neardeal_notification", true);
        Intent intent = new Intent(context, AlarmAcceleratorService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        am.cancel(pendingIntent); //cancel any earlier registration before scheduling a new one
        if (notification) {
            // The first run is at 9:00 on today's date, with the current seconds left as they are.
            // handleCommand calls this only in the 2am to 9am window, so 9:00 is later that same
            // day.
            if (untilMorning) { //9am schedule
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());

                // Set the alarm here.
                now.set(Calendar.HOUR_OF_DAY, 9);
                now.set(Calendar.MINUTE, 0);
                // Repeats use the radius interval in milliseconds. For example, a 150 radius with
                // the default of 60 gives 25 * 1000 = 25000 ms.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(),
                        getIntervalForRadius(preferences, 60) * 1000, pendingIntent);
                AlarmAcceleratorService.dailyScheduled = true;

            } else {
                // Otherwise the first run comes 30 seconds from now on the boot-time clock, which
                // keeps counting during sleep. The inexact repeat lets the system batch runs.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30 * 1000,
                        getIntervalForRadius(preferences, 60) * 1000, pendingIntent);
            }
        }
    }

    private boolean isNightTime() {
        boolean isNight = false;
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Hours 2 through 8 count as night, and 9:00 exactly is day.
        if (hour >= 2 && hour < 9) {
            isNight = true;
        }
        return isNight;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = getSharedPreferences(getString(R.string.prefLibrary),
                Context.MODE_PRIVATE);
        locator = new NearDealLocator(this);

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            // If there's no accelerometer, then we can't do anything here.
            stopSelf();
        }

        loadSettings(preferences);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY asks the system to restart the service if it is killed. handleCommand never
        // reads the intent, so a restart takes the same path.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Unregistering on the first event limits each run to a single reading.
            sensorManager.unregisterListener(this);

            float vX = event.values[0];
            float vY = event.values[1];
            float vZ = event.values[2];
            Acceleration currentReading = new Acceleration(vX, vY, vZ);
            boolean showToast = preferences.getBoolean("neardeal_toast", false);

            if (showToast) {
                double accelerationSquareRoot = currentReading.magnitude();
                double diff = currentReading.differenceFrom(AlarmAcceleratorService.lastReading);
                String message = "X:" + String.format("%.02f", vX) + "  Y:" + String.format("%.02f", vY)
                        + "  ACC:" + String.format("%.02f", accelerationSquareRoot)
                        + " ABS:" + String.format("%.02f", diff);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

            // The first reading ever, or one that is close to the previous reading while isMoving
            // is false, counts as still. The counter is refilled before the fetch, so the next
            // sendLoop runs skip the sensor.
            if (lastReading == null || (currentReading.isCloseTo(lastReading) && !currentReading.isMoving())) {
                AlarmAcceleratorService.remainingLoops = sendLoop;
                AlarmAcceleratorService.lastReading = currentReading;

                locator.acquireLocation(wakeLock);
            } else {
                // A moving reading still becomes the comparison point, so stillness is judged
                // between consecutive alarm runs.
                AlarmAcceleratorService.lastReading = currentReading;
                this.wakeLock.release();
                this.wakeLock = null;
            }

            stopSelf();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
