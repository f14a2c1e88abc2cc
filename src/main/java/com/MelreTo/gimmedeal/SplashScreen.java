package com.MelreTo.gimmedeal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens MainActivity, handing on the deal a notification points at.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("SCROLL_TO_DEAL_ID", getIntent().getStringExtra("SCROLL_TO_DEAL_ID"));
		startActivity(intent);
		finish();
	}
}
