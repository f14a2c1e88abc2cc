/*
 * Shows and edits the food deal notification settings, keeping each widget in step with a key in
 * the preferences file named by R.string.prefLibrary. onCreateView reads each stored value, or its
 * default, into its text field, switch or checkbox, then attaches listeners. Each edit of the two
 * number fields and each click on a toggle or checkbox calls saveSettings. That method rewrites
 * every food key from the current widgets, commits, and marks a deal refresh pending. The two
 * quiet time buttons work apart from saveSettings: their time picker listeners write the from/to
 * hour and minute directly and redraw the button as a 12-hour label.
 */
package com.MelreTo.gimmedeal;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.MelreTo.gimmedeal.filter.SentNotificationStore;
import com.hint.Tooltip;

/**
 * This fragment contains the food deal settings.
 * Those are
 *    1. The max distance between food deals and user
 *    2. The max number of notifications to receive a day
 *    3. The quiet time window (from / to) and whether it is enabled
 *    4. Should the device vibrate when a push notification appears?
 *    5. Should the notification be silent?
 *    6. Are food deal notifications enabled?
 */
public class CategorySettingsFragment extends Fragment {
    /**
     * Shared by saveSettings and every listener; assigned in onCreateView before the first
     * listener that reads it is attached.
     */
    private SharedPreferences prefs;

    private EditText radiusInput;
    private EditText limitDayInput;

    /**
     * Only one widget of each legacy/switch pair is assigned, chosen by the SDK level test in
     * onCreateView; saveSettings repeats the same test, so it reads only the widget that exists
     * and the other stays null.
     */
    private CheckBox notificationCheckLegacy;
    private CheckBox quietTimeCheckLegacy;
    private SwitchCompat notificationSwitch;
    private SwitchCompat quietTimeSwitch;

    private Button cleanNotificationsButton;
    private Button exportButton;

    /**
     * Quiet time window buttons; their labels are set at load and redrawn by the time set
     * listeners after each pick.
     */
    Button fromTimeButton;
    Button toTimeButton;

    private CheckBox vibrateCheck;
    private CheckBox silentCheck;

    private TextView radiusTitle;
    /**
     * Counters for the hidden dev buttons; they are never reset, so with the modulus check the
     * action fires on taps 5, 10, 15 and so on.
     */
    private int exportTapCount = 0;// Backup tap count
    private int cleanTapCount = 0;// Clean up tap count

