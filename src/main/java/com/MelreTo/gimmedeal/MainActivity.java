/*
 * Hosts a two-page pager, the deal list and the map, with tabs. On creation it starts GCM
 * registration when none is stored, and it schedules the near-deal and daily alarms when their
 * static flags say they are not yet scheduled. The theme is read from the shared preferences
 * before the layout is built, and onResume recreates the activity once after settings flag a theme
 * change. Every options item opens SettingsActivity with that item's id.
 */
package com.MelreTo.gimmedeal;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The deal list and the map, as two pages.
 */
public class MainActivity extends AppCompatActivity {

	// id of the deal last visited, or the one a notification points at
	public String visitedDeal;

	private SharedPreferences prefs;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
		// Applied before super.onCreate and setContentView, so the views are built with the chosen
		// theme.
		App.applyTheme(this, prefs);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Null when the activity was started without the extra.
		visitedDeal = getIntent().getStringExtra("SCROLL_TO_DEAL_ID");

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new HomeFragment() : new MapFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return position == 0 ? "Deals" : "Map";
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

		GcmManager gcmManager = new GcmManager(this);
		// loadRegistration gives null when nothing usable is stored, which sends a first start to
		// the registration service.
		if (gcmManager.loadRegistration(this) == null) {
			gcmManager.startRegistrationService();
		}
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The near-deal switch defaults to on, so a fresh install schedules the alarm.
		if (prefs.getBoolean("neardeal_notification", true) && !AlarmAcceleratorService.scheduled) {
			AlarmAcceleratorService.scheduleAlarm(prefs, alarmManager, getApplicationContext(), false);
		}
		if (!AlarmDaily.scheduled) {
			AlarmDaily.scheduleDaily(prefs, alarmManager, getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the theme was changed in settings
		if (prefs.getBoolean("SHARED_PREFERENCES_THEME_CHANGED", false)) {
			// The flag is cleared before recreate; otherwise the recreated activity's onResume
			// would see it and recreate again.
			prefs.edit().putBoolean("SHARED_PREFERENCES_THEME_CHANGED", false).commit();
			recreate();
		}
	}

	// shows the list page, where the visited deal is highlighted
	public void onReturnedFromDeal() {
		pager.setCurrentItem(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(SettingsActivity.SCREEN, item.getItemId());
		startActivity(intent);
		return true;
	}
}
