/*
 * Shows and edits the near deal notification settings, stored under neardeal_ keys in the same
 * preferences file as the food settings. onCreateView loads each value into its widget and
 * attaches listeners. Edits to the radius and minutes fields and clicks on the toggle and
 * checkboxes call saveSettings, which rewrites every near deal key, commits, schedules or cancels
 * the AlarmAcceleratorService alarm to match the toggle, and marks a deal refresh pending. Two
 * hidden dev buttons act on their fifth tap, and an options menu item opens an information dialog.
 */
package com.MelreTo.gimmedeal;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hint.Tooltip;

/**
 * This fragment contains the settings for near deals.
 * Those are
 *    1. The max distance between deals and user
 *    2. The number of minutes the user should be notified before
 *    3. Should the device vibrate when a push notification appears?
 *    4. Should the notification be silent?
 *    5. Are near deal notifications enabled?
 */
public class RadiusSettingsFragment extends Fragment {
    private SharedPreferences prefs;

    private EditText radiusInput;
    private EditText timeBeforeInput;
    private CheckBox vibrateCheck;
    private CheckBox silentCheck;
    /**
     * Only one of these two is assigned, chosen by the SDK level test; saveSettings reads the same
     * one.
     */
    private CheckBox notificationCheckLegacy;
    private SwitchCompat notificationSwitch;

    private Button toastButton;
    private Button cacheClearButton;

    private TextView radiusTitle;
    private TextView timeBeforeTitle;

    private MenuItem infoMenuItem;
    /**
     * Dev button tap counters; each action runs only when its counter equals exactly 5, so later
     * taps do nothing for this fragment instance.
     */
    private int toastTapCount = 0;
    private int cacheTapCount = 0;
    private long lastClickTime = 0;

