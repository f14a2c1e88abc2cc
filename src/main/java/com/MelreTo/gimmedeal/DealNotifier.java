/*
 * Turns a push payload Bundle into a status-bar notification for one deal. The notification has
 * Map, Share and Web actions, and tapping it reopens the app at that deal. showNotification reads
 * title, message and deal fields from the Bundle and turns the day list into a short label. For
 * non-sale alerts it also records the deal ID and send time in shared preferences. The
 * notification ID comes from a stored counter that cycles 1, 2, 3, so posting reuses an ID and
 * replaces whatever is shown under it. Sound, vibration and lights depend on the enableVibrate,
 * silent and priority arguments.
 */
package com.MelreTo.gimmedeal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class DealNotifier {

	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Fetched again on every showNotification call rather than in the constructor, like
	 * notificationManager.
	 */
	private SharedPreferences prefs;
	
	public DealNotifier(Context context) {
		this.context = context;
	}

	public void onSendError(Bundle params)
	{
	}
	
	public void showNotification(Bundle content, boolean enableVibrate,
			boolean silent, int priority) {
		
		    // Get notification IDs from preferences
			prefs = context.getSharedPreferences(
					context.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
			// Defaults to 1 on first run; the same value serves as the notify ID and as the
			// request code of every PendingIntent built below.
			int notificationCount = prefs.getInt("notification_count", 1);
			
			// Tapping the notification opens SplashScreen, which receives the deal ID as the
			// SCROLL_TO_DEAL_ID extra.
			Intent openMainActivityIntent = new Intent(context, SplashScreen.class);
			
			String title = content.getString("title");
			String message = content.getString("message");

			String location = content.getString("deal_location");
			String id = content.getString("deal_id");
			String category = content.getString("category");
			String zipcode = content.getString("zip_code");
			String daysAvailableRaw = content.getString("deal_days");
			String merchant = content.getString("merchant");
			String notificationType = content.getString("notification_type");
			
			String daysAvailableString = daysAvailableRaw;
			
			// Only an exact match of the full week, trailing space included, collapses to
			// "Everyday "; any other list keeps its own text unless it contains today's token.
			if(daysAvailableRaw.equals("M T W Th F Sat Sun "))
			{
				daysAvailableString = "Everyday ";
			} 
			else 
			{
				// Get the day of the week.
				Calendar calendar = Calendar.getInstance();
				int day = calendar.get(Calendar.DAY_OF_WEEK);
				
				// Each branch looks for today's token with its trailing space, e.g. raw "Sat Sun "
				// becomes "Today" on a Saturday but stays "Sat Sun " on a Monday; the space keeps
				// Tuesday's "T " from matching Thursday's "Th ".
				if(day == Calendar.MONDAY)
				{
					if( daysAvailableRaw.contains("M ") )
						daysAvailableString = "Today";
				} 
				else if( day == Calendar.TUESDAY )
				{	
					if( daysAvailableRaw.contains("T ") )
						daysAvailableString = "Today";
				}
				else if( day == Calendar.WEDNESDAY )
				{
					if( daysAvailableRaw.contains("W ") )
						daysAvailableString = "Today";
				}
				else if( day == Calendar.THURSDAY )
				{
					if( daysAvailableRaw.contains("Th ") )
						daysAvailableString = "Today";
				}
				else if( day == Calendar.FRIDAY )
				{
					if( daysAvailableRaw.contains("F ") )
						daysAvailableString = "Today";
				}
				else if( day == Calendar.SATURDAY )
				{
					if( daysAvailableRaw.contains("Sat ") )
						daysAvailableString = "Today";
				}
				else if( day == Calendar.SUNDAY )
				{
					if( daysAvailableRaw.contains("Sun ") )
						daysAvailableString = "Today";
				}
				
			}
			
			// Set up day string and any other specific info.

			String description = ""; 
			// If it's a sales alert
			if(notificationType.equals("0"))
			{
				// E.g. a Saturday-only deal seen on a Saturday reads "Today: " followed by
				// deal_time.
				description = daysAvailableString + ": " + content.getString("deal_time");
			} 
			// Else it is NearDealS
			else 
			{
				// Get the time instead of normal "deal days" info.
				description = content.getString("deal_time");
				
				// Store this in the shared preferences.
				
				// Retrieve already sent string
				String nearDealSentString = 
						prefs.getString("neardeal_notification_already_sent", "");
				
				// Append deal ID to the string
				// Check if first, don't prepend a comma and space if so.				
				if(nearDealSentString.equals(""))
				{
					nearDealSentString = id;
				} 
				else 
				{
					// IDs accumulate as a comma-and-space list, e.g. "12" and then "12, 40";
					// repeated IDs are appended again without a check.
					nearDealSentString = nearDealSentString + ", " + id;
				}
				
				// Only the hour and minute of the send time are stored, not the date.
				Calendar currentTimeCalendar = Calendar.getInstance();
				int hour = currentTimeCalendar.get(Calendar.HOUR_OF_DAY);
				int minute = currentTimeCalendar.get(Calendar.MINUTE);
				
				// Save the new string and the time it was sent
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("neardeal_notification_already_sent", nearDealSentString);
				editor.putInt("neardeal_notification_last_hour", hour);
				editor.putInt("neardeal_notification_last_min", minute);
		        editor.commit();
			}
			
			
			// Set website with http:// if it exists and does not already have http:// or https://.
			String website = content.getString("website", "");
			
			// NEW_TASK is needed because the start comes from a notification rather than from an
			// activity; CLEAR_TOP drops any activities above an existing SplashScreen.
			openMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Set deal ID.
			openMainActivityIntent.putExtra("SCROLL_TO_DEAL_ID", id);

			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			

			
			// The PendingIntents share the request code notificationCount but differ in target,
			// action or data, so they stay separate; FLAG_UPDATE_CURRENT refreshes the extras of
			// an earlier one in the same slot.
			PendingIntent openMainActivityPendingIntent = PendingIntent.getActivity(
					context, notificationCount, openMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			
			// Create intent for opening location in maps.
			Intent mapIntent = new Intent(Intent.ACTION_VIEW); 
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Search by location and zip code.
			mapIntent.setData(Uri.parse("geo:0,0?q=" + location + " " + zipcode));
			PendingIntent displayMapIntent = PendingIntent.getActivity(
					context, notificationCount, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Set up the share intent. Build using website if available.
			Intent shareIntent = new Intent();
		    shareIntent.setAction(Intent.ACTION_SEND);
		    if(website != null && !website.equals(""))
		    {
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, title + '\n' + website + '\n' + message + '\n' + description + "\n\n" + context.getString(R.string.share_email_link));
		    } else {
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, title + '\n' + message + '\n' + description + "\n\n" + context.getString(R.string.share_email_link));
		    }
		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
		    shareIntent.setType("text/plain");
		    
		    Intent chooser = Intent.createChooser(shareIntent, "Share via");
		    
		    // Create share intent end
		    
		    PendingIntent pendingChooser = 
		    		PendingIntent.getActivity(context, notificationCount, chooser, PendingIntent.FLAG_UPDATE_CURRENT);
			
		    // Create intent for opening website in browser.
			if(!website.contains("http://") && !website.contains("https://"))
			{
				website = "http://" + website;
			}
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(website));
			
			PendingIntent browserPendingIntent = PendingIntent.getActivity(
					context, notificationCount, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			int notificationColor = context.getResources().getColor(R.color.main_teal);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setColor(notificationColor)
					.setContentTitle(title)
					.setContentText(message)
					.setWhen(0)
					.addAction(R.drawable.notification_map, "Map", displayMapIntent)
					.addAction(R.drawable.ic_action_share_notification, "Share", pendingChooser)
					.addAction(R.drawable.notification_globe, "Web", browserPendingIntent);
			
			// Sale alerts show the message and the day/time line when expanded. Other types get
			// high priority, a ticker naming the merchant, and only the message when expanded.
			if(notificationType.equals("0"))
			{
				// Store notification
				builder.setSmallIcon(R.drawable.notification_icon)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message + "\n" + description));
			} 
			else 
			{
				// NearDealS
				builder.setSmallIcon(R.drawable.local_deals_white)
				 .setPriority(NotificationCompat.PRIORITY_HIGH)
				 .setTicker("You are NearDeal$ " + merchant + '\n' + message)
				 .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			}
			
			// Collects Notification.DEFAULT_* bits; the only bit ever added is the default sound.
			int defaults = 0;
			if (enableVibrate) {
				if(priority == 1)
				{
					// Values alternate off and on durations in ms, starting with a 500 ms delay;
					// priority 1 gets three pulses, other priorities a single 750 ms pulse.
					long[] vibrate = { 500, 300, 300, 300, 300, 750 };
					builder.setVibrate(vibrate);
				} else {
					long[] vibrate = { 500, 750 };
					builder.setVibrate(vibrate);
				}
			}

			if (!silent) {
				// Priority 1 gets the bundled sound, otherwise the default sound
				if(priority == 1)
				{
					// Priority 1 plays the bundled raw sound through an android.resource URI
					// instead of the default sound.
					builder.setSound(Uri.parse("android.resource://"+ context.getPackageName() +"/" + R.raw.neardeal_sound) );
				} else {
					defaults |= Notification.DEFAULT_SOUND;
				}
			}
			
			// Priority 1 gets custom lights
			if(priority == 1)
			{
				int color = Color.rgb(50,250,50);
				// Green LED, on for 300 ms and off for 1025 ms.
				builder.setLights(color, 300, 1025);
			}
			
			// Left unset when zero, so a silent or priority 1 notification does not pick up the
			// default sound.
			if (defaults != 0) // Use defaults if not on high priority mode
			{
				builder.setDefaults(defaults);
			}
			
			// Removes the notification once the user taps it.
			builder.setAutoCancel(true);

			builder.setContentIntent(openMainActivityPendingIntent);

			// Show notification in status bar
			notificationManager.notify(notificationCount, builder.build());
			
			
			// Increment notification ID count
			int resetValue = 1;
			int maxValue = 3;
			
			
			// Cycles 1 → 2 → 3 → 1: a stored 3 is shown under ID 3, and 1 is saved for the next
			// call.
			if (notificationCount < maxValue) // Max number of saves
			{
				notificationCount = notificationCount + 1;
			} 
			else 
			{
				notificationCount = resetValue;
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("notification_count", notificationCount);
			editor.commit();
	}
	
	
	public void onMessagesDeleted(Bundle params)
	{
	}
	
}
