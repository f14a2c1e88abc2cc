/*
 * Plain value for one GCM registration: the user ID, the registration ID and the app version code
 * it was saved under.
 */
package com.MelreTo.gimmedeal;

public class GcmRegistration {
	
	private String userId = "";
	private String registrationId = "";
	private int appVersion = 0;
	
	public String getUserId() {
		return userId;
	}
	public void setAppVersion(int i)
	{
		appVersion = i;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getRegistrationId() {
		return registrationId;
	}
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
	
	public int getAppVersion()
	{
		return appVersion;
	}

}
