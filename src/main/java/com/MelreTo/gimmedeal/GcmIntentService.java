/*
 * Handles incoming push messages, decides whether each deal may be shown, and reports shown deals
 * back to the server. onHandleIntent sorts messages by GCM type and passes ordinary messages to
 * processNotification. For near deals that method applies a daily cap. For other deals it applies
 * the food rules: a spacing interval, quiet hours, a distance limit, a duplicate check and a daily
 * cap. Counters and last-delivery times live in shared preferences and are committed just before a
 * notification is shown. A "SEND_RECEIPT" result starts a background form POST of the deal id and
 * type when a network is connected.
 */
package com.MelreTo.gimmedeal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.MelreTo.gimmedeal.filter.DealNotification;
import com.MelreTo.gimmedeal.filter.SentNotificationStore;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * This service used by GCM receiver and handles notification and sendin status back to server
 */
public class GcmIntentService extends IntentService {

    private SharedPreferences preferences;
    /**
     * Cap on active minutes per day, which is 14 hours. It is also the value used when quiet time
     * is off.
     */
    private static int defaultMaxMinutes = 840;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Seconds between food notifications, spreading the daily limit over the active minutes.
     */
    private static int getNotificationInterval(int maxNotificationsPerDay, boolean enableSilentTime,
                                               int fromHour, int fromMinute, int toHour, int toMinute) {
        // For example, quiet time from 2:00 to 9:00 leaves 1020 active minutes, capped to 840. A
        // limit of 10 per day then gives 840 * 60 / 10 = 5040 seconds between food notifications.
        int minutesInDay = minutesBetween(enableSilentTime, fromHour, fromMinute, toHour, toMinute);
        // A limit of 0 or less gives 0, so any gap longer than 0 seconds passes the interval
        // check.
        return maxNotificationsPerDay > 0 ? (minutesInDay * 60) / maxNotificationsPerDay : 0;
    }

    private static int minutesBetween(boolean enableSilentTime, int fromHour, int fromMinute,
                                      int toHour, int toMinute) {

        if (!enableSilentTime) {
            return defaultMaxMinutes;
        }
        boolean nightMode = false;
        int hourFrom;
        int hourTo;
        int minuteFrom;
        int minuteTo;
        // When fromHour is later than toHour, the quiet span crosses midnight and the span from
        // toHour to fromHour is the active time itself. Otherwise, including equal hours, the
        // operands are swapped and the quiet length is later subtracted from a full day.
        if (fromHour > toHour) {
            nightMode = true;
            hourFrom = fromHour;
            minuteFrom = fromMinute;
            hourTo = toHour;
            minuteTo = toMinute;
        } else {
            hourFrom = toHour;
            minuteFrom = toMinute;
            hourTo = fromHour;
            minuteTo = fromMinute;
        }

        int minutes = 0;
        int hourDif = hourFrom - hourTo;
        int minuteDif = minuteFrom - minuteTo;

        // Borrows an hour when the minute difference is negative. For example, 22:10 back to 7:40
        // gives 15 hours and -30 minutes, which becomes 14 hours 30 minutes.
        if (minuteDif < 0) {
            hourDif = hourDif - 1;
            minuteDif = minuteDif + 60;
        }
        minutes = minutes + (hourDif * 60); // convert hours to minutes
        minutes = minutes + minuteDif; // add minutes
        // when opposite, period is crossing night
        if (!nightMode) {
            // For example, quiet time from 2:00 to 9:00 gives 420 minutes here, so 1440 - 420 =
            // 1020 active minutes.
            minutes = (60 * 24) - minutes;
        }
        // Both modes are capped, so 1020 becomes 840.
        if (minutes > defaultMaxMinutes) {
            minutes = defaultMaxMinutes;
        }
        return minutes;
    }

