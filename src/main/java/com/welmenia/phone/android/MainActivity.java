/*
 * Main screen of the app: one navigation drawer and one content container whose page the drawer
 * swaps. onCreate lets the screen open only when a user token is stored and the stored app version
 * matches the installed one. Otherwise it clears the token, opens LoginActivity and closes itself.
 * Picking a drawer item puts a page into the container and sends an analytics event. The static
 * helpers read the default SharedPreferences for the token, session codes and permissions. The
 * static instance set in the constructor lets code without a Context look up string resources.
 */
package com.welmenia.phone.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welmenia.phone.android.audiobook.AudiobookFragment;
import com.welmenia.phone.android.bigrocks.BigRocksFragment;
import com.welmenia.phone.android.boosters.BoosterFragment;
import com.welmenia.phone.android.community.CommunityFragment;
import com.welmenia.phone.android.contract.ContractFragment;
import com.welmenia.phone.android.contract.ContractIntroFragment;
import com.welmenia.phone.android.insights.InsightCategoriesListFragment;
import com.welmenia.phone.android.insights.InsightIntroFragment;
import com.welmenia.phone.android.mission.MissionBuilderEditorFragment;
import com.welmenia.phone.android.mission.MissionBuilderFragment;
import com.welmenia.phone.android.mission.MissionBuilderIntroFragment;
import com.welmenia.phone.android.reference.CardsFragment;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.welmenia.phone.android.window.BaseFragment;
import com.welmenia.phone.android.window.HasBottomPanel;
import com.welmenia.phone.android.window.WebViewFragment;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Keys for values kept in the default SharedPreferences; several are read by the static
	 * helpers below.
	 */
	public static final String PREFERENCE_APP_VERSION = "appVersion";
	public static final String PREFERENCE_DB_LAST_UPDATE = "dbLastUpdate";
	public static final String PREFERENCE_DB_LAST_UPDATE_LANG = "dbLastUpdateLang";
	public static final String PREFERENCE_ASSETS_LAST_UPDATE = "assetsLastUpdate";
	public static final String PREFERENCE_ASSETS_LAST_UPDATE_LANG = "assetsLastUpdateLang";
	public static final String PREFERENCE_USER_CREATED_AT = "userCreatedAt";
	public static final String PREFERENCE_SESSION_CODES = "sessionCodes";
	public static final String PREFERENCE_PERMISSIONS = "permissions";
	
	public static final String PREFERENCE_AUDIOBOOK_CURRENT_POSITION = "audiobookCurrentPosition";
	public static final String PREFERENCE_AUDIOBOOK_DOWNLOAD_ID = "audiobookDownloadId";
	public static final String PREFERENCE_AUDIOBOOK_DOWNLOAD_STATUS = "audiobookDownloadStatus";
	public static final String PREFERENCE_AUDIOBOOK_HAS_SEEN_PROMPT_ON_OPEN = "audiobookHasSeenOnOpen";
	
	public static final String PREFERENCE_SKILL_ID = "skillId";
	public static final String PREFERENCE_PRACTICE_ID = "practiceId";
	public static final String PREFERENCE_SUMMARY_ID = "summaryId";
	public static final String PREFERENCE_FOUNDATION_ID = "foundationId";
	
	/**
	 * Values that may appear in the permissions string set stored under PREFERENCE_PERMISSIONS.
	 */
	public static final String PERMISSION_CONTRACT = "contract";
	public static final String PERMISSION_BIG_ROCKS = "big_rocks";
	public static final String PERMISSION_CARDS = "cards";
	public static final String PERMISSION_CARDS_SKILLS = "cards_skills";
	public static final String PERMISSION_CARDS_PRACTICE = "cards_practice";
	public static final String PERMISSION_CARDS_SUMMARY = "cards_summary";
	public static final String PERMISSION_CARDS_FOUNDATION = "cards_foundation";
	public static final String PERMISSION_AUDIO_BOOK = "audio_book";

	public static final String EXTRA_FIRST_RUN = "extra_first_run";
	
	public static final String KEY_FROM_NOTIFICATION = "key_from_notification";
	
	private static final String EVENT_LABEL_BIG_ROCKS = "big_rocks";
	private static final String EVENT_LABEL_BOOSTERS = "booster";
	private static final String EVENT_LABEL_CONTRACT = "contract";
	private static final String EVENT_LABEL_CARDS = "cards";
	private static final String EVENT_LABEL_INSIGHTS = "insights";
	private static final String EVENT_LABEL_STORE = "store";
	private static final String EVENT_LABEL_MISSION_BUILDER = "mission_builder";
	private static final String EVENT_LABEL_AUDIOBOOK = "audiobook";
	private static final String EVENT_LABEL_COMMUNITY = "community";
	
	public static final int NOTIFICATION_ID_AUDIOBOOK_DOWNLOAD_COMPLETE = 1;

	/**
	 * Page ids that the drawer maps to and from menu positions. BOOSTER is 0, so an unassigned
	 * _currentFragmentId already means the booster page.
	 */
	public static final int FRAGMENT_ID_BOOSTER = 0;
	public static final int FRAGMENT_ID_CONTRACT = 1;
	public static final int FRAGMENT_ID_REFERENCE = 2;
	public static final int FRAGMENT_ID_ROCKS = 3;
	public static final int FRAGMENT_ID_MISSION = 4;
	public static final int FRAGMENT_ID_INSIGHTS = 5;
	public static final int FRAGMENT_ID_AUDIOBOOK = 6;
	public static final int FRAGMENT_ID_COMMUNITY = 7;
	public static final int FRAGMENT_ID_STORE = 8;

	/**
	 * Static, so it is shared by every instance. setFinish raises it, and the next onResume
	 * consumes it once.
	 */
	private static boolean _shouldFinish;

	private NavigationDrawerFragment _navigationDrawerFragment;
	/**
	 * Last page id picked from the drawer; onCreate compares it with BOOSTER to decide whether to
	 * load the default page.
	 */
	private int _currentFragmentId;
	/**
	 * Worked out once in onCreate from the stored session codes and not refreshed afterwards.
	 */
	private boolean _isLocked;

	/**
	 * Reset by each new activity. getStringFromResource needs at least one MainActivity to have
	 * been constructed.
	 */
	private static MainActivity instance;
	private SharedPreferences _preferences;

	/**
	 * Runs before onCreate, so the static references point at this activity from construction on.
	 */
	public MainActivity() {
		instance = this;
		DatabaseUpdater.CONTEXT = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Used only if the package lookup fails. The stored version falls back to "0" instead, so
		// a first launch never matches.
		String appVersion = "1";

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}

		String storedAppVersion = _preferences.getString(PREFERENCE_APP_VERSION, "0");

		Log.d("Checking app versions. " + "appVersion=" + appVersion + "; " + "storedAppVersion=" + storedAppVersion + ";");

		// Example: an update changes versionName, so the strings differ, the token is removed and
		// the user has to log in again. Push is turned on only when the settings toggle is on, and
		// it is on by default.
		if (_preferences.contains("key_user_token") && appVersion.equals(storedAppVersion)) {

			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.settings_key_push), true)) {
				PushManager.enablePush();
				PushManager.shared().setNotificationBuilder(null);
			}
		} else {
			// commit writes synchronously, so the new version and the removed token are saved
			// before LoginActivity starts.
			_preferences.edit().putString(PREFERENCE_APP_VERSION, appVersion).remove("key_user_token").commit();

			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			// finish() does not stop onCreate; the return keeps the closing activity from building
			// its screen.
			finish();
			return;
		}

		// The caller sets this extra to show a one-time notice on the first entry after login.
		if (getIntent().getBooleanExtra(EXTRA_FIRST_RUN, false)) {
			new CustomAlertDialogBuilder(this).setTitle(R.string.dialog_notice_title).setMessage(R.string.dialog_no_sync)
					.setPositiveButton(android.R.string.ok, null).show();
		}

		_isLocked = isLocked(this);

		setContentView(R.layout.activity_main);

		_navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

		// The drawer must be set up before any selectItem call below.
		_navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// One-shot flag: it opens the contract page and is cleared right away, so later launches
		// start normally.
		if (_preferences.getBoolean(KEY_FROM_NOTIFICATION, false)) {
			_navigationDrawerFragment.selectItem(_navigationDrawerFragment.getMenuPositionForFragmentId(FRAGMENT_ID_CONTRACT));
			_preferences.edit().putBoolean(KEY_FROM_NOTIFICATION, false).apply();
		}
		
		//navigation to other intents (from URL or push notifications)
		if(getIntent().hasExtra("extra_key_url")) { // click on notification
			// The URL is given to the shared community page before it is selected, so that page
			// can show it.
			CommunityFragment.getInstance().setUrl(getIntent().getStringExtra("extra_key_url"));
			_navigationDrawerFragment.selectItem(_navigationDrawerFragment.getMenuPositionForFragmentId(FRAGMENT_ID_COMMUNITY));
		}
		else if(getIntent().hasExtra("downloadNotificationClicked")) {
			_navigationDrawerFragment.selectItem(_navigationDrawerFragment.getMenuPositionForFragmentId(FRAGMENT_ID_AUDIOBOOK));
		}
		
		// Unless a page was selected above, the container gets the booster page;
		// commitAllowingStateLoss avoids an exception if state was already saved.
		if (FRAGMENT_ID_BOOSTER == _currentFragmentId)
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new BoosterFragment()).commitAllowingStateLoss();
		
	}

	/**
	 * Asks the next resumed MainActivity to close itself; the flag is static, so this works
	 * without a reference to the activity.
	 */
	public static void setFinish() {
		_shouldFinish = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (_shouldFinish) {
			finish();

			_shouldFinish = false;
		}
		else{
			
			DateTime startDate = new DateTime(1392094800000L);  // start date Feb 11th 2014, 05:00 UTC
			DateTime endDate = new DateTime();                  // now
			
			// Counts whole days only, so a partial day after the start adds nothing.
			Days days = Days.daysBetween(startDate, endDate);
			int daysSinceBeginning = days.getDays();
			
			// Example: 10 whole days elapsed gives key 12. Other screens can read the result under
			// key_today_booster_pk.
			long todayBoosterPk = daysSinceBeginning + 2;
					
			android.util.Log.i("BOOSTY", "Here is the booster number: " + todayBoosterPk);
			
			PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("key_today_booster_pk", todayBoosterPk).apply();
			
			// Runs on every resume that does not finish the activity.
			DatabaseUpdater.onResume();
		}

	}

	protected void onReload() {
	}

	private int fixPositionForHiddenMenuItems(int position) {
		// Position 0 stays 0, and any other position moves up by three; for example, 2 becomes 5.
		return position == 0 ? 0 : position + 3;
	}

	/**
	 * Turns a drawer position into a page id, picks the page for that id, logs the navigation and
	 * replaces the container content.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		//Position is the location of the list item.
		//getFragmentIdForMenuPosition maps it to a FRAGMENT_ID_* value
		int fragId = _navigationDrawerFragment.getFragmentIdForMenuPosition(position);
		Fragment fragment = null;
		String eventLabel = "";
		
		
		// Stored before the switch, so the store case also records its id even though it leaves
		// the container unchanged.
		_currentFragmentId = fragId;

		switch (fragId) {
			// Normal pages
			case FRAGMENT_ID_BOOSTER: {
				fragment = new BoosterFragment();
				eventLabel = EVENT_LABEL_BOOSTERS;
			}
			break;
			case FRAGMENT_ID_CONTRACT: {
				// The intro page shows until a contract start date has been saved.
				if (_preferences.contains("key_contract_start_date")) {
					fragment = ContractFragment.getInstance();
				} else {
					fragment = ContractIntroFragment.getInstance();
				}

				eventLabel = EVENT_LABEL_CONTRACT;
			}
			break;
			case FRAGMENT_ID_REFERENCE: {
				fragment = new CardsFragment();
				eventLabel = EVENT_LABEL_CARDS;
			}
			break;
			case FRAGMENT_ID_INSIGHTS: {
				if (_preferences.getBoolean("key_view_insights", false)) {
					fragment = InsightCategoriesListFragment.getInstance();
				} else {
					fragment = InsightIntroFragment.getInstance();
				}

				eventLabel = EVENT_LABEL_INSIGHTS;
			}
			break;
			case FRAGMENT_ID_AUDIOBOOK: {
				fragment = AudiobookFragment.getInstance();
				eventLabel = EVENT_LABEL_AUDIOBOOK;
			}
			break;
			case FRAGMENT_ID_MISSION: {
				// Checked in order: a finished mission opens the editor, a started one the
				// builder, and otherwise the intro page.
				if (_preferences.getBoolean("key_finish_build_mission", false)) {
					fragment = MissionBuilderEditorFragment.getInstance();
				} else if (_preferences.getBoolean("key_start_build_mission", false)) {
					fragment = MissionBuilderFragment.getInstance();
				} else {
					fragment = MissionBuilderIntroFragment.getInstance();
				}

				eventLabel = EVENT_LABEL_MISSION_BUILDER;
			}
			break;
			case FRAGMENT_ID_COMMUNITY: {
				fragment = CommunityFragment.getInstance();
				eventLabel = EVENT_LABEL_COMMUNITY;
				
			}
			break;

			// Special cases
			case FRAGMENT_ID_ROCKS: {
				fragment = BigRocksFragment.getInstance();
				eventLabel = EVENT_LABEL_BIG_ROCKS;
			}
			break;
			case FRAGMENT_ID_STORE: {
						// The store opens in the browser after the user confirms
						final MainActivity self = this;
						
						// The browser opens and the store event is sent only after the user
						// confirms; cancel does nothing.
						new CustomAlertDialogBuilder(self).setMessage(getString(R.string.navigation_store_warning))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										EasyTracker easyTracker = EasyTracker.getInstance(self);
										
										if(easyTracker != null) {
											easyTracker.send(MapBuilder.createEvent("navigation_drawer", "navigate_to", EVENT_LABEL_STORE, null).build());
										}
										
										self.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_url))));
									}
								}).setNegativeButton(android.R.string.cancel, null).show();
				
				
				// Skips the shared tracking and the container replacement below.
				return;
			}
		
		}

		EasyTracker easyTracker = EasyTracker.getInstance(this);

		if (easyTracker != null) {  
			easyTracker.send(MapBuilder.createEvent("navigation_drawer", "navigate_to", eventLabel, null).build());
		}

		// commitAllowingStateLoss lets the swap go through even after state has been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			// Tapping the home button marks the drawer as learned; the default handling still runs
			// afterwards.
			_preferences.edit().putBoolean("navigation_drawer_learned", true).apply();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getCurrentFragment();

		// Back first steps through web history, then closes an open bottom panel, and only then
		// does the default back action.
		if (fragment instanceof WebViewFragment) {
			WebViewFragment webViewFragment = (WebViewFragment) fragment;

			if (webViewFragment.canGoBack()) {
				webViewFragment.goBack();
				return;
			}
		} else if (fragment instanceof HasBottomPanel) {
			HasBottomPanel bottomPanelFragment = (HasBottomPanel) fragment;

			if (bottomPanelFragment.isBottomPanelOpen()) {
				bottomPanelFragment.closeBottomPanel();
				return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * Returns null when the container is empty or holds a page that is not a BaseFragment.
	 */
	public BaseFragment getCurrentBaseFragment() {
		Fragment fragment = getCurrentFragment();
		BaseFragment bf;

		if (fragment instanceof BaseFragment) {
			bf = ((BaseFragment) fragment);
		} else {
			bf = null;
		}

		return bf;
	}

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	public boolean isDrawerOpen() {
		return _navigationDrawerFragment.isDrawerOpen();
	}

	/**
	 * Locked means no session codes are stored, including when the key has never been written.
	 */
	public static boolean isLocked(Context context) {
		return getSessionCodes(context).size() == 0;
	}

	public static String getPreferenceAsString(Context context, String preferenceName) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceName, null);
	}

	/**
	 * A new empty set stands in when nothing is stored, so callers never get null.
	 */
	public static Set<String> getPermissions(Context context)
	{
		Set<String> permissions = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(PREFERENCE_PERMISSIONS, null);

		return permissions == null ? new HashSet<String>() : permissions;
	}

	/**
	 * Same null-to-empty rule as getPermissions, for the session code set.
	 */
	public static Set<String> getSessionCodes(Context context) {
		Set<String> sessionCodes = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(PREFERENCE_SESSION_CODES, null);

		return sessionCodes == null ? new HashSet<String>() : sessionCodes;
	}

	/**
	 * Returns 0 when no id is stored under the given key.
	 */
	public static int getCardId(Context context, String preferenceName) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(preferenceName, 0);
	}

	/**
	 * Returns null when no user is logged in; onCreate removes this key on a version mismatch.
	 */
	public static String getUserToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_user_token", null);
	}
	
	
	/**
	 * Maps the device language to a content language code. The country is read and lowercased but
	 * has no effect on the result.
	 */
	public static String getLanguageCode() {

		String usersLang = Locale.getDefault().getLanguage();
		String usersCountry = Locale.getDefault().getCountry();
		
		usersLang = usersLang.toLowerCase();
		usersCountry = usersCountry.toLowerCase();
		
		android.util.Log.i("TEST", "CODE: " + usersLang);
		
		// Examples: "fr" gives "fr-ca", "de" stays "de", "it" and an empty language both fall back
		// to "en".
		if(usersLang.equals("fr")) {
			usersLang = "fr-ca";
			}
		else if(usersLang.equals("zh"))
			usersLang = "zh-hans";
		else if(usersLang.equals("pt"))
			usersLang = "pt-br";
		else if(!usersLang.equals("en") && 
				!usersLang.equals("es") &&
				!usersLang.equals("ja") &&
				!usersLang.equals("hu") &&
				!usersLang.equals("de") &&
				!usersLang.equals("cs")) { //extra check if it is "" or something
			usersLang = "en";
			}
		
		android.util.Log.i("TEST", usersLang);
		
		return usersLang;
	}

	public static String getStringFromResource(int resource) {
		return instance.getResources().getString(resource);
	}

	/**
	 * On a bad format or a failed lookup, the resource number itself is returned as text instead
	 * of throwing.
	 */
	public static String formatString(int resource, Object... values) {
		String str = null;

		try {
			str = String.format(getStringFromResource(resource), values);
		} catch (Exception e) {
			Log.e("Could not format string.", e);

			str = String.valueOf(resource);
		}

		return str;
	}
	

	/**
	 * Private app directory named "assets", created on first use by getDir.
	 */
	public static File getAssetsDir(Context ctxt) {
		return ctxt.getDir("assets", Context.MODE_PRIVATE);
	}
}