    /**
     * Rewrites all near deal keys from the widgets in one editor, commits, then brings the alarm
     * into line with the enable toggle.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        // An empty radius field stores ServerConfig.DEFAULT_NEARDEAL_RADIUS, the same value used as the default
        // when the screen loads.
        if (radiusInput.getText().toString().equals("")) {
            editor.putInt("neardeal_radius", ServerConfig.DEFAULT_NEARDEAL_RADIUS);
        } else {
            // Requires the field text to be something Integer.parseInt accepts.
            int radius = Integer.parseInt(radiusInput.getText().toString());

            // Radius rule: values from 50 to 500 inclusive are kept. Below 50 the radius is raised
            // to 50, and above 500 it falls back to ServerConfig.DEFAULT_NEARDEAL_RADIUS. For example, 30 is
            // saved as 50, 200 as 200, and 800 as ServerConfig.DEFAULT_NEARDEAL_RADIUS. The field text itself is
            // left unchanged.
            if (radius >= 50 && radius <= 500) {
                editor.putInt("neardeal_radius", radius);
            } else {
                if (radius < 50) {
                    editor.putInt("neardeal_radius", 50);
                } else {
                    editor.putInt("neardeal_radius", ServerConfig.DEFAULT_NEARDEAL_RADIUS);
                }
            }
        }

        if (timeBeforeInput.getText().toString().equals("")) {
            // An empty minutes field stores 0, the same as the load default; a typed value is
            // stored as is, with no range check.
            editor.putInt("neardeal_before_minutes", 0);
        } else {
            editor.putInt("neardeal_before_minutes", Integer.parseInt(timeBeforeInput.getText().toString()));
        }

        if (vibrateCheck.isChecked()) {
            editor.putBoolean("neardeal_vibrate", true);
        } else {
            editor.putBoolean("neardeal_vibrate", false);
        }

        if (silentCheck.isChecked()) {
            editor.putBoolean("neardeal_silent", true);
        } else {
            editor.putBoolean("neardeal_silent", false);
        }

        boolean hasNotification = false;
        // Same SDK test as in onCreateView, so only the widget that was created is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (notificationSwitch.isChecked()) {
                editor.putBoolean("neardeal_notification", true);
                hasNotification = true;
            } else {
                editor.putBoolean("neardeal_notification", false);
                hasNotification = false;
            }
        } else {
            if (notificationCheckLegacy.isChecked()) {
                editor.putBoolean("neardeal_notification", true);
                hasNotification = true;
            } else {
                editor.putBoolean("neardeal_notification", false);
                hasNotification = false;
            }
        }

        // Committed before the alarm calls, so any read of prefs inside them sees the new values.
        editor.commit();

        // Schedule or cancel the alarm to match the notification setting
        FragmentActivity host = getActivity();
        if (hasNotification) {
            // The static scheduled flag keeps the alarm from being scheduled twice, or cancelled
            // when not set, so repeated saves with the same toggle state leave it alone.
            if((host != null) && (!AlarmAcceleratorService.scheduled)) {
                AlarmManager alarmManager = (AlarmManager)host.getSystemService(Context.ALARM_SERVICE);
                AlarmAcceleratorService.scheduleAlarm(prefs, alarmManager, host.getApplicationContext(), false);
            }
        }
        if (!hasNotification) {
            if((host != null) && (AlarmAcceleratorService.scheduled)) {
                AlarmManager alarmManager = (AlarmManager)host.getSystemService(Context.ALARM_SERVICE);
                AlarmAcceleratorService.cancelAlarm(prefs, alarmManager, host.getApplicationContext());
            }
        }

        // Called on every save, whether or not the alarm changed.
        DealManager.getInstance().markRefreshPending();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {}

    /**
     * Runs because onCreateView calls setHasOptionsMenu(true); it adds the settings menu and keeps
     * a reference to its info item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings_menu, menu);

        infoMenuItem = menu.findItem(R.id.action_info_checkbox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hook in options menu
        setHasOptionsMenu(true);

        // Inflated without attaching to container; the returned view is added by the fragment
        // system.
        View rootView = inflater.inflate(R.layout.fragment_deal_neardeals, container, false);

        // Load the preferences
        prefs = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        // Get the accent color
        TypedValue typedValue = new TypedValue();
        // typedValue.data holds the resolved accent color int, shared by both tooltips.
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        final int accentColor = typedValue.data;

        radiusTitle = (TextView) rootView.findViewById(R.id.textViewRadiusTitle);
        radiusTitle.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
            new Tooltip.Builder(getContext(), radiusTitle)
                    .text(getString(R.string.tooltip_text_neardeal_radius))
                    .dismissOnClick(true)
                    .color(accentColor)
                    .cancelable(true)
                    .show();
            }
        });

        timeBeforeTitle = (TextView) rootView.findViewById(R.id.textViewTimeBeforeTitle);
        // Same tooltip setup as the radius title, with the minutes-before text.
        timeBeforeTitle.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
            new Tooltip.Builder(getContext(), timeBeforeTitle)
                    .text(getString(R.string.tooltip_text_neardeal_timeb4))
                    .color(accentColor)
                    .dismissOnClick(true)
                    .cancelable(true)
                    .show();
            }
        });

        // Dev buttons
        toastButton = (Button) rootView.findViewById(R.id.buttonDevLonLatToast);
        cacheClearButton = (Button) rootView.findViewById(R.id.buttonDevCacheClear);
        toastButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                toastTapCount += 1;
                // Read on every tap but used only on the fifth.
                boolean devToast = prefs.getBoolean("neardeal_toast", false);

                // On exactly the fifth tap, flips neardeal_toast: a stored false (the default)
                // becomes true, and true becomes false.
                if (toastTapCount == 5) {
                    // Toggle the dev toast
                    SharedPreferences.Editor editor = prefs.edit();
                    if (devToast) {
                        editor.putBoolean("neardeal_toast", false);
                        Toast.makeText(getActivity(), "Dev Toast Disabled", Toast.LENGTH_SHORT).show();
                    } else {
                        editor.putBoolean("neardeal_toast", true);
                        Toast.makeText(getActivity(), "Dev Toast Enabled", Toast.LENGTH_SHORT).show();
                    }

                    editor.commit();
                }
            }
        });
        cacheClearButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                cacheTapCount += 1;

                // On exactly the fifth tap, resets the stored sent-notification string to empty
                // and the notification count and last day to 0.
                if (cacheTapCount == 5) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Clean up
                    editor.putString("neardeal_notification_already_sent", "");
                    editor.putInt("neardeal_notification_count", 0);
                    editor.putInt("neardeal_notification_lastday", 0);

                    editor.commit();

                    Toast.makeText(getActivity(), "Dev Cache Cleared", Toast.LENGTH_SHORT).show();
                }
            }
        });

        radiusInput = (EditText) rootView.findViewById(R.id.editTextRadius);
        // Default is ServerConfig.DEFAULT_NEARDEAL_RADIUS, matching the empty-field value in saveSettings.
        radiusInput.setText("" + prefs.getInt("neardeal_radius", ServerConfig.DEFAULT_NEARDEAL_RADIUS));
        // Attached after the initial setText, so loading the field does not trigger a save.
        radiusInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                saveSettings();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        timeBeforeInput = (EditText) rootView.findViewById(R.id.editTextTimeBefore);
        int minutesBefore = prefs.getInt("neardeal_before_minutes", 0);//Immediately

        // Always shows a number at load, 0 by default, so the field starts non-empty.
        timeBeforeInput.setText("" + minutesBefore);
        // Each keystroke re-saves all near deal settings, including the alarm check.
        timeBeforeInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                    saveSettings();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notificationSwitch = (SwitchCompat) rootView.findViewById(R.id.enabled);
            // Near deal notifications default to enabled.
            notificationSwitch.setChecked(prefs.getBoolean("neardeal_notification", true));
            // A click listener, so the setChecked call above does not cause a save.
            notificationSwitch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveSettings();
                }
            });
        } else {
            notificationCheckLegacy = (CheckBox) rootView.findViewById(R.id.enabled);
            notificationCheckLegacy.setChecked(prefs.getBoolean("neardeal_notification", true));
            notificationCheckLegacy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveSettings();
                }
            });
        }

        vibrateCheck = (CheckBox) rootView.findViewById(R.id.checkBoxNotificationVibrate);
        vibrateCheck.setChecked(prefs.getBoolean("neardeal_vibrate", true));//Vibrate as default
        vibrateCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveSettings();
            }
        });

        silentCheck = (CheckBox) rootView.findViewById(R.id.checkBoxNotificationSilent);
        // Silent defaults off, while vibrate above defaults on.
        silentCheck.setChecked(prefs.getBoolean("neardeal_silent", false));
        silentCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveSettings();
            }
        });

        return rootView;
    }

    /**
     * Handles only the info item and passes any other item to the superclass. It shows a dialog
     * with a single dismiss button, then returns true to mark the item as consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info_checkbox) {
            // Info Dialog prompt to user
            new MaterialDialog.Builder(getContext())
                    .title(getString(R.string.neardeals_dialog_title))
                    .content(getString(R.string.tooltip_text_neardeals_info))
                    .positiveText(getString(R.string.neardeals_dialog_dismiss))
                    .show();

            // invalidateOptionsMenu exists only from API 11, so older devices skip the menu
            // rebuild.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActivity().invalidateOptionsMenu();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
