/*
 * Keeps one GCM registration in the "gcm_prefs" shared preferences under three fixed keys. It
 * reads the registration back only if it still matches the running app version. The two-string
 * save stamps the current version code from AppVersionProvider, so a registration saved by an
 * earlier build makes loadRegistration return null.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.SharedPreferences;

public class GcmRegistrationStore {
	
	final private Context context;
	final private SharedPreferences prefs;
	
	final private String userIdKey = "Gcm.UserId";
	final private String registrationIdKey = "Gcm.RegistrationId";
	final private String appVersionKey = "Gcm.AppVersion";
	
	final private String tag = this.getClass().getSimpleName();
	
	public GcmRegistrationStore(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);
	}
	
	public GcmRegistration loadRegistration() {

		GcmRegistration registration = null;
		GcmRegistration currentRegistration = new GcmRegistration();
		AppVersionProvider versionProvider = new AppVersionProvider(context);

		// Strip line breaks, quotes and spaces from the stored user ID
		
		String userIdCleaned = prefs.getString(userIdKey, "").replace("\r\n", "");
		// Only the "\r\n" pair was removed above, so a lone \n stays; quotes and spaces are
		// removed wherever they appear.
		userIdCleaned = userIdCleaned.replace("\"", "");
		userIdCleaned = userIdCleaned.replace(" ", "");
		
		currentRegistration.setUserId(userIdCleaned);
		currentRegistration.setRegistrationId(prefs.getString(registrationIdKey, ""));

		// Only a stored registration made by the current app version is returned
		if (!currentRegistration.getRegistrationId().isEmpty()) {
			// A default of Integer.MIN_VALUE makes a missing stored version fail the comparison
			// below.
			currentRegistration.setAppVersion(prefs.getInt(appVersionKey, Integer.MIN_VALUE));
			int versionCode = versionProvider.getVersionCode();
			if (currentRegistration.getAppVersion() == versionCode) {
				registration = currentRegistration;
			}
		}
		

		// Null when no registration ID is stored or the stored version differs from the current
		// one, so callers must handle null.
		return registration;
	}

	public void saveRegistration(GcmRegistration registration) {
		
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(userIdKey, registration.getUserId());
		editor.putString(registrationIdKey, registration.getRegistrationId());
		editor.putInt(appVersionKey, registration.getAppVersion());
		
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public void saveRegistration(String userId, String registrationId)
	{
		GcmRegistration registration = new GcmRegistration();
		AppVersionProvider versionProvider = new AppVersionProvider(context);
		
		registration.setUserId(userId);
		registration.setRegistrationId(registrationId);
		registration.setAppVersion(versionProvider.getVersionCode());
		
		saveRegistration(registration);
	}
}
