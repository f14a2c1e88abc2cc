/*
 * Opens each SettingsActivity screen through MainActivity's menu and checks what it saves: the
 * More screen's info, links, sign-out and theme; account edits; the store list; and the near-deal
 * and food-deal notification settings. Each test starts from fresh preferences at local noon. The
 * preferences are asserted right after each view change, so the screens must save when a field
 * changes, not on exit. The hidden developer buttons act only on a set number of taps, which is
 * checked by tapping one time fewer first.
 */
package com.MelreTo.gimmedeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.MelreTo.gimmedeal.filter.DealNotification;
import com.MelreTo.gimmedeal.filter.SentNotificationStore;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SettingsTest {

	/**
	 * Preferences returned by freshApp; the screens write to them and the tests assert on them.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = TestSupport.freshApp(12);
	}

	@After
	public void tearDown() {
		TestSupport.restoreTimeZone();
	}

	/** Picks the screen in MainActivity's menu and opens the settings it starts. */
	private static SettingsActivity open(int menuItem) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(menuItem);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The screen is built from the captured intent, so whatever the menu item put in it
		// reaches SettingsActivity.
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int primaryColor(Context themed) {
		TypedValue value = new TypedValue();
		// Passing true resolves references, so data holds the colour value itself and not a
		// resource id.
		themed.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		return value.data;
	}

	private static void tap(View view, int times) {
		for (int i = 0; i < times; i++) {
			view.performClick();
		}
	}

	@Test
	public void moreScreenShowsVersionAndEmailAndItsButtonsWork() {
		// The email is stored before the screen opens, so the screen reads it when it is created.
		prefs.edit().putString("user_email", "me@example.com").commit();
		SettingsActivity settings = open(R.id.menuMore);
		assertEquals("ver:1.0", text(settings.findViewById(R.id.versionId)));
		assertEquals("me@example.com", text(settings.findViewById(R.id.textUserEmail)));

		settings.findViewById(R.id.btnHelp).performClick();
		assertEquals("mailto", shadowOf(settings).getNextStartedActivity().getData().getScheme());
		settings.findViewById(R.id.btnAdvertise).performClick();
		assertEquals("mailto", shadowOf(settings).getNextStartedActivity().getData().getScheme());
		settings.findViewById(R.id.termsOfUseBtn).performClick();
		Intent terms = shadowOf(settings).getNextStartedActivity();
		assertEquals(WebViewController.class.getName(), terms.getComponent().getClassName());
		assertEquals("http://localhost/termsofuse.html", terms.getStringExtra("url"));

		settings.findViewById(R.id.freeVideosBtn).performClick();
		// Free videos writes one log line under the VunglePub tag.
		assertEquals(1, ShadowLog.getLogsForTag("VunglePub").size());

		settings.findViewById(R.id.imageButtonSignOut).performClick();
		assertFalse(prefs.getBoolean("signed_in", true));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void otherThemeRestartsSettingsAndMainActivityFollows() {
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		assertEquals(main.getResources().getColor(R.color.main_teal), primaryColor(main));
		shadowOf(main).clickMenuItem(R.id.menuMore);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		Spinner themes = (Spinner) settings.findViewById(R.id.themeSpinner);
		// The spinner's listener runs only once the main looper is idled. Choosing theme 1 saves
		// it, finishes settings and starts a new settings activity with the orange primary colour.
		themes.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, App.getThemeValue(prefs));
		assertTrue(settings.isFinishing());
		SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(0xFFFF5722, primaryColor(restarted));

		// Main was built before the change; a pause and resume makes it recreate with the new
		// theme and clear the theme-changed flag.
		mainController.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity recreated = mainController.get();
		assertEquals(0xFFFF5722, primaryColor(recreated));
		assertFalse(prefs.getBoolean("SHARED_PREFERENCES_THEME_CHANGED", true));
	}

	@Test
	public void accountEditsAreSavedOnlyWhenValid() {
		SettingsActivity settings = open(R.id.menuMore);
		settings.findViewById(R.id.buttonAccount).performClick();
		// Idled so the account view that the click opens is in place before its buttons are used.
		shadowOf(Looper.getMainLooper()).idle();

		settings.findViewById(R.id.btnEmail).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.emailEditLayout).getVisibility());
		// One candidate has no @ and the other has no dot after it. Each is rejected with a toast
		// and leaves user_email unset.
		for (String bad : new String[] { "me.example.com", "me@example" }) {
			((EditText) settings.findViewById(R.id.editTextViewUserEmailEdit)).setText(bad);
			settings.findViewById(R.id.btnDoneEmailEdit).performClick();
			assertEquals("Please enter valid email", ShadowToast.getTextOfLatestToast());
			assertNull(prefs.getString("user_email", null));
		}
		((EditText) settings.findViewById(R.id.editTextViewUserEmailEdit)).setText("me@example.com");
		settings.findViewById(R.id.btnDoneEmailEdit).performClick();
		assertEquals("me@example.com", prefs.getString("user_email", null));
		assertEquals("me@example.com", text(settings.findViewById(R.id.textViewEmail)));

		settings.findViewById(R.id.btnZipCode).performClick();
		((EditText) settings.findViewById(R.id.editTextViewUserZipCodeEdit)).setText("9720");
		settings.findViewById(R.id.btnDoneZipCodeEdit).performClick();
		assertEquals("Please enter valid zip code", ShadowToast.getTextOfLatestToast());
		((EditText) settings.findViewById(R.id.editTextViewUserZipCodeEdit)).setText("97205");
		settings.findViewById(R.id.btnDoneZipCodeEdit).performClick();
		assertEquals("97205", prefs.getString("user_zip_code", null));

		settings.findViewById(R.id.btnName).performClick();
		((EditText) settings.findViewById(R.id.editTextViewUserNameEdit)).setText("Ann");
		settings.findViewById(R.id.btnDoneNameEdit).performClick();
		((EditText) settings.findViewById(R.id.editTextViewUserNameEdit)).setText("");
		settings.findViewById(R.id.btnDoneNameEdit).performClick();
		assertEquals("Ann", prefs.getString("user_name", null));
		assertEquals("Ann", text(settings.findViewById(R.id.textViewName)));
	}

	@Test
	public void storeListsTheServersButtonsAndOpensTheirLinks() throws Exception {
		final SettingsActivity settings = open(R.id.menuStore);
		final ListView buttons = (ListView) settings.findViewById(R.id.listViewShoppingDeals);
		// the server holds buttons 1, 2, 3 and 5
		TestSupport.idleUntil(() -> buttons.getAdapter().getCount() == 4);
		assertEquals(4, buttons.getAdapter().getCount());

		// Row 3 is the fourth button from the server, button 5; clicking it opens its link with
		// ACTION_VIEW.
		buttons.getAdapter().getView(3, null, buttons).performClick();
		Intent link = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("https://store.example.com/offer5"), link.getData());
	}

	@Test
	public void nearDealSettingsAreSavedAndScheduleTheAlarm() {
		SettingsActivity settings = open(R.id.menuNearDeals);
		EditText radius = (EditText) settings.findViewById(R.id.editTextRadius);
		// Radius entries are clamped to between 50 and 500, and an empty field gives 500.
		// "12345678901" keeps only 9 digits, 123456789, which is then clamped to 500.
		assertEquals("500", radius.getText().toString());
		// the field takes 9 digits, so a longer number is still a number
		String[][] radii = { { "30", "50" }, { "200", "200" }, { "800", "500" }, { "", "500" }, { "12345678901", "500" } };
		for (String[] entry : radii) {
			radius.setText(entry[0]);
			assertEquals(Integer.parseInt(entry[1]), prefs.getInt("neardeal_radius", 0));
		}
		((EditText) settings.findViewById(R.id.editTextTimeBefore)).setText("12345678901");
		assertEquals(123456789, prefs.getInt("neardeal_before_minutes", 0));
		((EditText) settings.findViewById(R.id.editTextTimeBefore)).setText("15");
		assertEquals(15, prefs.getInt("neardeal_before_minutes", 0));
		settings.findViewById(R.id.checkBoxNotificationVibrate).performClick();
		settings.findViewById(R.id.checkBoxNotificationSilent).performClick();
		assertFalse(prefs.getBoolean("neardeal_vibrate", true));
		assertTrue(prefs.getBoolean("neardeal_silent", false));
		// Changing these settings leaves a refresh pending, which refreshIfPending reports by
		// returning true.
		assertTrue(DealManager.getInstance().refreshIfPending());

		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		View enabled = settings.findViewById(R.id.enabled);
		// Turning notifications off clears the scheduled flag. Turning them back on schedules
		// again and adds exactly one alarm to the count left after turning them off.
		enabled.performClick();
		assertFalse(prefs.getBoolean("neardeal_notification", true));
		assertFalse(AlarmAcceleratorService.scheduled);
		int left = shadowOf(alarms).getScheduledAlarms().size();
		enabled.performClick();
		assertTrue(AlarmAcceleratorService.scheduled);
		assertEquals(left + 1, shadowOf(alarms).getScheduledAlarms().size());

		shadowOf(settings).clickMenuItem(R.id.action_info_checkbox);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		settings.findViewById(R.id.textViewRadiusTitle).performClick();
		PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tooltip.isShowing());
		assertEquals(settings.getString(R.string.tooltip_text_neardeal_radius), text(tooltip.getContentView()));

		// The location toast setting turns on only on the fifth tap. Likewise, five taps on cache
		// clear empty the sent list and reset the notification count.
		tap(settings.findViewById(R.id.buttonDevLonLatToast), 4);
		assertFalse(prefs.getBoolean("neardeal_toast", false));
		tap(settings.findViewById(R.id.buttonDevLonLatToast), 1);
		assertTrue(prefs.getBoolean("neardeal_toast", false));
		prefs.edit().putString("neardeal_notification_already_sent", "7").putInt("neardeal_notification_count", 3).commit();
		tap(settings.findViewById(R.id.buttonDevCacheClear), 5);
		assertEquals("", prefs.getString("neardeal_notification_already_sent", null));
		assertEquals(0, prefs.getInt("neardeal_notification_count", -1));
	}

	@Test
	public void foodDealSettingsAreSavedWithTheirQuietHours() {
		SettingsActivity settings = open(R.id.menuFoodDeals);
		EditText radius = (EditText) settings.findViewById(R.id.editTextRadius);
		EditText limit = (EditText) settings.findViewById(R.id.editTextLimitDay);
		assertEquals("3", radius.getText().toString());
		assertEquals("5", limit.getText().toString());
		// An empty radius saves 0, not the default.
		radius.setText("");
		assertEquals(0, prefs.getInt("food_radius", -5));
		limit.setText("8");
		assertEquals(8, prefs.getInt("food_limit_day", 0));
		// A day limit of zero or less saves NO_FOOD_LIMIT_DAY and empties the field.
		for (String none : new String[] { "0", "-3", "-1" }) {
			limit.setText(none);
			assertEquals(ServerConfig.NO_FOOD_LIMIT_DAY, prefs.getInt("food_limit_day", 0));
			assertEquals("", limit.getText().toString());
		}
		// One click each flips the defaults: vibrate goes on, silent off, food notifications off
		// and quiet time off.
		for (int id : new int[] { R.id.checkBoxNotificationVibrate, R.id.checkBoxNotificationSilent, R.id.enabled, R.id.enabled2 }) {
			settings.findViewById(id).performClick();
		}
		assertTrue(prefs.getBoolean("food_vibrate", false));
		assertFalse(prefs.getBoolean("food_silent", true));
		assertFalse(prefs.getBoolean("notification_food", true));
		assertFalse(prefs.getBoolean("food_quiet_time", true));

		Button from = (Button) settings.findViewById(R.id.btnTimeFrom);
		Button to = (Button) settings.findViewById(R.id.btnTimeTo);
		// The quiet hours default to 2:00 AM to 9:00 AM. The picks cover the 12-hour edges: 14:05
		// shows as 2:05 PM, 0:30 as 12:30 AM and 12:00 as 12:00 PM.
		assertEquals("2:00 AM", text(from));
		assertEquals("9:00 AM", text(to));
		pickTime(from, 14, 5);
		pickTime(to, 0, 30);
		assertEquals("2:05 PM", text(from));
		assertEquals("12:30 AM", text(to));
		assertEquals(14, prefs.getInt("food_from_hour", 0));
		assertEquals(5, prefs.getInt("food_from_minute", 0));
		assertEquals(0, prefs.getInt("food_to_hour", -1));
		assertEquals(30, prefs.getInt("food_to_minute", 0));
		pickTime(to, 12, 0);
		assertEquals("12:00 PM", text(to));

		settings.findViewById(R.id.textViewRadiusTitle).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// A saved notification is forgotten after five taps on the clear button.
		DealNotification sent = new DealNotification("Shop", "Food", 0, "9", "Title", "Message");
		SentNotificationStore store = SentNotificationStore.getInstance(settings);
		store.save(sent);
		tap(settings.findViewById(R.id.buttonCleaNotificationsSent), 5);
		assertFalse(store.wasSent(sent));

		// Five taps on export start a chooser wrapping a share intent. Its stream is a content uri
		// under the app's own authority that points at sent_notification.db.
		tap(settings.findViewById(R.id.buttonExportData), 5);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri database = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", database.getScheme());
		assertEquals(settings.getString(R.string.authorities), database.getAuthority());
		assertTrue(database.getPath().endsWith("/sent_notification.db"));
	}

	/**
	 * Clicking the button opens a TimePickerDialog. The time is set and then confirmed with the
	 * positive button, which saves it and updates the button text.
	 */
	private static void pickTime(Button button, int hour, int minute) {
		button.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
