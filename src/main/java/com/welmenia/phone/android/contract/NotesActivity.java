/*
 * Full-screen editor for the notes of one ContractItem. onCreate takes the item id from the saved
 * state or else from the launching intent, loads the item through the contract DAO and forces the
 * soft keyboard open. Both the action-bar Done button and Back save the text and update the row,
 * while the Cancel menu item closes without saving. The primary key is kept across recreation, so
 * the same row is reloaded.
 */
package com.welmenia.phone.android.contract;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.SubActivity;

import java.sql.SQLException;

public class NotesActivity extends SubActivity {

	/**
	 * Callers put the item's primary key here; if it is absent, the id defaults to 0.
	 */
	static final String EXTRA_CONTRACT_ITEM_ID = "extra_contract_item_id";
	private static final String KEY_CONTRACT_ITEM_ID = "key_contract_item_id";

	private Dao<ContractItem, Long> _dao;

	private InputMethodManager _inputMethodManager;

	private EditText _notes;

	private ContractItem _item;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final LayoutInflater inflator = (LayoutInflater) getActionBar().getThemedContext()
			.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View customActionBarView = inflator.inflate(R.layout.action_bar_done, null);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});

		final ActionBar actionBar = getActionBar();
		// The mask covers title and home as well, so both are hidden and only the custom Done view
		// shows.
		actionBar.setDisplayOptions(
			ActionBar.DISPLAY_SHOW_CUSTOM,
			ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME
		);
		actionBar.setCustomView(customActionBarView);

		final long id;
		if (savedInstanceState != null) {
			id = savedInstanceState.getLong(KEY_CONTRACT_ITEM_ID);
		}
		else {
			id = getIntent().getLongExtra(EXTRA_CONTRACT_ITEM_ID, 0);	
		}

		try {
			_dao = ApplicationController.getHelper().getContractDao();
			// The id must match an existing row, because _item is dereferenced unguarded below.
			_item = _dao.queryForId(id);
		}
		catch (final SQLException e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_notes);

		_inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		_notes = (EditText) findViewById(R.id.notes);
		_notes.setText(_item.getNotes());
		_notes.requestFocus();
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why both exit
		// paths call hideSoftInputFromWindow.
		_inputMethodManager.toggleSoftInput(
			InputMethodManager.SHOW_FORCED,
			0
		);
	}

	@Override
	public void onBackPressed() {
		// Saves on every back press, even when the text is unchanged. A failed update is only
		// logged, and the activity still closes.
		_item.setNotes(_notes.getText().toString());
		try {
			_dao.update(_item);
		}
		catch (final SQLException sqle) {
			sqle.printStackTrace();
		}

		_inputMethodManager.hideSoftInputFromWindow(_notes.getWindowToken(), 0);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Stores the primary key so that a recreated activity reloads the item from the database
		// instead of relying on the intent.
		outState.putLong(KEY_CONTRACT_ITEM_ID, _item.getPk());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean actionCaptured = false;
		// Cancel calls finish directly rather than onBackPressed, so the edited text is never
		// written.
		if (R.id.cancel == item.getItemId()) {
			_inputMethodManager.hideSoftInputFromWindow(_notes.getWindowToken(), 0);
			finish();

			actionCaptured = true;
		}
		else {
			actionCaptured = super.onOptionsItemSelected(item);
		}

		return actionCaptured;
	}
}
