/*
 * Robolectric tests cover the app's reminder alarms and notifications. These include the contract
 * reminders set when a contract starts or the device boots, the daily booster and push messages,
 * and they follow each one to the activity a tapped notification opens. Alarms are read and fired
 * through the shadow AlarmManager. Each posted notification is taken with posted(), which waits
 * for it and then cancels all notifications, so the next call sees only new ones. Activities a
 * test builds itself are recorded in _opened and torn down after the test.
 */
package com.welmenia.phone.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.urbanairship.push.PushManager;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;
import com.welmenia.phone.android.audiobook.AudiobookFragment;
import com.welmenia.phone.android.community.CommunityFragment;
import com.welmenia.phone.android.contract.ContractDayActivity;
import com.welmenia.phone.android.contract.ContractFragment;
import com.welmenia.phone.android.preference.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Filled by the tests, closed in order by closeActivities.
	 */
	private final List<ActivityController<?>> _opened = new ArrayList<>();

	// The app's fragments are shared instances, free for the next test's activities only once these are gone.
	@After
	public void closeActivities() {
		for (ActivityController<?> controller : _opened)
			controller.pause().stop().destroy();
	}

	@Test
	public void startedContractRingsAtBothTimesAndTheRingOpensToday() {
		TestSupport.signIn("contract");
		// Reminder times are stored as hour:minute strings, the same form times() builds, so
		// "7:15" and "21:40" can be compared directly.
		TestSupport.preferences().edit().putString(string(R.string.setting_key_contract_first_reminder_time), "7:15")
				.putString(string(R.string.setting_key_contract_second_reminder_time), "21:40").commit();
		ActivityController<MainActivity> controller = TestSupport.launchMain();
		MainActivity main = controller.get();
		TestSupport.openDrawerItem(main, string(R.string.seven_by_seven_contract));
		main.findViewById(R.id.contract_options).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.start_contract) != null);
		// Starting the contract schedules both reminders, each repeating daily.
		main.findViewById(R.id.start_contract).performClick();

		List<ScheduledAlarm> alarms = alarms().getScheduledAlarms();
		assertEquals(Set.of("7:15", "21:40"), times(alarms));
		// Firing the first alarm posts a notification whose content intent holds two intents.
		// Index 0 opens the main activity and index 1 opens the contract day with id 1.
		alarms().fireAlarm(alarms.get(0));
		Notification notification = posted();
		Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
		Intent day = opens[1];
		assertEquals(ContractDayActivity.class.getName(), day.getComponent().getClassName());
		assertEquals(1L, day.getLongExtra(ContractDayActivity.KEY_CONTRACT_DAY_ID, 0));
		// The notification clears the task: the old main screen goes, the day opens above a new one.
		controller.pause().stop().destroy();
		// Both controllers go into _opened so the after-test teardown destroys them.
		_opened.add(Robolectric.buildActivity(ContractDayActivity.class, day).setup());
		_opened.add(Robolectric.buildActivity(MainActivity.class, opens[0]).setup());
		MainActivity under = (MainActivity) _opened.get(1).get();
		TestSupport.idleUntil(() -> under.getCurrentFragment() instanceof ContractFragment);
	}

	@Test
	public void bootSetsAgainWhatSettingsEnableAndSwitchingOffCancels() {
		TestSupport.signIn("contract");
		// The contract starts now, with the first reminder on, the second off and the booster
		// frequency set to "1", all before the boot broadcast reads them.
		TestSupport.preferences().edit().putLong(ContractFragment.KEY_CONTRACT_START_DATE, System.currentTimeMillis())
				.putBoolean(string(R.string.setting_key_contract_first_reminder_enabled), true)
				.putBoolean(string(R.string.setting_key_contract_second_reminder_enabled), false)
				.putString(string(R.string.setting_key_booster_reminder_frequency), "1").commit();
		TestSupport.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idleUntil(() -> true);
		String noon = string(R.string.setting_reminder_time_noon);
		// Boot sets two daily alarms, at the noon and morning times the string resources give in
		// hour:minute form.
		assertEquals(Set.of(noon, string(R.string.setting_reminder_time_morning)), times(alarms().getScheduledAlarms()));

		_opened.add(Robolectric.buildActivity(SettingsActivity.class).setup());
		SettingsActivity settings = (SettingsActivity) _opened.get(0).get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter items = fragment.getPreferenceScreen().getRootAdapter();
		// Scans the preference adapter for the first-reminder toggle and clicks its row. The list
		// position adds the header count because ListView positions include header views.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == fragment.findPreference(string(R.string.setting_key_contract_first_reminder_enabled)))
				list.performItemClick(null, i + list.getHeaderViewsCount(), i);
		}
		// Switching the first reminder off removes the morning alarm and leaves only noon, so the
		// morning alarm was the first reminder.
		assertEquals(Set.of(noon), times(alarms().getScheduledAlarms()));
	}

	@Test
	public void pushWithUrlOpensTheCommunityPageAtIt() {
		TestSupport.signIn();
		// A push carrying an alert and a URL under the app's API address.
		String url = string(R.string.api_url) + "/topics/42";
		TestSupport.context().sendBroadcast(new Intent(PushManager.ACTION_PUSH_RECEIVED)
				.putExtra(PushManager.EXTRA_ALERT, "A new answer").putExtra("url", url));
		Notification notification = posted();
		assertEquals("A new answer", shadowOf(notification).getContentText());

		// The tapped notification opens the main activity, which shows the community page and
		// loads data containing the pushed URL into its web view.
		_opened.add(Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup());
		MainActivity main = (MainActivity) _opened.get(0).get();
		TestSupport.idleUntil(() -> main.getCurrentFragment() instanceof CommunityFragment
				&& shadowOf(webView(main)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(webView(main)).getLastLoadDataWithBaseURL().data.contains(url));
	}

	@Test
	public void ringsPostOnlyInsideTheContractBoosterShowsTodaysAndPushFallsBack() throws Exception {
		TestSupport.signIn();
		_opened.add(TestSupport.launchMain());
		Context context = TestSupport.context();
		// Sets the first reminder at 9:00, written "9:0" with the minute unpadded.
		BootReceiver.enableContractFirstReminder(context, "9:0");
		// A contract start two days ahead and one 49 days back both leave firing the alarm without
		// a notification, so reminders post only inside the contract period.
		for (long start : new long[] { System.currentTimeMillis() + 2 * DAY, System.currentTimeMillis() - 49 * DAY }) {
			TestSupport.preferences().edit().putLong(ContractFragment.KEY_CONTRACT_START_DATE, start).commit();
			alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
			TestSupport.idleUntil(() -> true);
			assertTrue(notifications().isEmpty());
		}
		// Cancelling the reminder leaves the booster alarm as the only scheduled one, so get(0)
		// below picks it.
		BootReceiver.disableContractFirstReminder(context);

		BootReceiver.enableBoosterNotification(context, false);
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		Notification booster = posted();
		// The stored today's booster pk is looked up in the booster DAO, and its content must be
		// the notification's text.
		long today = TestSupport.preferences().getLong(ApplicationController.KEY_TODAY_BOOSTER_PK, 0);
		assertEquals(ApplicationController.getHelper().getBoosterDao().queryForId(today).getContent(), shadowOf(booster).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(booster.contentIntent).getSavedIntent().getComponent().getClassName());

		// A push with no extras falls back to the generic text and carries no URL extra.
		context.sendBroadcast(new Intent(PushManager.ACTION_PUSH_RECEIVED));
		Notification push = posted();
		assertEquals(string(R.string.notification_push_content), shadowOf(push).getContentText());
		assertFalse(shadowOf(push.contentIntent).getSavedIntent().hasExtra(CommunityFragment.EXTRA_KEY_URL));
	}

	@Test
	public void aLaterNotificationLeavesTheTapTargetOfAnEarlierOne() {
		TestSupport.signIn();
		String url = string(R.string.api_url) + "/topics/7";
		TestSupport.context().sendBroadcast(new Intent(PushManager.ACTION_PUSH_RECEIVED).putExtra("url", url));
		Notification push = posted();
		BootReceiver.enableBoosterNotification(TestSupport.context(), false);
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		Notification booster = posted();
		// The push's saved intent still holds its URL after the booster is posted, and the
		// booster's intent has no URL.
		assertEquals(url, shadowOf(push.contentIntent).getSavedIntent().getStringExtra(CommunityFragment.EXTRA_KEY_URL));
		assertFalse(shadowOf(booster.contentIntent).getSavedIntent().hasExtra(CommunityFragment.EXTRA_KEY_URL));
	}

	@Test
	public void theDownloadedNotificationOpensTheAudiobookWithoutTheBoosterPageOverIt() {
		TestSupport.signIn("audio_book");
		// Only created, not set up. Pending fragment transactions are run by hand so the current
		// fragment is settled. The controller is destroyed here because it is not in _opened.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("downloadNotificationClicked", true)).create();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		assertTrue(controller.get().getCurrentFragment() instanceof AudiobookFragment);
		controller.destroy();
	}

	/** The one notification posted since the last call. */
	private static Notification posted() {
		// Waits for at least one notification and takes the first one. Cancelling all of them
		// empties the shadow's list so the next call sees only what is posted later.
		TestSupport.idleUntil(() -> !notifications().isEmpty());
		Notification notification = notifications().get(0);
		manager().cancelAll();
		return notification;
	}

	private static Set<String> times(List<ScheduledAlarm> alarms) {
		Set<String> times = new HashSet<>();
		Calendar calendar = Calendar.getInstance();
		for (ScheduledAlarm alarm : alarms) {
			// Every alarm must repeat once a day. Each trigger time is reduced to an unpadded
			// hour:minute string, and equal times merge in the set.
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			calendar.setTimeInMillis(alarm.triggerAtTime);
			times.add(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
		}
		return times;
	}

	private static WebView webView(MainActivity main) {
		// The web view is the first child of the community fragment's root view.
		return (WebView) ((ViewGroup) main.getCurrentFragment().getView()).getChildAt(0);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) TestSupport.context().getSystemService(Context.ALARM_SERVICE));
	}

	private static NotificationManager manager() {
		return (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<Notification> notifications() {
		return shadowOf(manager()).getAllNotifications();
	}

	private static String string(int id) {
		return TestSupport.context().getString(id);
	}
}
