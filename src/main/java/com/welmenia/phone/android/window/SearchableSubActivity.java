package com.welmenia.phone.android.window;

import android.view.Menu;

import com.welmenia.phone.android.R;

/**
 * A sub screen whose options menu holds menu/search's action_search: the device's search key
 * opens that search field instead of the global search.
 */
public class SearchableSubActivity extends SubActivity {
	private Menu _menu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		// Assumes the menu was created and holds action_search; the result is whether the field
		// expanded.
		return _menu.findItem(R.id.action_search).expandActionView();
	}
}
