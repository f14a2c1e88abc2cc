package com.MelreTo.gimmedeal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.MelreTo.gimmedeal.filter.FavoritesStore;
import com.MelreTo.gimmedeal.filter.SentNotificationStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import dealserver.DealServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The deal server stand-in, started once for all tests, and what each test starts from.
 */
final class TestSupport {

	static final double USER_LAT = 40.0;
	static final double USER_LON = -100.0;

	private static DealServer server;
	private static File deals;
	private static final TimeZone realZone = TimeZone.getDefault();

	static synchronized DealServer server() throws Exception {
		if (server == null) {
			deals = File.createTempFile("deals", ".json");
			writeDeals(new JSONArray());
			server = new DealServer(deals, new File("stubs/server/GDaffiliateStore"));
			server.start(new File(System.getProperty("javax.net.ssl.trustStore")));
		}
		return server;
	}

	static void writeDeals(JSONArray array) throws Exception {
		Files.write(deals.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A deal as the server sends it, running every day from 11 AM to 2 PM. */
	static JSONObject deal(String id, String name, String category, double lat, double lon) throws Exception {
		JSONObject deal = new JSONObject();
		deal.put("DEAL_ID", id).put("BUSINESS_NAME", name).put("CATEGORY", category).put("DESCRIPTION", "Deal " + id)
				.put("START_TIME", "11:00 AM").put("END_TIME", "02:00 PM").put("WEBSITE", "www.example.com/" + id)
				.put("ZIP_CODE", "97205").put("STREET_ADDRESS", "1 Main St").put("LAT", String.valueOf(lat))
				.put("LON", String.valueOf(lon)).put("PLACE_URL", "").put("PLACE_RATING", "4.5").put("PLACE_ID", "p" + id);
		return days(deal, "yyyyyyy");
	}

	/** Sets the seven day flags, Monday first. */
	static JSONObject days(JSONObject deal, String flags) throws Exception {
		String[] names = { "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY" };
		for (int i = 0; i < 7; i++) {
			deal.put(names[i], flags.charAt(i) == 'y' ? "y" : "n");
		}
		return deal;
	}

	/** Day flags with only today's set, or only another day's. */
	static String today(boolean onlyToday) {
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		char[] flags = "nnnnnnn".toCharArray();
		flags[onlyToday ? day : (day + 1) % 7] = 'y';
		return new String(flags);
	}

	/** A fresh app: the user at (USER_LAT, USER_LON), the singletons and alarm flags cleared, local time at the hour. */
	static SharedPreferences freshApp(int hour) throws Exception {
		server();
		atLocalHour(hour);
		for (Class<?> type : new Class<?>[] { DealManager.class, MenuFilter.class, FavoritesStore.class, SentNotificationStore.class }) {
			setStatic(type, "instance", null);
		}
		setStatic(AlarmAcceleratorService.class, "lastReading", null);
		setStatic(AlarmAcceleratorService.class, "remainingLoops", 0);
		AlarmAcceleratorService.scheduled = false;
		AlarmAcceleratorService.dailyScheduled = false;
		AlarmDaily.scheduled = false;
		SharedPreferences prefs = prefs();
		prefs.edit().putString("android_user_lat", String.valueOf(USER_LAT))
				.putString("android_user_lon", String.valueOf(USER_LON)).commit();
		return prefs;
	}

	static SharedPreferences prefs() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
	}

	/** Moves the default time zone so that it is now the given hour, minute 0, on the local clock. */
	static void atLocalHour(int hour) {
		long minuteOfDay = (System.currentTimeMillis() / 60000) % (24 * 60);
		long offset = Math.floorMod(hour * 60 - minuteOfDay + 12 * 60, 24 * 60) - 12 * 60;
		TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "test"));
	}

	static void restoreTimeZone() {
		TimeZone.setDefault(realZone);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, as work of other threads comes back to it. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
