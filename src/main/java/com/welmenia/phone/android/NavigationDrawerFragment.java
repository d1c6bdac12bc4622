package com.welmenia.phone.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welmenia.phone.android.window.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Show the drawer on launch until the user manually expands it. This shared preference
	 * tracks this.
	 */
	static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks _callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle _drawerToggle;

	private DrawerLayout _drawerLayout;
	private ListView _drawerListView;
	private View _fragmentContainerView;

	/**
	 * Parallel lists: entry i of _menu is the label for fragment id _fragIds.get(i), so both must
	 * always be built together and in the same order.
	 */
	private List<String> _menu;
	private List<Integer> _fragIds;

	private int _currentSelectedPosition;
	private boolean _fromSavedInstanceState;
	private boolean _userLearnedDrawer;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		_userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// Both lists are built once per onCreate, so a change in permissions or language shows
		// only when the fragment is created again.
		Set<String> permissions = MainActivity.getPermissions(getActivity());
		_fragIds = convertPermissionsToFragIds(permissions);
		_menu = convertFragIdsToMenu(_fragIds);

		// Marks a restore so the first-run auto-open of the drawer in setUp is skipped after a
		// rotation or process restart.
		if (savedInstanceState != null) {
			_currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			_fromSavedInstanceState = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-selects the remembered position on every resume, so the callbacks fire again even
		// when the user did not tap anything.
		selectItem(_currentSelectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_drawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		_drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// The adapter is built from _menu, so a list position maps back to a fragment id through
		// getFragmentIdForMenuPosition.
		_drawerListView.setAdapter(new ArrayAdapter<String>(
				getActionBar().getThemedContext(),
				R.layout.navigation_list_entry,
				android.R.id.text1,
				_menu.toArray(new String[0])));
		_drawerListView.setItemChecked(_currentSelectedPosition, true);
		return _drawerListView;
	}

	/**
	 * Position is a list index, not a fragment id; for example, without "contract" or any cards
	 * permission, position 1 returns id 3 or 4. An index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public int getFragmentIdForMenuPosition(int position) {
		return _fragIds.get(position);
	}

	public int getMenuPositionForFragmentId(int fragmentId) {
		return _fragIds.indexOf(fragmentId);
	}

	/**
	 * Ids are added in ascending order, which fixes the drawer order. Ids 0, 4 and 5 are always
	 * present; the rest depend on permissions or the language code. Language codes are compared
	 * case-sensitively, so "fr-ca" and "pt-br" must match getLanguageCode exactly.
	 */
	private List<Integer> convertPermissionsToFragIds(Set<String> permissions) {
		List<Integer> result = new ArrayList<Integer>();
		String lang = MainActivity.getLanguageCode();

		// This section is present in all languages:
		result.add(0);
		if (permissions.contains("contract")) {
			result.add(1);
		}
		if (permissions.contains("cards")
				|| permissions.contains("cards_summary")
				|| permissions.contains("cards_skills")
				|| permissions.contains("cards_practice")) {
			result.add(2);
		}
		if (permissions.contains("big_rocks")) {
			result.add(3);
		}
		result.add(4);
		result.add(5);
		// Id 7 depends only on the language, while id 6 additionally needs the "audio_book"
		// permission.
		if (lang.equals("en") || lang.equals("pt-br") || lang.equals("fr-ca")|| lang.equals("de")) {
			if (permissions.contains("audio_book")) {
				result.add(6);
			}
			result.add(7);
		}
		if (lang.equals("en") || lang.equals("ja") || lang.equals("pt-br")) {
			result.add(8);
		}

		return result;
	}

	private List<String> convertFragIdsToMenu(List<Integer> fragIds) {
		List<String> result = new ArrayList<String>();

		Resources res = getResources();
		// An id without a case adds no label, which would misalign _menu and _fragIds; a new id
		// needs a case here.
		for (int fragId : fragIds) {
			switch (fragId) {
			case MainActivity.FRAGMENT_ID_BOOSTER:
				result.add(res.getString(R.string.boosters));
				break;
			case MainActivity.FRAGMENT_ID_CONTRACT:
				result.add(res.getString(R.string.seven_by_seven_contract));
				break;
			case MainActivity.FRAGMENT_ID_REFERENCE:
				result.add(res.getString(R.string.seven_habits_cards));
				break;
			case MainActivity.FRAGMENT_ID_ROCKS:
				result.add(res.getString(R.string.big_rocks));
				break;
			case MainActivity.FRAGMENT_ID_MISSION:
				result.add(res.getString(R.string.mission_builder));
				break;
			case MainActivity.FRAGMENT_ID_INSIGHTS:
				result.add(res.getString(R.string.insights));
				break;
			case MainActivity.FRAGMENT_ID_AUDIOBOOK:
				result.add(res.getString(R.string.audiobook));
				break;
			case MainActivity.FRAGMENT_ID_COMMUNITY:
				result.add(res.getString(R.string.community));
				break;
			case MainActivity.FRAGMENT_ID_STORE:
				result.add(res.getString(R.string.store));
				break;
			}
		}
		return result;
	}

	public boolean isDrawerOpen() {
		return _drawerLayout != null && _drawerLayout.isDrawerOpen(_fragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * 
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Must run after the activity's layout is set, since the container view is looked up by id
		// in the activity.
		_fragmentContainerView = getActivity().findViewById(fragmentId);
		_drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		_drawerToggle = new ActionBarDrawerToggle(
				getActivity(),                    /* host Activity */
				_drawerLayout,                    /* DrawerLayout object */
				R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
				R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
				R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
				) {
			// The isAdded checks guard against drawer events arriving after the fragment is
			// detached, when getActivity would return null.
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}
				// This fragment should run onPrepareOptionsMenu of the selected nav item fragment.
				BaseFragment.setInflateChildMenu(true);
				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
				// Only a drag counts as the user learning the drawer; an open through the toggle
				// or openDrawer does not set the flag.
				if (DrawerLayout.STATE_DRAGGING == newState && !_userLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					_userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				// This fragment should run onPrepareOptionsMenu of the menu fragment.
				BaseFragment.setInflateChildMenu(false);
				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		_drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				_drawerToggle.syncState();
				if (!_userLearnedDrawer && !_fromSavedInstanceState) {
					_drawerLayout.openDrawer(_fragmentContainerView);
				}
			}
		});

		// The toggle is the only drawer listener; setting another listener replaces it and stops
		// the menu switching above.
		_drawerLayout.setDrawerListener(_drawerToggle);
	}

	/**
	 * Selects a menu item, closes the drawer and notifies the callbacks.
	 * @param position The position of the menu item to select. The store item keeps the current
	 * item checked in the list.
	 */
	public void selectItem(int position) {
		// The store position is passed to the callbacks but never stored or checked, so after it the
		// previous selection remains highlighted.
		if (MainActivity.FRAGMENT_ID_STORE != getFragmentIdForMenuPosition(position)) {
			_currentSelectedPosition = position;
			if (_drawerListView != null) {
				_drawerListView.setItemChecked(position, true);
			}
		} else if (null != _drawerListView) {
			_drawerListView.setItemChecked(_currentSelectedPosition, true);
		}
		if (_drawerLayout != null) {
			_drawerLayout.closeDrawer(_fragmentContainerView);
		}
		if (_callbacks != null) {
			_callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast during attach if the host activity does not implement
		// NavigationDrawerCallbacks.
		try {
			_callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		_callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, _currentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		_drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the drawer is open, show the global app actions in the action bar. See also
		// showGlobalContextActionBar, which controls the top-left area of the action bar.
		if (isDrawerOpen()) {
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume the home/app icon press to open or close the drawer.
		if (_drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the action bar to show the global app 'context', rather than just what's in the
	 * current screen.
	 */
	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_short_name);
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	@SuppressWarnings("unused")
	private MainActivity getMainActivity() {
		Activity activity = getActivity();
		MainActivity result = null;
		if (activity instanceof MainActivity) {
			result = (MainActivity) activity;
		}
		return result;
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}
}
