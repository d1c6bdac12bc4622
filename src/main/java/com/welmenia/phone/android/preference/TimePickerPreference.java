package com.welmenia.phone.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.welmenia.phone.android.ApplicationController;

/**
 * Preference that stores a time as the string built by ApplicationController.getTimeString and
 * shows a readable form as its summary.
 */
public class TimePickerPreference extends DialogPreference {

	private TimePicker _timePicker;
	private String _time;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		_timePicker = new TimePicker(getContext());
		// Only the display follows the device's 12 or 24 hour setting. getCurrentHour still gives
		// 0 to 23.
		_timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return _timePicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// _time is set in onSetInitialValue, which runs before the dialog can open.
		_timePicker.setCurrentHour(ApplicationController.getHour(_time));
		_timePicker.setCurrentMinute(ApplicationController.getMinute(_time));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancelling leaves the stored time untouched.
		if( positiveResult ) {
			setTime(ApplicationController.getTimeString(_timePicker.getCurrentHour(), _timePicker.getCurrentMinute()));
		}
	}

	/**
	 * Sets the given time as if it had been picked, so the change listener hears of it too.
	 */
	public void resetToDefault(String time) {
		setTime(time);
	}

	/**
	 * The value is persisted and the summary updated only if the change listener accepts it.
	 */
	private void setTime(String time) {
		// The listener sees the new time before it is persisted. This is why BootReceiver has
		// enable methods that take the time.
		if( callChangeListener(time) ) {
			_time = time;
			persistString(_time);
			setSummary(ApplicationController.getPrettyTime(_time));
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is kept as a string in getTimeString form.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if( restoreValue ) {
			// With no persisted value, _time is null.
			_time = getPersistedString((String) null);
		}
		else {
			// Used when nothing is persisted; the XML must give a default time.
			_time = defaultValue.toString();
			persistString(_time);
		}
		setSummary(ApplicationController.getPrettyTime(_time));
	}
}
