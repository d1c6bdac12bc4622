/*
 * A dialog preference that lets the user pick a date on a spinner-style DatePicker and stores it
 * as a string. The date is kept in two forms: `_date` holds the stored string, and `_lastYear`,
 * `_lastMonth` and `_lastDay` hold its parts, which the dialog reads when it opens.
 * `onSetInitialValue` and `onRestoreInstanceState` fill both forms from a string. `onDialogClosed`
 * builds the string from the picker's fields. `ApplicationController` converts between the two
 * forms and builds the summary text.
 */
package com.welmenia.phone.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.welmenia.phone.android.ApplicationController;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerPreference extends DialogPreference {
	
	private DatePicker _datePicker;
	private String _date;
	/**
	 * The month uses the 0-based numbering of `Calendar` and `DatePicker`. All three fields at
	 * zero means no date has been loaded yet.
	 */
	private int _lastYear, _lastMonth, _lastDay;

	public DatePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		_datePicker = new DatePicker(getContext());
		_datePicker.setCalendarViewShown(false);
		_datePicker.setSpinnersShown(true);
		return _datePicker;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The bitwise OR is zero only when all three fields are zero. In that case the picker
		// opens on the current date instead of the invalid date 0/0/0.
		if( (_lastYear|_lastMonth|_lastDay) == 0 ) {
			Calendar calendar = new GregorianCalendar();
			_lastYear = calendar.get(Calendar.YEAR);
			_lastMonth = calendar.get(Calendar.MONTH);
			_lastDay = calendar.get(Calendar.DAY_OF_MONTH);
		}
		_datePicker.updateDate(_lastYear, _lastMonth, _lastDay);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog leaves the fields, the stored value and the summary unchanged.
		if( positiveResult ) {
			_lastYear = _datePicker.getYear();
			_lastMonth = _datePicker.getMonth();
			_lastDay = _datePicker.getDayOfMonth();
			_date = ApplicationController.getDateString(_lastYear, _lastMonth, _lastDay);
			// The string is stored and the summary refreshed only if the change listener accepts
			// the new value.
			if( callChangeListener(_date) ) {
				persistString(_date);
				setSummary(ApplicationController.getPrettyDate(_lastYear, _lastMonth, _lastDay));
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default comes from the `android:defaultValue` attribute as a string. It is later
		// passed to `onSetInitialValue` when nothing has been stored yet.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if( restoreValue ) {
			_date = getPersistedString((String) null);
		}
		else {
			// The default is written back at once, so the next start takes the restore branch.
			_date = defaultValue.toString();
			persistString(_date);
		}
		_lastYear = ApplicationController.getYear(_date);
		_lastMonth = ApplicationController.getMonth(_date);
		_lastDay = ApplicationController.getDay(_date);
		setSummary(ApplicationController.getPrettyDate(_lastYear, _lastMonth, _lastDay));
	}
	
	private static class SavedState extends Preference.BaseSavedState {
		
		String value;
		 
	    public SavedState(Parcelable superState) {
			super(superState);
		}
	 
	    public SavedState(Parcel source) {
			super(source);
			value = source.readString();
		}
	 
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
	    }
	 
	    /**
	     * Android uses this creator to rebuild `SavedState` from a parcel, for example after the
	     * activity is recreated.
	     */
	    public static final Parcelable.Creator<DatePickerPreference.SavedState> CREATOR = new Parcelable.Creator<DatePickerPreference.SavedState>() {
			@Override
			public DatePickerPreference.SavedState createFromParcel(Parcel source) {
			    return new DatePickerPreference.SavedState(source);
			}
	 
			@Override
			public DatePickerPreference.SavedState[] newArray(int size) {
			    return new DatePickerPreference.SavedState[size];
			}
	    };
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
	    final Parcelable superState = super.onSaveInstanceState();
	    // A persistent preference keeps its value in `SharedPreferences`, so only the base state
	    // is saved.
	    if (isPersistent()) {
	        return superState;
	    }
	    final DatePickerPreference.SavedState myState = new DatePickerPreference.SavedState(superState);
	    myState.value = _date;
	    return myState;
	}
	 
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	    // The state is only treated as ours if its class is exactly `SavedState`. Any other state,
	    // such as the plain state saved for a persistent preference, goes unchanged to the
	    // superclass.
	    if (state == null || !state.getClass().equals(DatePickerPreference.SavedState.class)) {
	        super.onRestoreInstanceState(state);
	        return;
	    }
	 
	    DatePickerPreference.SavedState myState = (DatePickerPreference.SavedState) state;
	    super.onRestoreInstanceState(myState.getSuperState());
	    _date = myState.value;
		_lastYear = ApplicationController.getYear(_date);
		_lastMonth = ApplicationController.getMonth(_date);
		_lastDay = ApplicationController.getDay(_date);
		// _datePicker exists only once the dialog view was created in onCreateDialogView; without
		// it, onBindDialogView shows the restored date when the dialog opens.
		if (_datePicker != null)
			_datePicker.updateDate(_lastYear, _lastMonth, _lastDay);
	}
}
