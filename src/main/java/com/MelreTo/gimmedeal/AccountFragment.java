/*
 * Shows the user's saved email, zip code and name from shared preferences and lets each one be
 * edited in place. onCreateView opens the preferences and sets the title, then onViewCreated finds
 * the views, fills the three labels and wires the buttons. Each edit button shows its own edit
 * panel and hides the other two. Each done button hides its panel, checks the typed value, and
 * only if it passes writes it under the matching key and updates the label. The preferences field
 * is shared by every handler and must be set before onViewCreated reads it.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AccountFragment extends Fragment {
	private SharedPreferences prefs;
	
	TextView emailText ;
	TextView zipCodeText;
	TextView nameText ;
	
	Button btnEmail;
	Button btnName;
	Button btnZipCode;
	
	Button btnDoneEmail;
	Button btnDoneName;
	Button btnDoneZipCode;
	
	EditText emailEdit;
	EditText nameEdit;
	EditText zipCodeEdit;
	
	FrameLayout emailEditLayout;
	FrameLayout nameEditLayout;
	FrameLayout zipCodeEditLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_account, container, false);
		// Opened here because onViewCreated runs after onCreateView and reads these preferences at
		// once to fill the labels.
		prefs = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
		
		// set the action bar title
		((SettingsActivity)getActivity()).getSupportActionBar().setTitle("Account");
		
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Set onclick for change email/zip/name
		btnEmail = (Button) getActivity().findViewById(R.id.btnEmail);
		btnZipCode = (Button) getActivity().findViewById(R.id.btnZipCode);
		btnName = (Button) getActivity().findViewById(R.id.btnName);
		
		emailEditLayout = (FrameLayout) getActivity().findViewById(R.id.emailEditLayout);
		zipCodeEditLayout = (FrameLayout) getActivity().findViewById(R.id.zipCodeEditLayout);
		nameEditLayout = (FrameLayout) getActivity().findViewById(R.id.nameEditLayout);
		
		// Get done edit buttons
		btnDoneEmail = (Button) getActivity().findViewById(R.id.btnDoneEmailEdit);
		btnDoneZipCode = (Button) getActivity().findViewById(R.id.btnDoneZipCodeEdit);
		btnDoneName = (Button) getActivity().findViewById(R.id.btnDoneNameEdit);
		

		emailEdit = (EditText) getActivity().findViewById(R.id.editTextViewUserEmailEdit);
		zipCodeEdit = (EditText) getActivity().findViewById(R.id.editTextViewUserZipCodeEdit);
		nameEdit = (EditText) getActivity().findViewById(R.id.editTextViewUserNameEdit);
		
		// get the text views
		emailText = (TextView) getActivity().findViewById(R.id.textViewEmail);
		zipCodeText = (TextView) getActivity().findViewById(R.id.textViewZipCode);
		nameText = (TextView) getActivity().findViewById(R.id.textViewName);
		
		// With no saved value the default is an empty string, so each label starts blank.
		emailText.setText(prefs.getString("user_email", ""));
		zipCodeText.setText(prefs.getString("user_zip_code", ""));
		nameText.setText(prefs.getString("user_name", ""));
		
		// set on click for changing edit/done
		btnEmail.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){

				// At most one edit panel is visible at a time, so opening one closes any other
				// that was open.
				zipCodeEditLayout.setVisibility(View.GONE);
				nameEditLayout.setVisibility(View.GONE);
				emailEditLayout.setVisibility(View.VISIBLE);

			}
	
		});
		
		btnZipCode.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){

				emailEditLayout.setVisibility(View.GONE);
				nameEditLayout.setVisibility(View.GONE);
				zipCodeEditLayout.setVisibility(View.VISIBLE);

			}
		
		});
		
		btnName.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){

				emailEditLayout.setVisibility(View.GONE);
				zipCodeEditLayout.setVisibility(View.GONE);
				nameEditLayout.setVisibility(View.VISIBLE);	
	
			}
		
		});
		
		// Set onclick for done editing
		btnDoneEmail.setOnClickListener(new View.OnClickListener(){
						
			@Override
			public void onClick(View v){
				
				String email = emailEdit.getText().toString();
				
				// The panel closes before validation, so on bad input it is already hidden when
				// the toast appears, and the typed text stays in the field.
				emailEditLayout.setVisibility(View.GONE);
				
				// Check if valid email
				boolean isEmail;
				String[] emailParts = email.split("@");
				if( email.equals("") || !email.contains("@") || emailParts.length < 2 || !emailParts[1].contains(".")) {
					isEmail = false;
				} else {
					isEmail = true;
				}

				if (isEmail) {
				
					// if valid, save to preferences
					SharedPreferences.Editor prefsEditor = prefs.edit();
				    prefsEditor.putString("user_email", email);
				    // commit writes synchronously on the calling thread before the label changes.
				    prefsEditor.commit();
				    
				    // change the description to be the new email
			    	emailText.setText(email);
				} else {
					Toast.makeText(getActivity(), "Please enter valid email", Toast.LENGTH_LONG).show();
				}
				
					
			}
	
		});
		
		btnDoneZipCode.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				
				String zipCode = zipCodeEdit.getText().toString();
				zipCodeEditLayout.setVisibility(View.GONE);
				
				boolean isZipCode;
				// Any text of exactly five characters passes, digits or not: "97201" is saved,
				// while "9720" is rejected with a toast.
				if( zipCode.equals("") || (zipCode.length() != 5)) {
					isZipCode = false;	
				} else {
					isZipCode = true;
				}
				
				if (isZipCode) {
						
					// if valid, save to preferences
					SharedPreferences.Editor prefsEditor = prefs.edit();
			    	prefsEditor.putString("user_zip_code", zipCode);
			    	prefsEditor.commit();
			    	
			    	// change the description to be the new zip code
				    zipCodeText.setText(zipCode);
				
				} else {
						Toast.makeText(getActivity(), "Please enter valid zip code", Toast.LENGTH_LONG).show();
				}
				
				
					
			}
		
		});
		
		btnDoneName.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				
				String name = nameEdit.getText().toString();
				nameEditLayout.setVisibility(View.GONE);
				
				boolean isName;
				// An empty name is dropped with no toast and no save, and the panel has already
				// been hidden.
				if (name.equals("")) {
					isName = false;
				} else {
					isName = true;
				}
				
				if (isName) {
				// save to preferences
				SharedPreferences.Editor prefsEditor = prefs.edit();
		    	prefsEditor.putString("user_name", name);
		    	prefsEditor.commit();
		    	
		    	// change the description to be the new name
			    nameText.setText(name);
				}
				
					
			}
		
		});
		
	}
	
}