    /**
     * Rebuilds every food setting from the widgets in one editor, so a change to one field also
     * re-saves all the others. Each non-empty number field must hold text that Integer.parseInt
     * accepts.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        if (radiusInput.getText().toString().equals("")) {
            // An empty field stores 0 here. The load default is ServerConfig.DEFAULT_FOOD_RADIUS, so
            // clearing the field does not bring back the default.
            editor.putInt("food_radius", 0);
        } else {
            // Stored as typed, with no range check, unlike the near deal radius.
            int radius = Integer.parseInt(radiusInput.getText().toString());
            editor.putInt("food_radius", radius);
        }

        if (limitDayInput.getText().toString().equals("")) {
            // An empty field stores the same NO_FOOD_LIMIT_DAY value that non-positive entries are
            // mapped to below, so both cases look alike once saved.
            editor.putInt("food_limit_day", ServerConfig.NO_FOOD_LIMIT_DAY);
        } else {
            int limitDay = Integer.parseInt(limitDayInput.getText().toString());
            // ServerConfig.NO_FOOD_LIMIT_DAY acts as the "no number entered" value for the daily limit.
            // Any non-positive entry, or an entry equal to that value, is stored as NO_FOOD_LIMIT_DAY and
            // the field is blanked. Blanking the field fires afterTextChanged again, which
            // re-enters this method with empty text and stores NO_FOOD_LIMIT_DAY once more.
            if (! ((limitDay > 0) && (limitDay != ServerConfig.NO_FOOD_LIMIT_DAY))) {
                limitDay = ServerConfig.NO_FOOD_LIMIT_DAY;
                limitDayInput.setText("");//Reset
            }
            editor.putInt("food_limit_day", limitDay);
        }

        if (vibrateCheck.isChecked()) {
            editor.putBoolean("food_vibrate", true);
        } else {
            editor.putBoolean("food_vibrate", false);
        }

        if (silentCheck.isChecked()) {
            editor.putBoolean("food_silent", true);
        } else {
            editor.putBoolean("food_silent", false);
        }

        boolean hasNotification = false;

        // Same SDK test as in onCreateView, so the widget read here is the one that was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (notificationSwitch.isChecked()) {
                hasNotification = true;
            } else {
                hasNotification = false;
            }

            if (quietTimeSwitch.isChecked()) {
                editor.putBoolean("food_quiet_time", true);
            } else {
                editor.putBoolean("food_quiet_time", false);
            }

        } else {
            if (notificationCheckLegacy.isChecked()) {
                hasNotification = true;
            } else {
                hasNotification = false;
            }

            if (quietTimeCheckLegacy.isChecked()) {
                editor.putBoolean("food_quiet_time", true);
            } else {
                editor.putBoolean("food_quiet_time", false);
            }
        }

        // The two ifs are exclusive, so notification_food is written exactly once; its load
        // default is true.
        if (hasNotification) editor.putBoolean("notification_food", true);
        if (!hasNotification) editor.putBoolean("notification_food", false);

        // commit writes synchronously before returning, so the values are stored before the
        // refresh is flagged.
        editor.commit();
        // Called on every save, even when the new values match the stored ones.
        DealManager.getInstance().markRefreshPending();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container; the returned view is added by the fragment
        // system.
        View rootView = inflater.inflate(R.layout.fragment_deal_category_settings, container, false);

        //Dev buttons
        cleanNotificationsButton = (Button)rootView.findViewById(R.id.buttonCleaNotificationsSent);
        exportButton = (Button)rootView.findViewById(R.id.buttonExportData);

        // Get the accent color
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the theme's resolved accent color int, used
        // to tint the tooltip.
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        final int accentColor = typedValue.data;

        radiusTitle = (TextView) rootView.findViewById(R.id.textViewRadiusTitle);
        // Shows a tooltip anchored to the radius title; it closes on a tap or when cancelled.
        radiusTitle.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
            new Tooltip.Builder(getContext(), radiusTitle)
                    .text(getString(R.string.tooltip_text_radius))
                    .color(accentColor)
                    .dismissOnClick(true)
                    .cancelable(true)
                    .show();
            }
        });

        cleanNotificationsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                cleanTapCount += 1;

                // Example: taps 1 to 4 do nothing; at the fifth, 5 % 5 == 0 and the sent
                // notification store is cleared.
                if (cleanTapCount % 5 == 0) {
                    // Clear the sent notification database
                    SentNotificationStore.getInstance(getContext()).clearAll();
                    Toast.makeText(getActivity(), "Notification DB Cleared", Toast.LENGTH_SHORT).show();
                }
            }
        });

        exportButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                exportTapCount += 1;

                // Same every-fifth-tap rule as the clean button, counted separately.
                if (exportTapCount % 5 == 0) {
                    // Share the notification database
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Sends the notification database as a generic binary stream, with the URI
                    // from NotificationFileProvider; createChooser asks the user to pick the
                    // target app each time.
                    intent.setType("application/octet-stream");
                    intent.putExtra(Intent.EXTRA_STREAM, (new NotificationFileProvider()).getNotificationDbUri(getContext()));
                    startActivity(Intent.createChooser(intent, "Backup via:"));
                }
            }
        });

        // Load the preferences
        prefs = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        // Handles a "from" pick: stores the 24-hour values, then shows them in 12-hour form.
        // Examples: 0:05 shows as 12:05 AM, 12:30 as 12:30 PM, 14:07 as 2:07 PM.
        final TimePickerDialog.OnTimeSetListener fromTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Written directly with its own editor and commit; saveSettings does not touch the
                // quiet time hour and minute keys.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("food_from_hour", hourOfDay);
                editor.putInt("food_from_minute", minute);
                editor.commit();

                boolean pmTime = false;

                // Hours 12 to 23 are PM, and 13 to 23 drop by 12; hour 0 becomes 12 AM; hours 1 to
                // 11 stay as AM.
                if (hourOfDay >= 12) {
                    pmTime = true;

                    if (hourOfDay > 12) {
                        hourOfDay -= 12;
                    }
                } else {
                    if (hourOfDay == 0) {
                        hourOfDay = 12;
                    } else {
                        pmTime = false; // AM time
                    }
                }

                if (pmTime) {
                    // Minutes below 10 get a leading zero, so 9 and 5 show as 9:05 rather than
                    // 9:5.
                    if (minute >= 10) {
                        fromTimeButton.setText(hourOfDay + ":" + minute + " " + "PM");
                    } else {
                        fromTimeButton.setText(hourOfDay + ":0" + minute + " " + "PM");
                    }
                } else {
                    if (minute >= 10) {
                        fromTimeButton.setText(hourOfDay + ":" + minute + " " + "AM");
                    } else {
                        fromTimeButton.setText(hourOfDay + ":0" + minute + " " + "AM");
                    }
                }
            }
        };

        // Mirrors fromTimeListener with the "to" keys and toTimeButton; a change to the label
        // format must be made in both listeners and in the initial labels below.
        final TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("food_to_hour", hourOfDay);
                editor.putInt("food_to_minute", minute);
                editor.commit();

                boolean pmTime = false;

                if (hourOfDay >= 12) {
                    pmTime = true;

                    if (hourOfDay > 12) {
                        hourOfDay -= 12;
                    }
                } else {
                    if (hourOfDay == 0) {
                        hourOfDay = 12;
                    } else {
                        pmTime = false; // AM time
                    }
                }

                if (pmTime) {
                    if (minute >= 10) {
                        toTimeButton.setText(hourOfDay + ":" + minute + " " + "PM");
                    } else {
                        toTimeButton.setText(hourOfDay + ":0" + minute + " " + "PM");
                    }
                } else {
                    if (minute >= 10) {
                        toTimeButton.setText(hourOfDay + ":" + minute + " " + "AM");
                    } else {
                        toTimeButton.setText(hourOfDay + ":0" + minute + " " + "AM");
                    }
                }
            }
        };

        // Looked up after the listeners are built; the listeners touch these fields only once a
        // time is set, by which point they are assigned.
        fromTimeButton = (Button)rootView.findViewById(R.id.btnTimeFrom);
        toTimeButton = (Button)rootView.findViewById(R.id.btnTimeTo);

        int hourFrom, minuteFrom;
        // Final copies are needed because the anonymous click listeners can capture only final
        // locals, and hourFrom and hourTo are rewritten by the 12-hour conversion below.
        final int hourFrom24Hour, minuteFrom24Hour;
        int hourTo, minuteTo;
        final int hourTo24Hour, minuteTo24Hour;

        // With nothing saved yet, the quiet window defaults to 2:00 to 9:00 in 24-hour time.
        hourFrom = prefs.getInt("food_from_hour", 2);
        minuteFrom = prefs.getInt("food_from_minute", 0);
        hourTo = prefs.getInt("food_to_hour", 9);
        minuteTo = prefs.getInt("food_to_minute", 0);

        // The dialogs open at the times saved in prefs when they are shown, so a time picked
        // later is where the picker opens next; the values captured here are the defaults.
        hourFrom24Hour = hourFrom;
        minuteFrom24Hour = minuteFrom;
        hourTo24Hour = hourTo;
        minuteTo24Hour = minuteTo;

        fromTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // is24HourView is false, so the picker shows AM/PM to match the button label.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), fromTimeListener, prefs.getInt("food_from_hour", hourFrom24Hour), prefs.getInt("food_from_minute", minuteFrom24Hour), false);
                timePickerDialog.show();
            }
        });
        toTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), toTimeListener, prefs.getInt("food_to_hour", hourTo24Hour), prefs.getInt("food_to_minute", minuteTo24Hour), false);
                timePickerDialog.show();
            }
        });

        // Initial labels use the same 12-hour conversion as the listeners. It changes hourFrom in
        // place, which is why the final copies were taken first.
        boolean pmTimeFrom = false;

        if (hourFrom >= 12) {
            pmTimeFrom = true;

            if (hourFrom > 12) {
                hourFrom -= 12;
            }
        } else {
            if (hourFrom == 0) {
                hourFrom = 12;
            } else {
                pmTimeFrom = false; // AM time
            }
        }

        if (pmTimeFrom) {
            if (minuteFrom >= 10) {
                fromTimeButton.setText(hourFrom + ":" + minuteFrom + " " + "PM");
            } else {
                fromTimeButton.setText(hourFrom + ":0" + minuteFrom + " " + "PM");
            }
        } else {
            if (minuteFrom >= 10) {
                fromTimeButton.setText(hourFrom + ":" + minuteFrom + " " + "AM");
            } else {
                fromTimeButton.setText(hourFrom + ":0" + minuteFrom + " " + "AM");
            }
        }

        // Example with defaults: hourTo 9 and minuteTo 0 take the AM branch and the padded-minute
        // case, showing "9:00 AM".
        boolean pmTimeTo = false;

        if (hourTo >= 12) {
            pmTimeTo = true;

            if (hourTo > 12) {
                hourTo -= 12;
            }
        } else {
            if (hourTo == 0) {
                hourTo = 12;
            } else {
                pmTimeTo = false; // AM time
            }
        }

        if (pmTimeTo) {
            if (minuteTo >= 10) {
                toTimeButton.setText(hourTo + ":" + minuteTo + " " + "PM");
            } else {
                toTimeButton.setText(hourTo + ":0" + minuteTo + " " + "PM");
            }
        } else {
            if (minuteTo >= 10) {
                toTimeButton.setText(hourTo + ":" + minuteTo + " " + "AM");
            } else {
                toTimeButton.setText(hourTo + ":0" + minuteTo + " " + "AM");
            }
        }

        radiusInput = (EditText) rootView.findViewById(R.id.editTextRadius);
        // Default is ServerConfig.DEFAULT_FOOD_RADIUS, while an empty field saves 0.
        radiusInput.setText("" + prefs.getInt("food_radius", ServerConfig.DEFAULT_FOOD_RADIUS));
        // Attached after the initial setText, so loading the field does not save; after that, each
        // keystroke re-saves all settings.
        radiusInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                saveSettings();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        limitDayInput = (EditText) rootView.findViewById(R.id.editTextLimitDay);
        // When nothing is stored yet, ServerConfig.DEFAULT_FOOD_LIMIT_DAY is used. A stored value is shown
        // only if it is positive and not the NO_FOOD_LIMIT_DAY "no number entered" value; otherwise the
        // field is left empty.
        int limitDay = prefs.getInt("food_limit_day", ServerConfig.DEFAULT_FOOD_LIMIT_DAY);

        if ((limitDay > 0) && (limitDay != ServerConfig.NO_FOOD_LIMIT_DAY)) {
            limitDayInput.setText("" + limitDay);
        } else {
            limitDayInput.setText("");
        }
        // Attached after the initial text is set, so loading does not trigger a save.
        limitDayInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                saveSettings();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notificationSwitch = (SwitchCompat) rootView.findViewById(R.id.enabled);
            // Notifications default to enabled when nothing is stored.
            notificationSwitch.setChecked(prefs.getBoolean("notification_food", true));
            // An OnClickListener, not a checked-change listener, so the save runs on user taps and
            // not on the setChecked call above.
            notificationSwitch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveSettings();
                }
            });
        } else {
            notificationCheckLegacy = (CheckBox) rootView.findViewById(R.id.enabled);
            notificationCheckLegacy.setChecked(prefs.getBoolean("notification_food", true));
            notificationCheckLegacy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveSettings();
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            quietTimeSwitch = (SwitchCompat) rootView.findViewById(R.id.enabled2);
            // Quiet time defaults to on.
            quietTimeSwitch.setChecked(prefs.getBoolean("food_quiet_time", true));
            quietTimeSwitch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveSettings();
                }
            });
        } else {
            quietTimeCheckLegacy = (CheckBox) rootView.findViewById(R.id.enabled2);
            quietTimeCheckLegacy.setChecked(prefs.getBoolean("food_quiet_time", true));
            quietTimeCheckLegacy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveSettings();
                }
            });
        }



        vibrateCheck = (CheckBox) rootView.findViewById(R.id.checkBoxNotificationVibrate);
        // Food vibrate defaults off and silent defaults on, the reverse of the near deal defaults.
        vibrateCheck.setChecked(prefs.getBoolean("food_vibrate", false));
        vibrateCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveSettings();
            }
        });

        silentCheck = (CheckBox) rootView.findViewById(R.id.checkBoxNotificationSilent);
        silentCheck.setChecked(prefs.getBoolean("food_silent", true));
        silentCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveSettings();
            }
        });

        // All widget fields read by saveSettings are assigned by this point.
        return rootView;
    }
}
