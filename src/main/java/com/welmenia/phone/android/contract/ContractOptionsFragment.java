/*
 * Lets the user set up a contract by choosing a start date, an accountability email and two
 * reminder times. On the start button it saves these to the default shared preferences, schedules
 * each reminder that is still enabled through BootReceiver, and swaps the container for
 * ContractFragment. onAttach must run before onCreateView, because it loads _preferences and the
 * title. Each reminder row keeps its own _enabled flag, so the picker's disable action stops a
 * later time-set callback from turning that reminder back on.
 */
package com.welmenia.phone.android.contract;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.notifications.BootReceiver;
import com.welmenia.phone.android.widget.CustomDatePickerDialog;
import com.welmenia.phone.android.widget.CustomTimePickerDialog;
import com.welmenia.phone.android.window.BaseFragment;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ContractOptionsFragment extends BaseFragment {

	/**
	 * One shared instance is created when the class loads and returned by getInstance, so
	 * _preferences and _startDate persist from one view creation to the next.
	 */
	private static final ContractOptionsFragment INSTANCE;
	static {
		INSTANCE = new ContractOptionsFragment();
	}

	private SharedPreferences _preferences;

	/**
	 * Epoch milliseconds of the chosen start date. It defaults to now and is written to
	 * preferences only when the start button is pressed.
	 */
	private long _startDate;

	public ContractOptionsFragment() {
		_fragmentId = MainActivity.FRAGMENT_ID_CONTRACT;
		_shouldInflateMenu = false;
	}

	public static ContractOptionsFragment getInstance() {
		return INSTANCE;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		_title = getString(R.string.seven_by_seven_contract);

		_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Both reminders are marked enabled each time the view is created, so a reminder disabled
		// on an earlier visit is on again unless the user disables it again.
		_preferences.edit()
			.putBoolean(getString(R.string.setting_key_contract_first_reminder_enabled), true)
			.putBoolean(getString(R.string.setting_key_contract_second_reminder_enabled), true)
			.apply();

		final View view = inflater.inflate(R.layout.fragment_contract_options, container, false);

		final EditText email = (EditText) view.findViewById(R.id.contract_accountability_email);

		final TextView startDateText = (TextView) view.findViewById(R.id.contract_start_date_text);
		startDateText.setText(ApplicationController.getPrettyDate(Calendar.getInstance().getTime()));
		// The default start keeps the current time of day, whereas a date picked below is
		// truncated to midnight.
		_startDate = System.currentTimeMillis();
		view.findViewById(R.id.contract_start_date).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				new CustomDatePickerDialog(_startDate, new DatePickerDialog.OnDateSetListener() { 
					
					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
						// DatePicker and GregorianCalendar both use zero-based months, so
						// monthOfYear 0 is January. The time is set to 00:00 local.
						final Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0).getTime();
						startDateText.setText(ApplicationController.getPrettyDate(date));
						_startDate = date.getTime();
					}
				}).show(
					getFragmentManager(),
					null
				);
			}
		});

		final TextView reminderOneText = (TextView) view.findViewById(R.id.contract_reminder_one_text);
		// Falls back to the morning default when no first reminder time is stored. The value is
		// read once per view creation and does not follow later picks, which is why the label text
		// is tried first on click.
		final String firstReminderTime = _preferences.getString(
			getString(R.string.setting_key_contract_first_reminder_time),
			getString(R.string.setting_reminder_time_morning)
		);
		reminderOneText.setText(ApplicationController.getPrettyTime(firstReminderTime));
		view.findViewById(R.id.contract_reminder_one).setOnClickListener(new View.OnClickListener() {
			// Set to true on every click and cleared by onDisabled, so an onTimeSet that runs
			// after onDisabled in the same dialog writes nothing.
			private boolean _enabled;

			@Override
			public void onClick(final View v) {
				_enabled = true;
				Date time = null;
				// Parses the label shown. When it holds the disabled text or anything else
				// unparsable, the stored or default time read at view creation is used instead. If
				// both parses fail, time stays null and is passed to the dialog as null.
				try {
					time = ApplicationController.getAbsoluteTime(reminderOneText.getText().toString());
				}
				catch (final ParseException e) {
					try {
						time = ApplicationController.getAbsoluteTime(ApplicationController.getPrettyTime(firstReminderTime));
					}
					catch (final ParseException e1) {
						// it should never get here!
					}
				}

				new CustomTimePickerDialog(time, new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
						if (_enabled) {
							// Saves the picked time as getTimeString formats it and re-enables the
							// reminder. Nothing is scheduled until the start button is pressed.
							_preferences.edit()
								.putString(
									getString(R.string.setting_key_contract_first_reminder_time),
									ApplicationController.getTimeString(hourOfDay, minute)
								)
								.putBoolean(getString(R.string.setting_key_contract_first_reminder_enabled), true)
							.apply();
							reminderOneText.setText(ApplicationController.getPrettyTime(hourOfDay, minute));
						}
					}
				}, new CustomTimePickerDialog.OnDisabledListener() {
					
					@Override
					public void onDisabled() {
						_preferences.edit()
							.putBoolean(getString(R.string.setting_key_contract_first_reminder_enabled), false)
						.apply();
						reminderOneText.setText(R.string.contract_notification_disabled);
						_enabled = false;
					}
				}).show(getFragmentManager(), null);
			}
		});
		
		final TextView reminderTwoText = (TextView) view.findViewById(R.id.contract_reminder_two_text);
		final String secondReminderTime = _preferences.getString(
			getString(R.string.setting_key_contract_second_reminder_time),
			getString(R.string.setting_reminder_time_evening)
		);
		reminderTwoText.setText(ApplicationController.getPrettyTime(secondReminderTime));
		view.findViewById(R.id.contract_reminder_two).setOnClickListener(new View.OnClickListener() {
			private boolean _enabled;

			@Override
			public void onClick(final View v) {
				_enabled = true;
				Date time = null;
				try {
					time = ApplicationController.getAbsoluteTime(reminderTwoText.getText().toString());
				}
				catch (final ParseException e) {
					try {
						time = ApplicationController.getAbsoluteTime(ApplicationController.getPrettyTime(secondReminderTime));
					}
					catch (final ParseException e1) {
						// it should never get here!
					}
				}
				new CustomTimePickerDialog(time, new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
						if (_enabled) {
							// Writes to the same default preferences store that _preferences
							// holds, so the effect matches the first reminder's handler.
							PreferenceManager.getDefaultSharedPreferences(getActivity())
								.edit()
								.putString(
									getString(R.string.setting_key_contract_second_reminder_time), 
									ApplicationController.getTimeString(hourOfDay, minute)
								)
								.putBoolean(getString(R.string.setting_key_contract_second_reminder_enabled), true)
							.apply();
							reminderTwoText.setText(ApplicationController.getPrettyTime(hourOfDay, minute));
						}
					}
				}, new CustomTimePickerDialog.OnDisabledListener() {
					
					@Override
					public void onDisabled() {
						_preferences.edit()
							.putBoolean(getString(R.string.setting_key_contract_second_reminder_enabled), false)
						.apply();
						reminderTwoText.setText(R.string.contract_notification_disabled);
						_enabled = false;
					}
				}).show(getFragmentManager(), null);
			}
		});

		view.findViewById(R.id.start_contract).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The email is stored exactly as typed, including an empty string.
				_preferences.edit()
					.putLong("key_contract_start_date", _startDate)
					.putString(getString(R.string.setting_key_accountability_partner), email.getText().toString())
				.apply();

				// Only reminders whose flag is true are scheduled, and a missing flag counts as
				// false. Reminders that are disabled are not cancelled here.
				if (_preferences.getBoolean(getString(R.string.setting_key_contract_first_reminder_enabled), false)) {
					BootReceiver.enableContractFirstReminder(getActivity());
				}

				if (_preferences.getBoolean(getString(R.string.setting_key_contract_second_reminder_enabled), false)) {
					BootReceiver.enableContractSecondReminder(getActivity());
				}
				
				// Removes this options screen from the back stack, then replaces the container
				// with the contract screen showing its settings notice.
				getFragmentManager().popBackStack();
				getFragmentManager().beginTransaction()
					.replace(R.id.container, ContractFragment.getInstance().showSettingsNotice())
				.commit();
			}
		});

		return view;
	}
}
