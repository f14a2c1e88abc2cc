/*
 * Builds the settings screen. It has a theme picker that restarts the host activity, labels for
 * the version and account email, and buttons for the account, help mail, terms page, advertising
 * mail, reward videos and sign-out. It reads and writes the shared preferences named by
 * R.string.prefLibrary. It also configures AdColony, pausing and resuming it with the fragment.
 * The host must be a SettingsActivity, because the action bar is reached through that cast.
 */
package com.MelreTo.gimmedeal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.vungle.publisher.VunglePub;

public class SettingsFragment extends Fragment implements AdColonyAdListener  {

	private SharedPreferences prefs;
	final VunglePub vunglePub = VunglePub.getInstance();
	TextView userEmailView;
	private Button accountButton;
	private Button helpButton;
	private Button termsButton;
	private Button advertiseButton;
	private Button freeVideosButton;
	private Button signOutButton;
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container,
				false);

		prefs = getActivity().getSharedPreferences(
				getString(R.string.prefLibrary), Context.MODE_PRIVATE);

		// Set theme //
		
		int themeValue = App.getThemeValue(prefs);
		Spinner themeSpinner = (Spinner) view.findViewById(R.id.themeSpinner);
		
		// Set which index to display by default
		// The 'false' value prevents the onItemSelected from running when we
		// initialize the selection.
		themeSpinner.setSelection(themeValue, false);
		
		themeSpinner.setOnItemSelectedListener(
		new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedItemPosition, long id) {
				
				// Saves the theme, then finishes the activity and starts it again with its own
				// launch intent so the new theme is applied when it is created.
				App.saveTheme(prefs, selectedItemPosition);

				Intent intent = getActivity().getIntent();

				//finish old activity instance and restart
				getActivity().finish();
				
					startActivity(intent);

				// Flag that the theme was changed
				SharedPreferences.Editor editor = prefs.edit();
				// Records that the theme changed; commit writes the flag synchronously.
				editor.putBoolean("SHARED_PREFERENCES_THEME_CHANGED", true);
		        editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		
		// Runs on every onCreateView, configuring AdColony with the app and zone IDs that
		// freeVideosButton uses.
		AdColony.configure( 
				getActivity(),                       
				"version:1.0,store:google",  
				"YOUR_ADCOLONY_APP_ID",                      
				"YOUR_ADCOLONY_ZONE_ID" );	

		// Phones are locked to portrait; tablets keep their orientation.
		if( !AdColony.isTablet() )
			getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		
		// Set version text //
		
		TextView versionText = (TextView) view.findViewById(R.id.versionId);
		PackageInfo pInfo;
		// On NameNotFoundException the stack trace is printed and the version label keeps its
		// layout text.
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			versionText.setText("ver:" + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		

		
		// Set account email //
		
		userEmailView = (TextView) view.findViewById(R.id.textUserEmail);
		// Empty until an email has been saved under user_email.
		String email = prefs.getString("user_email", "");
		userEmailView.setText(email);

		
		accountButton = (Button) view.findViewById(R.id.buttonAccount);
		accountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces whatever is in R.id.container with AccountFragment tagged "account";
				// without addToBackStack, Back does not return here through the fragment stack.
				FragmentManager fragMan = getActivity().getSupportFragmentManager();

				String name = AccountFragment.class.getName();
				FragmentTransaction ft = fragMan.beginTransaction();
				Fragment frag = Fragment.instantiate(getActivity(), name);

				ft.replace(R.id.container, frag, "account");
				ft.commit();
				
			}
		});
		
		helpButton = (Button) view.findViewById(R.id.btnHelp);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens a mail app through a mailto URI with a Help subject and an empty body.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("mailto:help@shopperapp.example?subject=" + "Help" + "&body=" + ""));
				startActivity(intent);
				
			}
		});
		
		termsButton = (Button) view.findViewById(R.id.termsOfUseBtn);
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the terms page on ServerConfig.SERVER_HOST in WebViewController, asking it
				// to hide ads through the disableAds extra.
				Intent intent = new Intent(getActivity(), WebViewController.class);
				intent.putExtra("url", "http://" + ServerConfig.SERVER_HOST + "/termsofuse.html");
				intent.putExtra("disableAds", true);

				startActivity(intent);	
			}
		});
		
		advertiseButton = (Button) view.findViewById(R.id.btnAdvertise);
		advertiseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Same mailto pattern as the help button, with an Advertise subject.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("mailto: advertise@shopperapp.example" + "?subject=" + "Advertise" + "&body=" + ""));
				startActivity(intent);
				
			}
		});
		
		freeVideosButton = (Button) view.findViewById(R.id.freeVideosBtn);
		freeVideosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// This fragment is registered as the listener and receives the empty start and
				// finish callbacks below.
				AdColonyVideoAd ad = new AdColonyVideoAd( "YOUR_ADCOLONY_ZONE_ID" ).withListener( SettingsFragment.this );
				
				//Tell the AdColonyVideoAd object to show an ad.
				// Check if there is an ad to show.
				if ( ad.isReady() )
				{
					ad.show();
				}
				// Try to show a Vungle ad.
				else 
				{
					// Falls back to Vungle when AdColony has no ad ready.
					vunglePub.playAd();
				}
				
				
			}
		});

		signOutButton = (Button) view.findViewById(R.id.imageButtonSignOut);
		signOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clears only signed_in and closes the host activity; other stored values, such as
				// user_email, stay.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("signed_in", false);
		        editor.commit();
				getActivity().finish();
			}
		});
		
		((SettingsActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

		((SettingsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((SettingsActivity) getActivity()).getSupportActionBar().setTitle("More");

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

	}

	@Override
	public void onPause() {
		super.onPause();
		
		AdColony.pause(); // Pause adcolony ads

	}

	@Override
	public void onResume() {
		super.onResume();
		
		AdColony.resume( getActivity() );  // Resume adcolony ads
	}

	// Called when a new ad starts playing fullscreen.
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
	}

	// Called when an ad is skipped, done, or fails to launch.
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
	}
}
