package com.welmenia.phone.android.window;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welmenia.phone.android.R;
import com.welmenia.phone.android.preference.SettingsActivity;

/**
 * Base of the pages MainActivity shows from its drawer: puts _title on the action bar and offers
 * the settings item of menu/main.
 */
public class BaseFragment extends Fragment {
	/**
	 * Static, as NavigationDrawerFragment switches it for whichever page is shown: false while the
	 * drawer is open, when the drawer's title replaces the page's and the page adds no menu items
	 * of its own.
	 */
	protected static boolean _shouldInflateChildMenu = true;

	/**
	 * The page's MainActivity.FRAGMENT_ID_* value.
	 */
	protected int _fragmentId;
	protected String _title;
	/**
	 * Whether the page offers the settings item; pages in the middle of a flow turn it off.
	 */
	protected boolean _shouldInflateMenu = true;

	/**
	 * The flag is static, so this affects every page at once, including ones created later.
	 */
	public static void setInflateChildMenu(boolean shouldInflateChildMenu) {
		_shouldInflateChildMenu = shouldInflateChildMenu;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu below is never called for the fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (_shouldInflateChildMenu) {
			getActivity().getActionBar().setTitle(_title);
		}
		if (_shouldInflateMenu) {
			inflater.inflate(R.menu.main, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.action_settings == item.getItemId()) {
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			// Returning true consumes the click, so the activity does not handle it too.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
