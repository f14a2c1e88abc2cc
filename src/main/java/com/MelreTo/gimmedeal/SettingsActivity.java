/*
 * Applies the stored theme, then puts one fragment into the container, chosen by the menu item id
 * in the SCREEN extra; the home button closes the activity.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows the settings screen that MainActivity's menu asks for.
 */
public class SettingsActivity extends AppCompatActivity {

	// the id of the menu item that names the screen
	public static final String SCREEN = "screen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.applyTheme(this, getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Only on first creation: after a recreate the fragment manager restores the fragment, and
		// adding another would stack a second screen.
		if (savedInstanceState == null) {
			Fragment screen;
			// Without the extra this is menuMore, which falls through to SettingsFragment, as does
			// any other id.
			int item = getIntent().getIntExtra(SCREEN, R.id.menuMore);
			if (item == R.id.menuStore) {
				screen = new StoreFragment();
			} else if (item == R.id.menuNearDeals) {
				screen = new RadiusSettingsFragment();
			} else if (item == R.id.menuFoodDeals) {
				screen = new CategorySettingsFragment();
			} else {
				screen = new SettingsFragment();
			}
			getSupportFragmentManager().beginTransaction().add(R.id.container, screen).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
