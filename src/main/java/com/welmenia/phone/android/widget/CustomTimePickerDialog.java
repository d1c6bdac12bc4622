package com.welmenia.phone.android.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import com.welmenia.phone.android.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker in a DialogFragment, with a third button that turns the reminder being set off.
 */
public class CustomTimePickerDialog extends DialogFragment {

	public interface OnDisabledListener {
		void onDisabled();
	}

	private final Date _time;
	private final TimePickerDialog.OnTimeSetListener _timeSetListener;
	private final OnDisabledListener _disabledListener;

	/**
	 * Only the hour and minute of time count; a null time opens on the current time.
	 */
	public CustomTimePickerDialog(Date time, TimePickerDialog.OnTimeSetListener timeSetListener, OnDisabledListener disabledListener) {
		_time = time;
		_timeSetListener = timeSetListener;
		_disabledListener = disabledListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		if (_time != null) {
			calendar.setTime(_time);
		}
		// HOUR_OF_DAY runs 0 to 23, so 9:30 pm opens as 21 and 30; the 12- or 24-hour face follows
		// the device setting.
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), _timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
		// The neutral button closes the dialog without calling timeSetListener. disabledListener
		// must not be null, since it is called without a check.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.contract_disable_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_disabledListener.onDisabled();
			}
		});
		return dialog;
	}
}
