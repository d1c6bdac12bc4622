/*
 * Schedules, cancels and answers three daily reminder alarms: one booster reminder and two
 * contract reminders. The public enable and disable methods build a broadcast PendingIntent back
 * to this receiver through getAlarmIntent, keyed by request code and action, and hand it to the
 * AlarmManager through setDailyAlarm or cancelAlarm. When an alarm fires, onReceive dispatches on
 * the action to onBoosterReminder or onContractReminder. These read today's booster pk or the
 * contract start date from the default shared preferences, look up the text in the database and
 * post through postNotification. On boot, onReceive sets the alarms again from the same preference
 * keys that the settings use.
 */
package com.welmenia.phone.android.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.boosters.Booster;
import com.welmenia.phone.android.contract.ContractDayActivity;
import com.welmenia.phone.android.contract.ContractFragment;
import com.welmenia.phone.android.contract.ContractItem;

import java.sql.SQLException;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Owns the daily reminder alarms. The alarms fire back into this receiver, which posts the
 * notification; after a reboot, when every alarm is gone, it sets again what the settings enable.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Custom actions let onReceive tell the two kinds of alarm broadcast apart from the boot
	 * broadcast.
	 */
	private static final String ACTION_BOOSTER_REMINDER = "com.welmenia.phone.android.action.BOOSTER_REMINDER";
	private static final String ACTION_CONTRACT_REMINDER = "com.welmenia.phone.android.action.CONTRACT_REMINDER";
	/**
	 * Carried by the booster alarm and read when it fires, since the alarm itself rings every day
	 * of the week.
	 */
	private static final String EXTRA_WEEKDAYS_ONLY = "extra_weekdays_only";

	// Request codes keep the two contract alarms apart, as they share one action.
	private static final int REQUEST_BOOSTER = 0;
	private static final int REQUEST_CONTRACT_FIRST = 1;
	private static final int REQUEST_CONTRACT_SECOND = 2;

	// 1 is MainActivity.NOTIFICATION_ID_AUDIOBOOK_DOWNLOAD_COMPLETE.
	private static final int NOTIFICATION_ID_BOOSTER = 2;
	/**
	 * Posting again with the same id replaces the earlier notification, so a second contract
	 * reminder on one day replaces the first instead of stacking.
	 */
	private static final int NOTIFICATION_ID_CONTRACT = 3;

	/**
	 * Length of the contract in days; onContractReminder posts nothing once the day number passes
	 * it.
	 */
	private static final int CONTRACT_DAYS = 49;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Same frequency rule as SettingsActivity: "0" every day, "1" weekdays only, else off.
			String frequencyIndex = preferences.getString(context.getString(R.string.setting_key_booster_reminder_frequency), "0");
			// With the default "0", a setting that was never stored counts as every day; any value
			// other than "0" or "1" leaves the booster alarm unset.
			if (TextUtils.equals("0", frequencyIndex))
				enableBoosterNotification(context, false);
			else if (TextUtils.equals("1", frequencyIndex))
				enableBoosterNotification(context, true);
			// Contract reminders are set only once a start date is stored, and each also needs its
			// own switch, which defaults to off.
			if (preferences.contains(ContractFragment.KEY_CONTRACT_START_DATE)) {
				if (preferences.getBoolean(context.getString(R.string.setting_key_contract_first_reminder_enabled), false))
					enableContractFirstReminder(context);
				if (preferences.getBoolean(context.getString(R.string.setting_key_contract_second_reminder_enabled), false))
					enableContractSecondReminder(context);
			}
		}
		else if (ACTION_BOOSTER_REMINDER.equals(action)) {
			// The weekday is read when the alarm fires, from the device's current calendar; e.g. a
			// weekdays-only ring on a Saturday returns before posting, while the alarm keeps
			// repeating daily.
			int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			if (intent.getBooleanExtra(EXTRA_WEEKDAYS_ONLY, false) && (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY))
				return;
			onBoosterReminder(context);
		}
		else if (ACTION_CONTRACT_REMINDER.equals(action)) {
			onContractReminder(context);
		}
	}

	/**
	 * Opens MainActivity, whose first page is today's booster; the booster itself is the text.
	 */
	private void onBoosterReminder(Context context) {
		CharSequence text = null;
		try {
			// With no pk stored, 0 is looked up; a missing row leaves the text null.
			long pk = PreferenceManager.getDefaultSharedPreferences(context).getLong(ApplicationController.KEY_TODAY_BOOSTER_PK, 0L);
			Booster booster = ApplicationController.getHelper().getBoosterDao().queryForId(pk);
			if (booster != null)
				text = Html.fromHtml(booster.getContent()).toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Posted even when no booster text was found, so the reminder still opens the app and
		// shows only the title.
		Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id doubles as the request code of the content PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes an existing one.
		postNotification(context, NOTIFICATION_ID_BOOSTER, context.getString(R.string.notification_title_booster), text,
				PendingIntent.getActivity(context, NOTIFICATION_ID_BOOSTER, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Opens the current contract day above a fresh MainActivity; the day screen stores
	 * key_from_notification, so that MainActivity shows the contract page once the day is closed.
	 * Nothing is posted before the start date, after the last day or after a reset.
	 */
	private void onContractReminder(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!preferences.contains(ContractFragment.KEY_CONTRACT_START_DATE))
			return;
		// Day 1 is the start date itself, as in ContractExpandableListFragment.
		long startDate = preferences.getLong(ContractFragment.KEY_CONTRACT_START_DATE, 0);
		int day = Days.daysBetween(new DateTime(startDate), new DateTime()).getDays() + 1;
		// E.g. a start date 48 days ago gives 48 + 1 = 49, the last day that is posted; 49 days
		// ago gives 50 and nothing is posted; a start date a week ahead gives -7 + 1 = -6.
		if (day < 1 || day > CONTRACT_DAYS)
			return;
		CharSequence text = null;
		try {
			// The day number is used as the contract item's primary key, both for the title here
			// and for the day screen opened below.
			ContractItem item = ApplicationController.getHelper().getContractDao().queryForId((long) day);
			if (item != null)
				text = item.getTitle();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// getActivities starts both in order with the last on top, so Back from the day screen
		// lands on a MainActivity that CLEAR_TASK has started fresh.
		Intent[] intents = {
				new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
				new Intent(context, ContractDayActivity.class)
						.putExtra(ContractDayActivity.KEY_CONTRACT_DAY_ID, (long) day)
						.putExtra(ContractDayActivity.KEY_CONTRACT_DAY_ENABLED, true)
						.putExtra(MainActivity.KEY_FROM_NOTIFICATION, true)
		};
		postNotification(context, NOTIFICATION_ID_CONTRACT, context.getString(R.string.notification_title_contract), text,
				PendingIntent.getActivities(context, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Also used by the other receivers of this package; setAutoCancel removes the notification
	 * when it is tapped.
	 */
	static void postNotification(Context context, int id, CharSequence title, CharSequence text, PendingIntent contentIntent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build());
	}

	/**
	 * Rings daily at the stored booster time; with weekdaysOnly the weekend rings post nothing.
	 */
	public static void enableBoosterNotification(Context context, boolean weekdaysOnly) {
		String time = PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.setting_key_booster_reminder_time), context.getString(R.string.setting_reminder_time_noon));
		// FLAG_UPDATE_CURRENT in getAlarmIntent writes the new weekdaysOnly into an already set
		// booster alarm, so switching between daily and weekdays needs no cancel first.
		setDailyAlarm(context, getAlarmIntent(context, REQUEST_BOOSTER, ACTION_BOOSTER_REMINDER, weekdaysOnly), time);
	}

	public static void disableBoosterNotification(Context context) {
		cancelAlarm(context, REQUEST_BOOSTER, ACTION_BOOSTER_REMINDER);
	}

	public static void enableContractFirstReminder(Context context) {
		enableContractFirstReminder(context, PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.setting_key_contract_first_reminder_time), context.getString(R.string.setting_reminder_time_morning)));
	}

	/**
	 * Takes the time itself because a preference change listener runs before the new value is
	 * stored.
	 */
	public static void enableContractFirstReminder(Context context, String time) {
		// weekdaysOnly is false, so contract reminders post on every day of the week.
		setDailyAlarm(context, getAlarmIntent(context, REQUEST_CONTRACT_FIRST, ACTION_CONTRACT_REMINDER, false), time);
	}

	public static void enableContractSecondReminder(Context context) {
		enableContractSecondReminder(context, PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.setting_key_contract_second_reminder_time), context.getString(R.string.setting_reminder_time_evening)));
	}

	public static void enableContractSecondReminder(Context context, String time) {
		setDailyAlarm(context, getAlarmIntent(context, REQUEST_CONTRACT_SECOND, ACTION_CONTRACT_REMINDER, false), time);
	}

	public static void disableContractFirstReminder(Context context) {
		cancelAlarm(context, REQUEST_CONTRACT_FIRST, ACTION_CONTRACT_REMINDER);
	}

	public static void disableContractSecondReminder(Context context) {
		cancelAlarm(context, REQUEST_CONTRACT_SECOND, ACTION_CONTRACT_REMINDER);
	}

	/**
	 * The time is in getTimeString form, e.g. "20:0"; a time already past today first rings
	 * tomorrow. Setting an alarm again replaces the one with the same request code.
	 */
	private static void setDailyAlarm(Context context, PendingIntent operation, String time) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, ApplicationController.getHour(time));
		calendar.set(Calendar.MINUTE, ApplicationController.getMinute(time));
		// Seconds and milliseconds are cleared so the ring falls on the whole minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// E.g. "20:0" at 21:30 gives today at 20:00, which is past, so the first ring is tomorrow
		// at 20:00; at 19:00 it rings today. An exact match counts as past.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis())
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		// RTC_WAKEUP rings even while the device sleeps, then repeats every INTERVAL_DAY after the
		// first ring.
		getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
	}

	/**
	 * PendingIntents match on request code, action and component, not on extras, so the false
	 * passed here still finds a booster alarm that was set with weekdaysOnly true.
	 */
	private static void cancelAlarm(Context context, int requestCode, String action) {
		getAlarmManager(context).cancel(getAlarmIntent(context, requestCode, action, false));
	}

	/**
	 * FLAG_UPDATE_CURRENT returns the existing PendingIntent for the same request code and action,
	 * with its extras replaced by these.
	 */
	private static PendingIntent getAlarmIntent(Context context, int requestCode, String action, boolean weekdaysOnly) {
		Intent intent = new Intent(context, BootReceiver.class).setAction(action).putExtra(EXTRA_WEEKDAYS_ONLY, weekdaysOnly);
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
