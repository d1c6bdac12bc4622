package com.welmenia.phone.android.window;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * A screen opened above MainActivity: the action bar's up arrow leaves it as back does, and it is
 * tracked like MainActivity.
 */
public class SubActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the up arrow, which onOptionsItemSelected turns into back.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so each stretch on screen is reported once.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Goes through onBackPressed, so what a screen does on back (saving notes, cancelling a
		// request) also happens on up.
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
