/*
 * Turns one wake-locked request into a single network location fix and then a POST of that fix to
 * the near-deal endpoint on ServerConfig.SERVER_HOST. acquireLocation stores the wake lock and
 * asks LocationManager for one update. onLocationChanged saves latitude and longitude in
 * preferences and starts NearDealTask, which posts the position, the minutes and radius settings,
 * the already-sent list and the local day and time. The wakeLock field is the shared state: while
 * it is non-null a lookup is running, and the paths after a fix either release it directly or,
 * when a daily schedule is pending, in onResult after NextAlarmScheduler calls back.
 */
package com.MelreTo.gimmedeal;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager.WakeLock;
import android.widget.Toast;

import com.MelreTo.gimmedeal.alarm.DealResult;
import com.MelreTo.gimmedeal.alarm.NextAlarmScheduler;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NearDealLocator implements LocationListener, ResultCallback {

	private Service service;
	private Location location;
	private SharedPreferences prefs;
	private GcmManager gcmManager;
	/**
	 * Loaded once in the constructor; when null, onLocationChanged sends nothing and only releases
	 * the wake lock.
	 */
	private GcmRegistration registration;
	/**
	 * Non-null only while a lookup owns the lock; releaseWakeLock clears it so the next
	 * acquireLocation can start.
	 */
	private WakeLock wakeLock;

	public NearDealLocator(Service service) {
		this.service = service;
		prefs = service.getSharedPreferences(
				service.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
		gcmManager = new GcmManager(service);
		registration = gcmManager.loadRegistration(service);
	}

	// user has to grant fine location permission on API 23+
	private boolean hasLocationPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			int result = service
					.getApplication()
					.checkSelfPermission(
							android.Manifest.permission.ACCESS_FINE_LOCATION);
			if (result == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) service
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Requests a single network location update while holding the wake lock.
	 */
	public void acquireLocation(WakeLock wakeLock) {
		// A stored lock means a lookup is still pending, so the newly passed lock is released at
		// once instead of overwriting the field, which would leave the first lock held.
		if (this.wakeLock != null) {
			wakeLock.release();
		} else {
			LocationManager locationManager = (LocationManager) service
					.getSystemService(Context.LOCATION_SERVICE);
			boolean isProviderEnabled = false;
			try {
				isProviderEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
			}
			boolean isNetworkEnabled = false;
			try {
				isNetworkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
			}
			// An exception from isProviderEnabled leaves its flag false, so the lookup is dropped
			// and the passed lock released without being stored.
			if (!(isProviderEnabled && isNetworkEnabled)) {
				wakeLock.release();
			} else {
				// Stored before the permission check because releaseWakeLock works on the field,
				// not on the parameter.
				this.wakeLock = wakeLock;

				if (!hasLocationPermission()) {
					releaseWakeLock();
				} else {
					// A null Looper delivers onLocationChanged on the calling thread's looper; the
					// lock stays held until that callback's path releases it.
					locationManager.requestSingleUpdate(
							LocationManager.NETWORK_PROVIDER, this, null);
				}
			}
		}
	}

	private void releaseWakeLock() {
		wakeLock.release();
		wakeLock = null;
	}

	@Override
	public void onResult(DealResult result) {
		// NextAlarmScheduler receives this object in onPostExecute; the result is written to
		// preferences before the lock is dropped, so the write happens while the device is still
		// held awake.
		result.applyTo(prefs);
		releaseWakeLock();
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		if (!isNetworkAvailable()) {
			releaseWakeLock();
		} else {
			if (registration != null) {
				String deviceToken = registration.getUserId();
				String url = new StringBuilder().append("https://")
						.append(ServerConfig.SERVER_HOST)
						.append("/admin/near_deal_location.php").toString();
				String lat = String.valueOf(this.location.getLatitude());
				String lon = String.valueOf(this.location.getLongitude());
				Editor editor = prefs.edit();
				editor.putString("android_user_lat", lat);
				editor.putString("android_user_lon", lon);
				editor.commit();
				String minutes = Integer.toString(prefs.getInt(
						"neardeal_before_minutes", 0));
				// The stored radius, or ServerConfig.DEFAULT_NEARDEAL_RADIUS when unset, is sent
				// 50 larger: a stored 500 becomes "550".
				String radius = Integer.toString(prefs
						.getInt("neardeal_radius", ServerConfig.DEFAULT_NEARDEAL_RADIUS) + 50);
				// Argument order must match the indexes read in doInBackground: url, token, lat,
				// lon, minutes, radius.
				new NearDealTask().execute(url, deviceToken, lat, lon,
						minutes, radius);
			} else {
				releaseWakeLock();
			}
		}

	}

	private class NearDealTask extends AsyncTask<String, String, String> {

		private String makePostRequest(String apiUrl, String deviceToken,
				String lat, String lon, String minutes, String radius) {
			// Stays null if any exception is thrown, so onPostExecute can receive null.
			String result = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(apiUrl);
				String alreadySent = prefs.getString(
						"neardeal_notification_already_sent", "");
				Calendar cal = Calendar.getInstance();
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; after the shift Monday (2) becomes
				// 1.
				int day = cal.get(Calendar.DAY_OF_WEEK);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int min = cal.get(Calendar.MINUTE);
				// Monday-based day numbering: Sunday becomes 7
				if (day == 1)
					day = 7;
				else
					day--;
				// reset the already-sent list at 03:00
				if (hour == 3 && min == 0) {
					// Only a run that falls inside the 03:00 minute clears the list, both for this
					// request and in preferences.
					alreadySent = "";
					Editor editor = prefs.edit();
					editor.putString("neardeal_notification_already_sent", "");
					editor.commit();
				}
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", deviceToken));
				nameValuePairs.add(new BasicNameValuePair("lat", lat));
				nameValuePairs.add(new BasicNameValuePair("lon", lon));
				nameValuePairs.add(new BasicNameValuePair("minutes", minutes));
				nameValuePairs.add(new BasicNameValuePair("radius", radius));

				nameValuePairs.add(new BasicNameValuePair(
						"notification_already_sent", alreadySent));
				nameValuePairs.add(new BasicNameValuePair("user_time_day",
						Integer.toString(day)));
				nameValuePairs.add(new BasicNameValuePair("user_time_hour",
						Integer.toString(hour)));
				nameValuePairs.add(new BasicNameValuePair("user_time_minute",
						Integer.toString(min)));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httppost.setHeader("Accept", "application/json");
				// The response is never read; the returned string only echoes the sent values for
				// the optional toast.
				httpclient.execute(httppost);
				httpclient.getConnectionManager().shutdown();
				result = "id->" + deviceToken + " lat->" + lat + " lon->" + lon
						+ " mins->" + minutes + " rad->" + radius;

			} catch (UnknownHostException e) {
				// ignore
			} catch (IOException e) {
			} catch (Exception e) {
			}
			return result;
		}

		protected String doInBackground(String... args) {
			String apiUrl = args[0];
			String deviceToken = args[1];
			String lat = args[2];
			String lon = args[3];
			String minutes = args[4];
			String radius = args[5];
			return makePostRequest(apiUrl, deviceToken, lat, lon,
					minutes, radius);
		}

		protected void onPostExecute(String result) {

			if (prefs.getBoolean("neardeal_toast", false)) {
				Toast toast = Toast.makeText(service.getApplicationContext(),
						result, Toast.LENGTH_SHORT);
				toast.show();
			}
			// The static flag is consumed once; on this path the lock is released later in
			// onResult rather than here.
			if (AlarmAcceleratorService.dailyScheduled) {
				AlarmAcceleratorService.dailyScheduled = false;
				new NextAlarmScheduler(NearDealLocator.this);
			} else {
				releaseWakeLock();
			}

		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
