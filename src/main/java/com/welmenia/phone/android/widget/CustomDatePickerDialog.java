/*
 * Shows a DatePickerDialog whose starting day comes from a millisecond time and reports the chosen
 * date to the given listener.
 */
package com.welmenia.phone.android.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker in a DialogFragment, opening on the given time in milliseconds.
 */
public class CustomDatePickerDialog extends DialogFragment {
	/**
	 * Milliseconds since the epoch, read in the device's default time zone.
	 */
	private final long _date;
	private final DatePickerDialog.OnDateSetListener _listener;

	public CustomDatePickerDialog(long date, DatePickerDialog.OnDateSetListener listener) {
		_date = date;
		_listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(_date);
		// Calendar.MONTH counts from zero, as DatePickerDialog expects, so a time in March passes
		// 2 unchanged.
		return new DatePickerDialog(getActivity(), _listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