    /**
     * Shows the pushed deal if the user's settings allow it; returns "SEND_RECEIPT" when it was shown.
     */
    public static String processNotification(Bundle bundle, SharedPreferences preferences,
                                             DealNotifier deliveryNotifier, Context context) {
        String title = bundle.getString("title");
        String text = bundle.getString("message");
        String dealId = bundle.getString("deal_id");
        String category = bundle.getString("category");
        String storeName = bundle.getString("merchant");
        String notificationType = bundle.getString("notification_type");
        String dealLatitude = bundle.getString("lat");
        String dealLongitude = bundle.getString("lon");

        boolean foodEnabled = preferences.getBoolean("notification_food", true);
        boolean neardealEnabled = preferences.getBoolean("neardeal_notification", true);

        // With both kinds disabled, nothing is shown and no receipt is sent.
        if (!foodEnabled && !neardealEnabled) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        // Days are tracked by day of the year in local time. All count resets and new-day checks
        // compare these numbers.
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        int thisHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        long thisFullDate = calendar.getTimeInMillis();
        int maxDistance = preferences.getInt("food_radius", ServerConfig.DEFAULT_FOOD_RADIUS);
        int maxNotificationsPerDay = preferences.getInt("food_limit_day", ServerConfig.DEFAULT_FOOD_LIMIT_DAY);
        boolean enableVibration = preferences.getBoolean("food_vibrate", false);
        boolean foodSilent = preferences.getBoolean("food_silent", true);


        boolean enableSilentTime = preferences.getBoolean("food_quiet_time", true);
        int fromHour = preferences.getInt("food_from_hour", 2);
        int fromMinute = preferences.getInt("food_from_minute", 0);
        int toHour = preferences.getInt("food_to_hour", 9);
        int toMinute = preferences.getInt("food_to_minute", 0);
        int lastDeliveredHour = preferences.getInt("last_notification_hour", 0);
        int lastDeliveredDay = preferences.getInt("last_notification_day", 0);
        long lastDeliveredFullDate = preferences.getLong("last_notification_full_date", 0);

        int notificationInterval = getNotificationInterval(maxNotificationsPerDay, enableSilentTime,
                fromHour, fromMinute, toHour, toMinute);

        // Type "1" is a near deal, and any other type takes the food path.
        if (notificationType.equals("1")) {
            if (!neardealEnabled) {
                return "";
            }
            boolean neardealVibrate = preferences.getBoolean("neardeal_vibrate", true);
            boolean neardealSilent = preferences.getBoolean("neardeal_silent", false);
            int maxSend = preferences.getInt("neardeal_limit_day", 100);
            int nearDealCount = preferences.getInt("neardeal_notification_count", 0);
            int nearDealLastDay = preferences.getInt("neardeal_notification_lastday", 0);
            boolean send = false;

            // A negative neardeal_limit_day means no limit. Otherwise the count resets on a new
            // day. On the same day sending stops at the limit: a limit of 3 allows the first three
            // deals and blocks the fourth.
            if (maxSend < 0) {
                send = true;
            } else if (today != nearDealLastDay) {
                nearDealCount = 0; //means we sent before current day, so reset counter to 0 because its different day
                send = true;
            } else {
                if (nearDealCount >= maxSend) {
                    send = false;
                } else {
                    send = true;
                }
            }


            // The count and day are committed before the notification is shown. When send is
            // false, control falls through to the empty result at the end.
            if (send) {
                SharedPreferences.Editor editor = preferences.edit();
                nearDealCount = nearDealCount + 1;
                editor.putInt("neardeal_notification_count", nearDealCount);
                editor.putInt("neardeal_notification_lastday", today);
                editor.commit();

                deliveryNotifier.showNotification(bundle, neardealVibrate, neardealSilent, 1);
                return "SEND_RECEIPT";
            }
        } else {
            if (!foodEnabled) {
                return "";
            }
            // A new delivery day skips only the spacing interval. Quiet hours, distance, the
            // duplicate check and the daily cap still apply.
            boolean isNewDay = isNewNotificationDay(lastDeliveredDay, lastDeliveredHour, today, thisHour);

            if (!isNewDay) {
                if (!isIntervalElapsed(lastDeliveredFullDate, thisFullDate, notificationInterval)) {
                    return "";
                }
            }

            // Quiet hours apply only when food_quiet_time is on.
            if (enableSilentTime && isInQuietTime(thisHour, currentMinute, fromHour, fromMinute, toHour, toMinute)) {
                return "";
            }

            float distance = 0;

            // Without deal coordinates the distance stays 0 and passes any non-negative radius.
            if (!dealLatitude.equals("") && !dealLongitude.equals("")){
                Location dealLocation = new Location("");
                dealLocation.setLatitude(Double.parseDouble(dealLatitude));
                dealLocation.setLongitude(Double.parseDouble(dealLongitude));

                Location userLocation = new Location("");
                // When no user position has been saved, fixed default coordinates are used.
                userLocation.setLatitude(Double.parseDouble(preferences.getString("android_user_lat", "45.523076")));
                userLocation.setLongitude(Double.parseDouble(preferences.getString("android_user_lon", "-122.679828")));
                // meters to miles
                distance = userLocation.distanceTo(dealLocation) * 0.0006213712f;
            }

            // The distance is in miles, computed as meters times 0.0006213712, so 1609 m is about
            // 1.0 mile. It is compared with food_radius.
            if (distance > maxDistance) {
                return "";
            }
            SentNotificationStore store = SentNotificationStore.getInstance(context);
            DealNotification notification = new DealNotification(storeName, category, 0, dealId, title, text);
            // A deal that the store already recorded is not shown again, whatever the counters
            // say.
            if (store.wasSent(notification)) {
                return "";
            }
            int deliveredToday = preferences.getInt("food_notification_count", 0);
            int lastDay = preferences.getInt("last_notification_day", 0);

            // A negative daily limit skips the cap. Otherwise the count restarts when the saved
            // day differs from today.
            if (maxNotificationsPerDay >= 0) {
                if (today != lastDay) {
                    deliveredToday = 0;
                } else {
                    if (deliveredToday >= maxNotificationsPerDay) {
                        return "";
                    }
                }
            }

            // Hour, day and full time are saved together, so the next call's new-day and interval
            // checks measure from this delivery.
            SharedPreferences.Editor editor = preferences.edit();
            deliveredToday = deliveredToday + 1;
            editor.putInt("food_notification_count", deliveredToday);
            editor.putInt("last_notification_hour", thisHour);
            editor.putInt("last_notification_day", today);
            editor.putLong("last_notification_full_date", thisFullDate);

            editor.commit();

            // The deal is recorded only after every check has passed, so deals that were skipped
            // can still be shown later.
            store.save(notification);

            deliveryNotifier.showNotification(bundle, enableVibration, foodSilent, 0);

            return "SEND_RECEIPT";
        }


        // Reached only when a near deal is over its daily limit.
        return "";
    }

