/*
 * Thin front over GCM registration: it starts GcmRegistrationService and hands loading and saving
 * to a new GcmRegistrationStore on each call.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.Intent;

public class GcmManager {
	
	private Context context;

	public GcmManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Uses the context passed here, not the one given to the constructor.
	 */
	public GcmRegistration loadRegistration(Context context)
	{
		return new GcmRegistrationStore(context).loadRegistration();
	}
	
	public void startRegistrationService()
	{
		Intent intent = new Intent(context, GcmRegistrationService.class);
		context.startService(intent);
	}
	
	public void saveRegistration(String userId, String registrationId)
	{
		new GcmRegistrationStore(context).saveRegistration(userId, registrationId);
	}
	
}
