/*
 * Builds the settings screen from one base preference XML plus optional contract and big-rocks
 * sections, chosen by the user's permissions, and attaches a side effect to each preference.
 * Password change and adding a session code call the web API through Retrofit. Their results go to
 * cancellable callback objects that are created in onResume and cancelled in onPause. Other
 * handlers schedule or cancel reminders through BootReceiver, rewrite the latest stored week, or
 * reset and export contract items through an ORMLite DAO taken in the constructor. The push
 * setting is read in onStart and again in onStop, and the push service is switched only if it
 * differs.
 */
package com.welmenia.phone.android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.LoginActivity;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.bigrocks.Week;
import com.welmenia.phone.android.contract.ContractFragment;
import com.welmenia.phone.android.contract.ContractItem;
import com.welmenia.phone.android.notifications.BootReceiver;
import com.welmenia.phone.android.notifications.PushReceiver;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;
import com.welmenia.phone.android.retrofit.entities.LoginSuccess;
import com.welmenia.phone.android.retrofit.entities.UserPassword;
import com.welmenia.phone.android.retrofit.entities.UserUpdate;
import com.welmenia.phone.android.retrofit.requests.PasswordPost;
import com.welmenia.phone.android.retrofit.requests.UpdatePut;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.LocalDate;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Settings screen whose listeners hold the behaviour, so the XML files only declare keys, defaults
 * and layout. Callback and dialog fields are shared between onCreate's listeners and the lifecycle
 * methods below.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Returns the single static instance created when the class is loaded, not a new fragment on
     * each call.
     */
    static SettingsFragment getInstance() {
        return INSTANCE;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Permissions are read once, at creation, so a change in permissions only shows after the
        // fragment is created again.
        Set<String> permissions = MainActivity.getPermissions(getActivity());
		addPreferencesFromResource(R.xml.settings);
        // The optional XML sections are added only for matching permissions, and their listeners
        // are attached further down under the same checks. Without those checks findPreference
        // would return null for keys that were never added.
        if (permissions.contains("contract"))
            addPreferencesFromResource(R.xml.settings_contract);
        if (permissions.contains("big_rocks"))
            addPreferencesFromResource(R.xml.settings_big_rocks);

        // Opens a three-field dialog for changing the password, validates it locally and posts it
        // to the API.
        findPreference(getString(R.string.settings_key_password)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // The Retrofit service is built once, when the listener is created, and reused on
            // every click.
            final PasswordPost password = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.api_url))
                    .build()
                    .create(PasswordPost.class);
            final InputMethodManager _inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new view is inflated on each click, so fields never keep text from an earlier
                // dialog.
                final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_password, null);
                final EditText oldPassword = (EditText) v.findViewById(R.id.setting_old_password);
                final EditText newPassword = (EditText) v.findViewById(R.id.setting_new_password);
                final EditText confirmPassword = (EditText) v.findViewById(R.id.setting_confirm_password);
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the new and confirm fields are compared, and only their equality is
                        // checked locally. Empty or identical-to-old passwords are left for the
                        // server to reject.
                        if (!TextUtils.equals(newPassword.getText(), confirmPassword.getText())) {
                            confirmPassword.setError(getString(R.string.error_password_no_match));
                            confirmPassword.requestFocus();
                        }
                        else {
                            // The confirm text is sent as the new password, which at this point
                            // equals the new field. The token comes from default shared
                            // preferences and may be null if none is stored. _passwordCallback is
                            // the instance created in the latest onResume, so it is set while the
                            // screen can be clicked.
                            password.change(getString(R.string.api_version_1), getString(R.string.api_resource_users), getString(R.string.api_action_change_password), MainActivity.getLanguageCode(), new UserPassword(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_user_token", null), oldPassword.getText().toString(), confirmPassword.getText().toString()), _passwordCallback);
                            // The keyboard is hidden when the request is sent, and the dialog
                            // stays open until PasswordCallback.success dismisses it.
                            _inputMethodManager.hideSoftInputFromWindow(oldPassword.getWindowToken(), 0);
                        }
                    }
                };
                // The validating listener goes to the builder's constructor, and Save itself gets
                // a null listener. The dialog is stored in _dialog so the success callback can
                // close it.
                _dialog = new CustomAlertDialogBuilder(getActivity(), true, listener)
                        .setTitle(R.string.setting_change_password_title)
                        .setPositiveButton(R.string.save, null)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _inputMethodManager.hideSoftInputFromWindow(oldPassword.getWindowToken(), 0);
                            }
                        })
                        .setView(v)
                        .show();
                // Focus goes to the old-password field first, and the keyboard is forced open so
                // typing can start at once. Both Cancel and a successful send hide it again.
                oldPassword.requestFocus();
                _inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            }
        });

        // The summary mirrors the stored address: it is set from the current text here and
        // replaced with the new value on each change.
        final EditTextPreference consultantEmail = (EditTextPreference) findPreference(getString(R.string.setting_key_consultant_email));
        consultantEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary((String) newValue);
                return true;
            }
        });
        consultantEmail.setSummary(consultantEmail.getText());

        final ListPreference boosterFrequency = (ListPreference) findPreference(getString(R.string.setting_key_booster_reminder_frequency));
        final Preference boosterNotificationTime = findPreference(getString(R.string.setting_key_booster_reminder_time));
        boosterFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list value is a string index. "0" and "1" both enable the booster
                // notification, with false and true respectively. Any other value, "2" in the
                // initial check below, disables it and greys out the time preference.
                String frequencyIndex = (String) newValue;
                if (TextUtils.equals("0", frequencyIndex)) {
                    BootReceiver.enableBoosterNotification(getActivity(), false);
                    boosterNotificationTime.setEnabled(true);
                }
                else if (TextUtils.equals("1", frequencyIndex)) {
                    BootReceiver.enableBoosterNotification(getActivity(), true);
                    boosterNotificationTime.setEnabled(true);
                }
                else {
                    BootReceiver.disableBoosterNotification(getActivity());
                    boosterNotificationTime.setEnabled(false);
                }
                return true;
            }
        });
        // A change of time re-enables the notification with the current frequency. For a frequency
        // other than "0" or "1" nothing is scheduled and the new time is only stored.
        boosterNotificationTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String frequencyIndex = boosterFrequency.getValue();
                if (TextUtils.equals("0", frequencyIndex))
                    BootReceiver.enableBoosterNotification(getActivity(), false);
                else if (TextUtils.equals("1", frequencyIndex))
                    BootReceiver.enableBoosterNotification(getActivity(), true);
                return true;
            }
        });
        // Sets the initial enabled state of the time preference from the stored frequency. This
        // covers the case where no change listener has run yet.
        boosterNotificationTime.setEnabled(!TextUtils.equals("2", boosterFrequency.getValue()));

        // Refreshes the summary with the stored session codes and returns the preference, so its
        // listener can be attached on the next line.
        final Preference sessionId = updateSessionIdSummary();
        sessionId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Resources res =  getActivity().getResources();
                // A new Retrofit service is built for each change, with logging turned off.
                UpdatePut update = new RestAdapter.Builder()
                        .setEndpoint(getString(R.string.api_url))
                        .setLogLevel(RestAdapter.LogLevel.NONE)
                        .build()
                        .create(UpdatePut.class);
                update.addSessionId(res.getString(R.string.api_version_1),
                        res.getString(R.string.api_resource_users),
                        res.getString(R.string.api_action_add_session_code),
                        MainActivity.getLanguageCode(),
                        new UserUpdate(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_user_token", null), (String) newValue),
                        _updateCallback);
                // Returning false keeps the typed value from being stored. The codes are stored
                // only when UpdateCallback.success saves the server's list and refreshes the
                // summary.
                return false;
            }
        });

        if (permissions.contains("big_rocks")) {
            findPreference(getString(R.string.setting_key_week_start)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        // Only the newest week is adjusted. Rows are sorted by _pk in descending
                        // order, so the first row has the highest key. An empty table leaves
                        // nothing to change.
                        Dao<Week, Long> dao = ApplicationController.getHelper().getWeekDao();
                        List<Week> weeks = dao.query(dao.queryBuilder().orderBy("_pk", false).prepare());
                        if (!weeks.isEmpty()) {
                            Week currentWeek = weeks.get(0);
                            // The end date is parsed as an ISO local date and moved to midnight of
                            // the following day. The week therefore counts as open through its
                            // whole last day.
                            DateTime endOfWeek = LocalDate.parse(currentWeek.getEndDate()).plusDays(1).toDateTimeAtStartOfDay();
                            // Joda's comparator treats null as now, and the date-only instance
                            // ignores the time. A week ending today gives endOfWeek tomorrow and a
                            // result above zero, so it is adjusted. A week that ended yesterday
                            // gives today and zero, so it is left alone.
                            if (DateTimeComparator.getDateOnlyInstance().compare(endOfWeek, null) > 0) {
                                // The stored list value is parsed as an ISO day of week, 1 for
                                // Monday to 7 for Sunday, which is the range withDayOfWeek takes.
                                int weekStart = Integer.valueOf((String) newValue);
                                LocalDate now = LocalDate.now();
                                LocalDate start = now.withDayOfWeek(weekStart);
                                // withDayOfWeek stays within the current Monday-based week, so a
                                // start day earlier than today moves to the next week. Example: on
                                // a Wednesday with start 1, this week's Monday is in the past, so
                                // start becomes next Monday and the current week ends on the
                                // Sunday before it.
                                if (start.isBefore(now)) {
                                    LocalDate nextWeek = now.plusWeeks(1);
                                    start = nextWeek.withDayOfWeek(weekStart);
                                }
                                // The current week is made to end the day before the new start, so
                                // the next week created begins on the chosen day. Example: on a
                                // Wednesday with start 5, start is this Friday and the end date
                                // becomes Thursday.
                                LocalDate end = start.minusDays(1);
                                currentWeek.setEndDate(end.toString());
                                dao.update(currentWeek);
                            }
                        }
                    } catch (SQLException e) {
                        // A database failure is only logged, and the preference change is still
                        // accepted.
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }

        if (permissions.contains("contract")) {
            final EditTextPreference accountabilityEmail = (EditTextPreference) findPreference(getString(R.string.setting_key_accountability_partner));
            accountabilityEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary((String) newValue);
                    return true;
                }
            });
            // Shows the stored partner address at creation, and the listener above keeps it in
            // step afterwards.
            accountabilityEmail.setSummary(accountabilityEmail.getText());

            final CheckBoxPreference contractFirstReminder = (CheckBoxPreference) findPreference(getString(R.string.setting_key_contract_first_reminder_enabled));
            contractFirstReminder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The checkbox sends its new state as a Boolean, and the reminder is scheduled
                    // or cancelled to match.
                    boolean enabled = (Boolean) newValue;
                    if (enabled)
                        BootReceiver.enableContractFirstReminder(getActivity());
                    else
                        BootReceiver.disableContractFirstReminder(getActivity());
                    return true;
                }
            });
            final CheckBoxPreference contractSecondReminder = (CheckBoxPreference) findPreference(getString(R.string.setting_key_contract_second_reminder_enabled));
            contractSecondReminder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (Boolean) newValue;
                    if (enabled)
                        BootReceiver.enableContractSecondReminder(getActivity());
                    else
                        BootReceiver.disableContractSecondReminder(getActivity());
                    return true;
                }
            });
            final TimePickerPreference contractFirstReminderTime = (TimePickerPreference) findPreference(getString(R.string.setting_key_contract_first_reminder_time));
            contractFirstReminderTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The time listener uses newValue because the new time is not yet stored when
                    // the listener runs. It schedules only if the matching checkbox is checked,
                    // and otherwise makes sure the reminder is cancelled.
                    boolean enabled = contractFirstReminder.isChecked();
                    if (enabled)
                        BootReceiver.enableContractFirstReminder(getActivity(), (String) newValue);
                    else
                        BootReceiver.disableContractFirstReminder(getActivity());
                    return true;
                }
            });
            final TimePickerPreference contractSecondReminderTime = (TimePickerPreference) findPreference(getString(R.string.setting_key_contract_second_reminder_time));
            contractSecondReminderTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = contractSecondReminder.isChecked();
                    if (enabled)
                        BootReceiver.enableContractSecondReminder(getActivity(), (String) newValue);
                    else
                        BootReceiver.disableContractSecondReminder(getActivity());
                    return true;
                }
            });

            Preference resetContract = findPreference(getString(R.string.key_setting_contract_reset));
            resetContract.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Asks for confirmation first. Only the Reset button clears anything, and
                    // Cancel just closes the dialog.
                    new CustomAlertDialogBuilder(getActivity())
                            .setTitle(R.string.setting_dialog_title_reset_contract)
                            .setMessage(R.string.setting_dialog_message_reset_contract)
                            .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each reminder checkbox and time is set back through the
                                    // preference objects, and the partner address is cleared. The
                                    // summaries on screen then match the stored values.
                                    contractFirstReminder.setChecked(false);
                                    contractSecondReminder.setChecked(false);
                                    // The morning and evening strings are given as the defaults
                                    // for the first and second reminder times.
                                    contractFirstReminderTime.resetToDefault(getString(R.string.setting_reminder_time_morning));
                                    contractSecondReminderTime.resetToDefault(getString(R.string.setting_reminder_time_evening));
                                    accountabilityEmail.setText("");
                                    accountabilityEmail.setSummary("");
                                    // The contract pager is reset and the stored start date is
                                    // removed. apply writes the removal to disk in the background.
                                    ContractFragment.resetPager();
                                    getPreferenceManager().getSharedPreferences().edit().remove("key_contract_start_date").apply();
                                    try {
                                        // All items are loaded first, then notes are cleared and
                                        // completion flags reset in one ORMLite batch. Any failure
                                        // is only logged. Afterwards the root adapter is told to
                                        // redraw so the cleared summaries show.
                                        final List<ContractItem> items = _dao.queryForAll();
                                        _dao.callBatchTasks(new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                for (ContractItem item : items) {
                                                    item.setNotes("");
                                                    item.setCompleted(false);
                                                    _dao.update(item);
                                                }
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return true;
                }
            });
            findPreference(getString(R.string.key_setting_contract_export_notes)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Export needs mounted external storage, because the file is written to the
                    // app's external files directory and then shared.
                    if (!TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
                        new CustomAlertDialogBuilder(getActivity())
                                .setTitle(R.string.dialog_notice_title)
                                .setMessage(getString(R.string.settings_contract_dialog_message_export_storage_unavailable))
                                .show();
                    }
                    else {
                        // Each item with notes becomes one line from the format string, filled
                        // with week, day of week and notes in that order. Items whose notes are
                        // null or empty are skipped.
                        StringBuilder builder = new StringBuilder();
                        try {
                            List<ContractItem> items = _dao.queryForAll();
                            for (ContractItem item : items) {
                                if (!TextUtils.isEmpty(item.getNotes())) {
                                    builder.append(String.format(getString(R.string.algorithm_setting_contract_export_notes),
                                            item.getWeek(),
                                            item.getDayOfWeek(),
                                            item.getNotes()));
                                    builder.append('\n');
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // An empty result, whether no item had notes or the query failed, shows a
                        // notice instead of writing a file.
                        String notes = builder.toString();
                        if (TextUtils.isEmpty(notes)) {
                            new CustomAlertDialogBuilder(getActivity())
                                    .setTitle(R.string.setting_contract_export_notes_title)
                                    .setMessage(R.string.setting_dialog_message_contract_export_notes)
                                    .show();
                        }
                        else {
                            // The file name is the export subject string plus ".csv". A later
                            // export overwrites the same file.
                            File csv = new File(getActivity().getExternalFilesDir(null), getString(R.string.setting_contract_export_notes_subject) + ".csv");
                            try {
                                FileOutputStream out = new FileOutputStream(csv);
                                try {
                                    // getBytes uses the platform default charset, which is UTF-8
                                    // on Android. The stream is closed in finally even if the
                                    // write fails.
                                    out.write(notes.getBytes());
                                } finally {
                                    out.close();
                                }
                            } catch (IOException e) {
                                // Not written, e.g. storage is full: the user is told, nothing is shared.
                                new CustomAlertDialogBuilder(getActivity())
                                        .setTitle(R.string.dialog_notice_title)
                                        .setMessage(getString(R.string.settings_contract_dialog_message_export_storage_unavailable))
                                        .show();
                                return true;
                            }
                            // The file is shared as a file URI through ACTION_SEND with the export
                            // subject. It goes straight to startActivity, with no chooser built
                            // here.
                            Uri uri = Uri.fromFile(csv);
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_contract_export_notes_subject));
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(emailIntent);
                        }
                    }
                    return true;
                }
            });
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Callbacks are only flagged as cancelled, not detached from Retrofit. A response that
		// arrives after pause reaches the old object and is ignored, and the fields are nulled so
		// onResume creates fresh ones.
		if (_passwordCallback != null) {
			_passwordCallback.cancel();
			_passwordCallback = null;
		}
		if (_updateCallback != null) {
			_updateCallback.cancel();
			_updateCallback = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// New callback objects are created on every resume, so requests sent after this point
		// never share the cancelled flag of an earlier pause.
		_passwordCallback = new PasswordCallback();
		_updateCallback = new UpdateCallback();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Records the push setting when the screen starts, with true as the default when it was
		// never stored.
		_isPushEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.settings_key_push), true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The same key and default as onStart are used, so the push service is touched only when
		// the setting really changed while the screen was visible.
		boolean currentPushEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.settings_key_push), true);
		if (_isPushEnabled != currentPushEnabled) {
			if (currentPushEnabled) {
				PushManager.enablePush();
				PushReceiver.registerPush(getActivity());
				// On enabling, push is switched on, the device is registered through PushReceiver,
				// and null is set as the notification builder.
				PushManager.shared().setNotificationBuilder(null);
			} else {
				PushManager.disablePush();
			}
		}
	}

    /**
     * Shows the stored session codes, joined by ", ", as the summary. Example: codes A1 and B2
     * give "A1, B2, " in the loop, and the last two characters are cut to leave "A1, B2". An empty
     * set leaves an empty summary. The order follows the set returned by MainActivity.
     */
    private Preference updateSessionIdSummary() {
        Preference sessionId = findPreference(getString(R.string.setting_key_session_id));
        Set<String> codes = MainActivity.getSessionCodes(getActivity());
        String codesStr = "";
        for (String code : codes)
            codesStr += code + ", ";
        if (codesStr.length() > 2)
            codesStr = codesStr.substring(0, codesStr.length() - 2);
        sessionId.setSummary(codesStr);
        return sessionId;
    }

	/**
	 * Handles the result of adding a session code. Success replaces the stored codes and
	 * permissions with the server's lists.
	 */
	private class UpdateCallback implements Callback<LoginSuccess> {
		/**
		 * Set by cancel from onPause. Once true, results are dropped without any dialog.
		 */
		private boolean _cancel;
		
		protected void cancel() {
			_cancel = true;
		}
		
		@Override
		public void success(LoginSuccess userDetails, Response response) {
			if (!_cancel) {
				new CustomAlertDialogBuilder(getActivity())
					.setTitle(R.string.setting_dialog_title_session_id_success)
					.setMessage(R.string.setting_dialog_message_session_id_success)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        		        // Pressing OK finishes this activity and calls MainActivity.setFinish.
	        		        getActivity().finish();
	        		        MainActivity.setFinish();
						}
					})
					.show();
				// The codes and permissions from the response are saved while the dialog is shown,
				// and the summary is rebuilt from the saved codes.
				LoginActivity.saveCodesAndPermissions(PreferenceManager.getDefaultSharedPreferences(getActivity()).edit(), userDetails.user.session_codes, userDetails.user.permissions);
                updateSessionIdSummary();
			}
		}
		
		@Override
		public void failure(RetrofitError retrofitError) {
			try {
				// Only responses with a body are shown to the user, parsed as GeneralResponse.
				// Failures with no response, such as network errors, give the generic error below.
				if (!_cancel) {
					if (retrofitError.getResponse() == null) throw retrofitError;
					// The error body is read line by line and joined without separators before
					// being parsed with Gson. Its error field becomes the dialog message.
					BufferedReader reader = new BufferedReader(new InputStreamReader(retrofitError.getResponse().getBody().in()));
					StringBuilder buffer = new StringBuilder();
					for (String line; ((line = reader.readLine()) != null);)
						buffer.append(line);
					GeneralResponse fail = new Gson().fromJson(buffer.toString(), GeneralResponse.class);
					new CustomAlertDialogBuilder(getActivity())
						.setTitle(R.string.setting_dialog_title_error_add_session_id)
						.setMessage(fail.error)
						.show();
				}
			} catch (Exception e) {
				// No response, or an error body that could not be read or is not JSON (an error
				// page, an empty body), so a generic error dialog is shown.
				new CustomAlertDialogBuilder(getActivity())
					.setTitle(R.string.setting_dialog_title_error_add_session_id)
					.setMessage(R.string.dialog_message_internet_unknown_error)
					.show();
			}
		}
	}

	/**
	 * Handles the result of the password change, and on success closes the dialog kept in _dialog.
	 */
	private class PasswordCallback implements Callback<GeneralResponse> {
		private boolean _cancel;
		
		protected void cancel() {
			_cancel = true;
		}
		
		/**
		 * Exposes the cancelled flag. Nothing in this class calls it.
		 */
		@SuppressWarnings("unused")
		protected boolean isCancelled() {
			return _cancel;
		}
		
		@Override
		public void success(GeneralResponse generalResponse, Response response) {
			if (!_cancel) {
				new CustomAlertDialogBuilder(getActivity())
					.setTitle(R.string.password_success_title)
					.setMessage(R.string.password_success_body)
					.show();
				// _dialog holds the last password dialog shown, and it is null until the first one
				// opens.
				if (_dialog != null)
					_dialog.dismiss();
			}
		}
		
		@Override
		public void failure(RetrofitError retrofitError) {
			try {
				// As in UpdateCallback: the error of a response body is shown, else the generic one.
				if (!_cancel) {
					if (retrofitError.getResponse() == null) throw retrofitError;
					BufferedReader reader = new BufferedReader(new InputStreamReader(retrofitError.getResponse().getBody().in()));
					StringBuilder buffer = new StringBuilder();
					for (String line; ((line = reader.readLine()) != null);)
						buffer.append(line);
					GeneralResponse fail = new Gson().fromJson(buffer.toString(), GeneralResponse.class);
					new CustomAlertDialogBuilder(getActivity())
						.setTitle(R.string.setting_dialog_title_change_password_fail)
						.setMessage(fail.error)
						.show();
				}
			} catch (Exception e) {
				new CustomAlertDialogBuilder(getActivity())
					.setTitle(R.string.setting_dialog_title_change_password_fail)
					.setMessage(R.string.dialog_message_internet_unknown_error)
					.show();
			}
		}
	}
	
	/**
	 * Created eagerly when the class is loaded, so the constructor's DAO lookup runs at that
	 * moment.
	 */
	private static final SettingsFragment INSTANCE = new SettingsFragment();
	
	private static final String DELIMITER = ",";
	/**
	 * The open password dialog, kept so PasswordCallback can dismiss it after a successful change.
	 */
	private AlertDialog _dialog;
	/**
	 * Push setting as read in onStart, compared in onStop.
	 */
	private boolean _isPushEnabled;
	private UpdateCallback _updateCallback;
	private PasswordCallback _passwordCallback;
	/**
	 * DAO used by the contract reset and export handlers. It stays null if the lookup in the
	 * constructor throws.
	 */
	private Dao<ContractItem, Long> _dao;
	
	/**
	 * Takes the contract DAO from the application's database helper. A SQLException is only
	 * logged.
	 */
	public SettingsFragment() {
		try {
		    _dao = ApplicationController.getHelper().getContractDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
	}
}
