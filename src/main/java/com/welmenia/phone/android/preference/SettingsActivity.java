/*
 * Shows the settings screen and, on pause, turns the booster reminder notification setting into a
 * call to `BootReceiver`.
 */
package com.welmenia.phone.android.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welmenia.phone.android.R;
import com.welmenia.phone.android.notifications.BootReceiver;
import com.welmenia.phone.android.window.SubActivity;

public class SettingsActivity extends SubActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The settings fragment replaces the whole content area each time the activity is created.
		getFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.getInstance()).commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The frequency is stored as a string. A missing value is read as "0", which behaves like
		// an explicit "0".
		String frequencyIndex = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.setting_key_booster_reminder_frequency), "0");
		if( TextUtils.equals("0", frequencyIndex) ) {
			BootReceiver.enableBoosterNotification(this, false);
		}
		else if( TextUtils.equals("1", frequencyIndex) ) {
			BootReceiver.enableBoosterNotification(this, true);
		}
		else {
			// Any value other than "0" or "1" disables the booster notification.
			BootReceiver.disableBoosterNotification(this);
		}
	}

}
