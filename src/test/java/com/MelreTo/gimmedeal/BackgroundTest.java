/*
 * Robolectric tests, run through AppTestRunner, of the background paths: GCM registration and push
 * delivery, the filters in GcmIntentService.processNotification, DealNotifier's notifications,
 * AlarmAcceleratorService's location reports and alarm scheduling, and the Acceleration
 * arithmetic. Each test starts from the preferences TestSupport.freshApp returns and undoes its
 * time zone change in tearDown. Posts to the deal server are read back from
 * TestSupport.server().received(path), counted from the size taken before the action, so only the
 * new entries are checked.
 */
package com.MelreTo.gimmedeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.MelreTo.gimmedeal.filter.DealNotification;
import com.MelreTo.gimmedeal.filter.SentNotificationStore;
import com.MelreTo.gimmedeal.sensor.Acceleration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class BackgroundTest {

	private Application app;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		prefs = TestSupport.freshApp(12);
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		TestSupport.restoreTimeZone();
	}

	/** A pushed deal's extras, as GCM delivers them. */
	private static Bundle message(String id, String type, String days) {
		// Every value is a string, as GCM extras are. Type "0" is held by the food switch and "1"
		// by the near-deal switch, as the switch test shows, and the deal sits 0.01 degrees north
		// of the user.
		Bundle extras = new Bundle();
		extras.putString("title", "Deal " + id);
		extras.putString("message", "Half off at Shop " + id);
		extras.putString("deal_id", id);
		extras.putString("category", "Food");
		extras.putString("merchant", "Shop " + id);
		extras.putString("notification_type", type);
		extras.putString("lat", String.valueOf(TestSupport.USER_LAT + 0.01));
		extras.putString("lon", String.valueOf(TestSupport.USER_LON));
		extras.putString("deal_location", "1 Main St");
		extras.putString("zip_code", "97205");
		extras.putString("deal_days", days);
		extras.putString("deal_time", "11:00 AM - 02:00 PM");
		extras.putString("website", "www.example.com/" + id);
		return extras;
	}

	private String process(Bundle message) {
		// Runs the filter directly, with no broadcast or service: "SEND_RECEIPT" means the deal
		// was let through and "" that it was held back.
		return GcmIntentService.processNotification(message, prefs, new DealNotifier(app), app);
	}

	private static List<Map<String, String>> received(String path) throws Exception {
		return TestSupport.server().received(path);
	}

	@Test
	public void firstStartRegistersForPushAndKeepsTheUserIdTheServerAnswers() throws Exception {
		int before = received("/admin/android_user_registration.php").size();
		// Setup runs onCreate, which starts GcmRegistrationService when no registration is stored;
		// Robolectric only records that start, so onHandleIntent is called by hand.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GcmRegistrationService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(GcmRegistrationService.class, start).create().get().onHandleIntent(start);

		final GcmRegistrationStore store = new GcmRegistrationStore(app);
		// The registration post runs off the main thread, so the test waits until the user id the
		// server answered has been saved.
		TestSupport.idleUntil(() -> !store.loadRegistration().getUserId().isEmpty());
		List<Map<String, String>> posted = received("/admin/android_user_registration.php");
		assertEquals(before + 1, posted.size());
		assertEquals("https", posted.get(before).get("scheme"));
		GcmRegistration saved = store.loadRegistration();
		assertEquals(posted.get(before).get("registration_id"), saved.getRegistrationId());
		assertEquals(posted.get(before).get("user_id"), saved.getUserId());
		assertEquals(1, saved.getAppVersion());

		// A stored app version other than the installed one makes loadRegistration give null,
		// which sends the next MainActivity start back to registration.
		app.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE).edit().putInt("Gcm.AppVersion", 7).commit();
		assertNull(store.loadRegistration());
	}

	@Test
	public void pushedNearDealIsNotifiedWithItsActionsAndReceipt() throws Exception {
		int before = received("/admin/deal_received.php").size();
		// The GCM receive action with the package as its category reaches GcmBroadcastReceiver,
		// which hands the intent on to GcmIntentService; the days string lists every weekday.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtras(message("42", "1", "M T W Th F Sat Sun "));
		app.sendBroadcast(push);
		// Idling the main looper delivers the broadcast, and the started service is then run by
		// hand.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handOn = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handOn.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, handOn).create().get().onHandleIntent(handOn);

		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Deal 42", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half off at Shop 42", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, shown.actions.length);
		assertEquals("Map", shown.actions[0].title.toString());
		assertEquals("Share", shown.actions[1].title.toString());
		assertEquals("Web", shown.actions[2].title.toString());
		assertEquals(NotificationCompat.PRIORITY_HIGH, shown.priority);
		assertEquals(Uri.parse("android.resource://com.MelreTo.gimmedeal/" + R.raw.neardeal_sound), shown.sound);

		// The receipt is posted asynchronously and carries the deal's id and type.
		TestSupport.idleUntil(() -> received("/admin/deal_received.php").size() == before + 1);
		Map<String, String> receipt = received("/admin/deal_received.php").get(before);
		assertEquals("42", receipt.get("deal_id"));
		assertEquals("1", receipt.get("notification_type"));
	}

	@Test
	public void notificationsFollowTheOnOffSwitchesAndQuietTime() {
		// With both switches off both types are held back; turning food on lets only type "0"
		// through, as the near-deal switch is still off.
		prefs.edit().putBoolean("notification_food", false).putBoolean("neardeal_notification", false).commit();
		assertEquals("", process(message("1", "0", "")));
		assertEquals("", process(message("2", "1", "")));
		prefs.edit().putBoolean("notification_food", true).commit();
		assertEquals("", process(message("3", "1", "")));
		assertEquals("SEND_RECEIPT", process(message("4", "0", "")));

		// it is noon: a quiet time around it holds food deals back
		prefs.edit().putInt("food_from_hour", 11).putInt("food_to_hour", 13).putInt("last_notification_day", 0).commit();
		assertEquals("", process(message("5", "0", "")));

		// across midnight, 22:00 to 6:00
		assertTrue(GcmIntentService.isInQuietTime(23, 30, 22, 0, 6, 0));
		assertTrue(GcmIntentService.isInQuietTime(5, 59, 22, 0, 6, 0));
		assertFalse(GcmIntentService.isInQuietTime(6, 30, 22, 0, 6, 0));
		// 22:00 lies before a 22:30 start.
		assertFalse(GcmIntentService.isInQuietTime(22, 0, 22, 30, 6, 0));
		assertFalse(GcmIntentService.isInQuietTime(12, 0, 22, 0, 6, 0));
		// within a day, 13:00 to 15:30
		assertTrue(GcmIntentService.isInQuietTime(14, 10, 13, 0, 15, 30));
		// 15:20 is inside 13:00 to 15:30, 15:45 is past its end and 12:59 comes before its start.
		assertTrue(GcmIntentService.isInQuietTime(15, 20, 13, 0, 15, 30));
		assertFalse(GcmIntentService.isInQuietTime(15, 45, 13, 0, 15, 30));
		assertFalse(GcmIntentService.isInQuietTime(12, 59, 13, 0, 15, 30));
	}

	@Test
	public void foodDealsKeepTheIntervalDistanceAndDailyLimit() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// delivered a minute ago, today: the day's 840 minutes spread over 5 deals are not over
		prefs.edit().putInt("last_notification_day", today).putInt("last_notification_hour", 11)
				.putLong("last_notification_full_date", System.currentTimeMillis() - 60000).commit();
		assertEquals("", process(message("1", "0", "")));

		// delivered before 4am today: a new notification day, the interval no longer holds
		prefs.edit().putInt("last_notification_hour", 3).commit();
		// One degree of latitude is about 69 miles, far past the default 3-mile food radius, so
		// the distance is what holds this deal back.
		Bundle far = message("2", "0", "");
		far.putString("lat", String.valueOf(TestSupport.USER_LAT + 1));
		assertEquals("", process(far));

		// A count of 5 reaches the default daily limit of 5. With NO_FOOD_LIMIT_DAY the same deal
		// passes and the count goes to 6.
		prefs.edit().putInt("food_notification_count", 5).commit();
		assertEquals("", process(message("3", "0", "")));
		prefs.edit().putInt("food_limit_day", ServerConfig.NO_FOOD_LIMIT_DAY).commit();
		assertEquals("SEND_RECEIPT", process(message("3", "0", "")));
		assertEquals(6, prefs.getInt("food_notification_count", 0));
	}

	@Test
	public void aMessageIsSentOnceAMonth() {
		assertEquals("SEND_RECEIPT", process(message("1", "0", "")));
		// Hour 0 puts the last delivery before 4am, as in the test above, so the interval no
		// longer applies and the repeated deal 1 is held back as already sent.
		prefs.edit().putInt("last_notification_hour", 0).commit();
		assertEquals("", process(message("1", "0", "")));

		// Merchant, category, type, id, title and message, matching deal 1 above.
		DealNotification sent = new DealNotification("Shop 1", "Food", 0, "1", "Deal 1", "Half off at Shop 1");
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// (month + 1) % 12 is next month, wrapping December to January. With that month stored
		// wasSent gives false, and it still does once the current month is put back.
		prefs.edit().putInt("notification_sent_last_month", (month + 1) % 12).commit();
		assertFalse(SentNotificationStore.getInstance(app).wasSent(sent));
		prefs.edit().putInt("notification_sent_last_month", month).commit();
		assertFalse(SentNotificationStore.getInstance(app).wasSent(sent));

		// a title without a message is looked up by the title; with neither, nothing matches
		SentNotificationStore.getInstance(app).save(sent);
		assertFalse(SentNotificationStore.getInstance(app).wasSent(new DealNotification("Shop 9", "Food", 0, "9", "Deal 9", "")));
		assertFalse(SentNotificationStore.getInstance(app).wasSent(new DealNotification("", "Food", 0, "10", "", "")));
	}

	@Test
	public void nearDealsKeepTheirDailyCount() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// A limit of 2 with a count of 2 for today holds deal 1 back. Dating the count to
		// yesterday starts a new day, so the deal passes and the count restarts at 1.
		prefs.edit().putInt("neardeal_limit_day", 2).putInt("neardeal_notification_count", 2)
				.putInt("neardeal_notification_lastday", today).commit();
		assertEquals("", process(message("1", "1", "")));
		prefs.edit().putInt("neardeal_notification_lastday", today - 1).commit();
		assertEquals("SEND_RECEIPT", process(message("1", "1", "")));
		assertEquals(1, prefs.getInt("neardeal_notification_count", 0));
		// A limit of -1 lets a deal through whatever the count.
		prefs.edit().putInt("neardeal_limit_day", -1).putInt("neardeal_notification_count", 9).commit();
		assertEquals("SEND_RECEIPT", process(message("2", "1", "")));
	}

	@Test
	public void dealNotifierCyclesItsIdsAndWritesTheDays() {
		DealNotifier notifier = new DealNotifier(app);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
		// array; the trailing spaces match the tokens of deal_days.
		String today = new String[] { "Sun ", "M ", "T ", "W ", "Th ", "F ", "Sat " }[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
		notifier.showNotification(message("1", "0", "M T W Th F Sat Sun "), false, true, 0);
		// All seven days give "Everyday : " before the hours; today's day alone gives "Today: ".
		assertEquals("Half off at Shop 1\nEveryday : 11:00 AM - 02:00 PM", bigText(1));
		notifier.showNotification(message("2", "0", today), false, true, 0);
		assertEquals("Half off at Shop 2\nToday: 11:00 AM - 02:00 PM", bigText(2));
		notifier.showNotification(message("3", "1", ""), false, true, 1);
		notifier.showNotification(message("4", "1", ""), false, true, 1);

		// Ids run 1, 2, 3 and then start again at 1, so deal 4 replaces deal 1's notification.
		// Near deals show the message alone, and their ids are kept as "3, 4".
		assertEquals("Half off at Shop 3", bigText(3));
		assertEquals("Half off at Shop 4", bigText(1));
		assertEquals(2, prefs.getInt("notification_count", 0));
		assertEquals("3, 4", prefs.getString("neardeal_notification_already_sent", ""));

		// Web opens an https site as it is, and a deal without a website still shows
		Bundle secure = message("5", "0", "");
		secure.putString("website", "https://example.com/5");
		notifier.showNotification(secure, false, true, 0);
		// Continuing the cycle, deal 5 lands on id 2 and deal 6 on id 3. actions[2] is Web, and
		// its saved intent carries the https address unchanged.
		Intent web = shadowOf(shadowOf(notifications).getNotification(2).actions[2].actionIntent).getSavedIntent();
		assertEquals("https://example.com/5", web.getDataString());
		Bundle noSite = message("6", "0", "");
		noSite.remove("website");
		notifier.showNotification(noSite, false, true, 0);
		// The empty deal_days leaves the day label blank, so ": " comes straight before the hours.
		assertEquals("Half off at Shop 6\n: 11:00 AM - 02:00 PM", bigText(3));
	}

	/**
	 * Reads the expanded text of the notification posted under that id.
	 */
	private String bigText(int id) {
		return shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
	}

	@Test
	public void stillPhoneReportsItsLocationAndMovingPhoneDoesNot() throws Exception {
		// Sets up everything a report needs: the location permission, a saved registration with
		// user id 77, an accelerometer and an enabled network provider. The alarm's own intent
		// then starts the service.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		new GcmRegistrationStore(app).saveRegistration("77", "token");
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		AlarmAcceleratorService.scheduleAlarm(prefs, alarms, app, false);
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		int before = received("/admin/near_deal_location.php").size();

		AlarmAcceleratorService service = startAlarm(alarm);
		// (0, 0, 9.8) is about gravity alone, so the phone counts as still; the next fix is
		// reported and also stored in the preferences as a string.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		fix(locations, 40.5);
		TestSupport.idleUntil(() -> received("/admin/near_deal_location.php").size() == before + 1);
		Map<String, String> report = received("/admin/near_deal_location.php").get(before);
		assertEquals("77", report.get("user_id"));
		assertEquals("https", report.get("scheme"));
		assertEquals("40.5", report.get("lat"));
		assertEquals("550", report.get("radius"));
		assertEquals("40.5", prefs.getString("android_user_lat", ""));

		// the next starts take the location without a reading
		service = startAlarm(alarm);
		assertFalse(shadowOf(sensors).hasListener(service));
		fix(locations, 40.6);
		TestSupport.idleUntil(() -> received("/admin/near_deal_location.php").size() == before + 2);

		// With remainingLoops at 0 the service listens to the accelerometer again. (6, 0, 14) has
		// a magnitude of about 15.2, some 5.4 above gravity, so the phone counts as moving and no
		// report is posted.
		TestSupport.setStatic(AlarmAcceleratorService.class, "remainingLoops", 0);
		startAlarm(alarm);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 6, 0, 14 }).build());
		fix(locations, 40.7);
		// Sleeping and idling give any background post time to arrive before the count is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 2, received("/admin/near_deal_location.php").size());
	}

	private AlarmAcceleratorService startAlarm(Intent alarm) {
		// startCommand(0, 1) passes no flags and start id 1; the running instance is then
		// returned.
		return Robolectric.buildService(AlarmAcceleratorService.class, alarm).create().startCommand(0, 1).get();
	}

	private static void fix(LocationManager locations, double lat) {
		// A network-provider fix at the given latitude and the user's longitude.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(TestSupport.USER_LON);
		shadowOf(locations).simulateLocation(fix);
	}

	@Test
	public void atNightTheAlarmWaitsForNineAndTheMorningReportRestoresIt() throws Exception {
		// At 3am the start schedules an RTC_WAKEUP alarm for 9 o'clock and sets dailyScheduled.
		TestSupport.atLocalHour(3);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Robolectric.buildService(AlarmAcceleratorService.class).create().startCommand(0, 1);
		assertTrue(AlarmAcceleratorService.dailyScheduled);
		ScheduledAlarm morning = shadowOf(alarms).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(morning.triggerAtTime);
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.RTC_WAKEUP, morning.type);

		TestSupport.atLocalHour(12);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// with no registration there is nothing to report, and the wake lock is let go
		TestSupport.setStatic(AlarmAcceleratorService.class, "remainingLoops", 3);
		Robolectric.buildService(AlarmAcceleratorService.class).create().startCommand(0, 1);
		fix(locations, 40.1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// With a registration the report goes through. The morning path then clears
		// dailyScheduled, stores 60 under neardeal_alarm_interval and puts the elapsed-realtime
		// alarm back.
		new GcmRegistrationStore(app).saveRegistration("77", "token");
		TestSupport.setStatic(AlarmAcceleratorService.class, "remainingLoops", 3);
		Robolectric.buildService(AlarmAcceleratorService.class).create().startCommand(0, 1);
		fix(locations, 40.1);
		TestSupport.idleUntil(() -> !AlarmAcceleratorService.dailyScheduled && prefs.contains("neardeal_alarm_interval"));
		assertEquals(60, prefs.getInt("neardeal_alarm_interval", 0));
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, shadowOf(alarms).getNextScheduledAlarm().type);
	}

	@Test
	public void dailyAlarmClearsTheNearDealsAlreadySent() throws Exception {
		// Setup schedules MainActivity's alarms. Firing every broadcast alarm among them and then
		// idling empties the list of near deals already sent.
		Robolectric.buildActivity(MainActivity.class).setup();
		prefs.edit().putString("neardeal_notification_already_sent", "3, 4").commit();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isBroadcast()) {
				alarm.operation.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getString("neardeal_notification_already_sent", null));
	}

	@Test
	public void alarmIntervalFollowsTheRadiusAndReadingsTellStillFromMoving() {
		// With no radius stored, the given 60 comes back. The bands are: above 400 gives 60, 251
		// to 400 gives 35, 101 to 250 gives 25, and 100 or less gives 20.
		assertEquals(60, AlarmAcceleratorService.getIntervalForRadius(prefs, 60));
		int[][] bands = { { 401, 60 }, { 400, 35 }, { 251, 35 }, { 250, 25 }, { 101, 25 }, { 100, 20 }, { 50, 20 } };
		for (int[] band : bands) {
			prefs.edit().putInt("neardeal_radius", band[0]).commit();
			assertEquals(band[1], AlarmAcceleratorService.getIntervalForRadius(prefs, 60));
		}

		// With these thresholds, (0, 3, 4) has a magnitude of 5 and differs by 1 from a magnitude
		// of 6. It is close to 5.4 (0.4 < 0.5) but not to 5.6 (0.6).
		AlarmAcceleratorService.triggerValue = 1.0f;
		AlarmAcceleratorService.accelerationDelta = 0.5f;
		Acceleration still = new Acceleration(0, 3, 4);
		assertEquals(5, still.magnitude(), 1e-6);
		assertEquals(0, still.differenceFrom(null), 0);
		assertEquals(1, still.differenceFrom(new Acceleration(0, 0, 6)), 1e-6);
		assertTrue(still.isCloseTo(new Acceleration(0, 0, 5.4f)));
		assertFalse(still.isCloseTo(new Acceleration(0, 0, 5.6f)));
		// isMoving compares the magnitude with gravity, about 9.81: 9.5 is 0.31 off and counts as
		// still, while 11 is 1.19 off and 5 is 4.81 off, so both count as moving.
		assertFalse(new Acceleration(0, 0, 9.5f).isMoving());
		assertTrue(new Acceleration(0, 0, 11f).isMoving());
		assertTrue(still.isMoving());
	}
}