    /**
     * Day-of-year comparisons that use 4am as the edge of a delivery day. For example, a delivery
     * at 23:00 on day 100 and now 2:00 on day 101 match no condition, so the interval check still
     * applies.
     */
    private static boolean isNewNotificationDay(int lastDeliveryDay, int lastDeliveryHour, int day, int hour) {
        boolean newDay = false;
        if (lastDeliveryDay == day && lastDeliveryHour < 4 && hour >= 4) { //notified before 4am, notify now after 4am today
            newDay = true;
        }
        if (lastDeliveryDay + 1 == day && hour >= 4) { //notified yesterday, consider sending again now after 4am today
            newDay = true;
        }
        if (lastDeliveryDay + 1 == day && hour < 4 && lastDeliveryHour < 4) {
            //notified yesterday before 4am, consider sending again now before 4am today
            newDay = true;
        }
        // This condition also holds across a year change, where the day number drops, for example
        // from 365 to 1.
        if (Math.abs(lastDeliveryDay - day) > 1) { //day to day more than 1 day apart
            newDay = true;
        }
        return newDay;
    }

    public static boolean isInQuietTime(int currentHour, int currentMinute, int fromHour, int fromMinute,
                                        int toHour, int toMinute) {

        // Quiet span across midnight, for example 22:30 to 7:15. Hours 23 through 6 are quiet,
        // hour 22 is quiet from minute 30, and hour 7 is quiet up to minute 15.
        if (fromHour > toHour) {

            if (fromHour < currentHour || currentHour < toHour) { //night time
                return true;
            }

            if ((fromHour == currentHour || currentHour == toHour)) {
                // at the start hour, quiet from the start minute
                if (currentHour == fromHour && currentMinute >= fromMinute) {
                    return true;
                }
                // at the end hour, quiet up to the end minute
                if (currentHour == toHour && currentMinute <= toMinute) {
                    return true;
                }
            }

        } else { //day time
            // in the start hour, quiet from the start minute
            if (fromHour <= currentHour && currentHour <= toHour
                    && (currentHour > fromHour || currentMinute >= fromMinute)) {
                // at least an hour before the end hour
                if (toHour - currentHour >= 1) {
                    // For example, with 2:00 to 9:00, 5:30 is quiet here because the end hour is
                    // more than an hour away. In the end hour, 9:00 is still quiet but 9:10 is
                    // not.
                    return true;
                }
                // in the end hour, quiet up to the end minute
                if (currentMinute <= toMinute) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether more seconds than the interval have passed since the last delivery.
     */
    private static boolean isIntervalElapsed(long lastDeliveryTime, long currentTime, int notificationInterval) {
        // Milliseconds are truncated to whole seconds. A last delivery at 10:00:00 and now
        // 11:24:00 gives 5040 seconds, which does not pass an interval of 5040 because the test is
        // strict.
        long delta = currentTime - lastDeliveryTime;
        long secondsSinceLastDelivery = delta / 1000;
        return secondsSinceLastDelivery > notificationInterval;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        preferences = getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        DealNotifier deliveryNotifier = new DealNotifier(this);
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // With empty extras nothing is handled, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                deliveryNotifier.onSendError(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                deliveryNotifier.onMessagesDeleted(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String receiptToSend = processNotification(extras, preferences, deliveryNotifier, getApplicationContext());
                //send receipt to server

                if ("SEND_RECEIPT".equals(receiptToSend)) {
                    String urlPostReceipt = "http://" + ServerConfig.SERVER_HOST + "/admin/deal_received.php";
                    //create & send post request
                    String dealId = extras.getString("deal_id");
                    String notificationType = extras.getString("notification_type");
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, hence the null
                    // check.
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                    // Send the receipt only when a network is available.
                    if (isConnected) {
                        // The parameters must stay in the order url, dealId, notificationType,
                        // because requestReceipt reads them by position.
                        new ReceiptTask().execute(urlPostReceipt, dealId, notificationType);
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Static nested class, so it holds no reference to the service.
     */
    private static class ReceiptTask extends AsyncTask {


        private String postReceipt(String url, String dealId, String notificationType) {
            String result = null;

            // Any exception during the POST yields null, and the receipt is not retried.
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("deal_id", dealId));
                nameValuePairs.add(new BasicNameValuePair("notification_type", notificationType));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Setting HTTP Header
                httpPost.setHeader("Accept", "application/json");
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);
            } catch (UnknownHostException e) {
                result = null;
            } catch (IOException e) {
                result = null;
            } catch (Exception e) {
                result = null;
            }
            return result;
        }


        protected String requestReceipt(String... params) {
            String url = params[0];
            String dealId = params[1];
            String notificationType = params[2];
            return postReceipt(url, dealId, notificationType);
        }

        protected void onReceiptResult(String data) {
            if (data != null && !data.equals("")) {
                // the server response is not used
            }
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask passes Object[], which copyOf converts to String[]; a non-String element
            // would throw ArrayStoreException.
            return requestReceipt(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            onReceiptResult((String) result);
        }
    }
}
