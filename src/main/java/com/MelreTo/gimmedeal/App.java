/*
 * Application subclass that installs multidex support, creates an analytics tracker at startup and
 * keeps the application context in a static field. It also offers static helpers that store a
 * theme choice in preferences and apply it to an activity.
 */
package com.MelreTo.gimmedeal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.TypedValue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class App extends MultiDexApplication {
    /* The following line should be changed to include the correct property id. */
    private String PROPERTY_ID = "UA-00000000-0";

    /**
     * Null until onCreate runs. getAppContext returns this value.
     */
    private static Context appContext;

    public static int resolveThemeAttribute(Activity activity, int id) {
        TypedValue tv = new TypedValue();
        int value = 0;
        // Returns 0 when activity is null or the attribute cannot be resolved. Otherwise it
        // returns the resolved data word.
        if (activity != null && activity.getTheme().resolveAttribute(id, tv, true)) {
            value = tv.data;
        }
        return value;
    }

    public static int getThemeValue(SharedPreferences prefs) {
        return prefs.getInt("current_theme_val", 0);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void applyTheme(Activity currentActivity, SharedPreferences prefs) {
        int current = getThemeValue(prefs);
        // Values 0 and 1 select a style. Any other stored value leaves the activity's theme
        // unchanged.
        switch (current) {
            case 0:
                currentActivity.setTheme(R.style.AppTheme);
                break;
            case 1:
                currentActivity.setTheme(R.style.AppTheme1);
                break;
        }

    }

    public static void saveTheme(SharedPreferences prefs, int themeValue) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("current_theme_val", themeValue);
        // commit writes synchronously, so a following getThemeValue sees the new value.
        prefsEditor.commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    /* Identifies the tracker to be used by the app */
    Tracker tracker;
    GoogleAnalytics analytics;

    /**
     * Gets the tracker created in onCreate that is used to track the users actions.
     *
     * @return tracker to record actions.
     */
    public Tracker getTracker() {
        return this.tracker;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(PROPERTY_ID);
        // Queued analytics hits are dispatched every 30 seconds.
        analytics.setLocalDispatchPeriod(30);
        appContext = getApplicationContext();
    }
}
