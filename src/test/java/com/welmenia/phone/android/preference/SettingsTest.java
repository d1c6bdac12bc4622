/*
 * Drives the settings screen under Robolectric after a real sign-in. The first three tests reach
 * it through the main screen's menu with open, then act on preferences by clicking their rows in
 * the fragment's list (click, chooseFrequency). They check the dialogs, alarms, shared files,
 * contract rows and back-end state that follow. The fragment is one shared instance, so open
 * detaches it from any earlier activity and points its private DAO at this test's database by
 * reflection before it builds the activity. _controller holds that activity so close can tear it
 * down after each test.
 */
package com.welmenia.phone.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;
import com.welmenia.phone.android.contract.ContractFragment;
import com.welmenia.phone.android.contract.ContractItem;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set only by open; close uses it to wind the activity down.
	 */
	private ActivityController<SettingsActivity> _controller;
	/**
	 * The instance SettingsFragment.getInstance gave when open ran; the reflective field reads and
	 * preference lookups all go through it.
	 */
	private SettingsFragment _fragment;

	@After
	public void close() {
		// JUnit makes a new SettingsTest for each test, so _controller is null unless this test
		// called open; the date test builds no activity and skips the teardown.
		if (_controller != null)
			_controller.pause().stop().destroy();
	}

	/**
	 * Takes the password dialog through a mismatch caught locally, a wrong old password refused by
	 * the back end and a good change. Then it submits a session code the back end refuses, and
	 * finally feeds three failures straight into the fragment's update callback.
	 */
	@Test
	public void passwordDialogStaysOpenUntilTheServerTakesItAndSessionCodesAreRefused() throws Exception {
		// The permission names given to open decide which preferences exist: with big_rocks the
		// week-start row is there and the contract reset is not, while the contract test finds no
		// week-start row.
		String email = open("big_rocks");
		assertNotNull(preference(R.string.setting_key_week_start));
		assertNull(preference(R.string.key_setting_contract_reset));

		click(R.string.settings_key_password);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A confirmation that differs from the new password is refused inside the dialog: the
		// error sits on the confirm field and save has already asserted the dialog is still open.
		EditText confirm = save(dialog, TestSupport.PASSWORD, "newsecret1", "other");
		assertEquals(string(R.string.error_password_no_match), confirm.getError());
		// A wrong old password opens a separate dialog carrying the back end's own error text, not
		// a local string, while the password dialog stays up for another try.
		save(dialog, "wrong", "newsecret1", "newsecret1");
		assertEquals("The old password is not correct.", shadowOf(awaitDialog(dialog)).getMessage());
		assertTrue(dialog.isShowing());
		// With the right old password the dialog closes only after the server has answered, so the
		// test idles until it is gone instead of asserting at once.
		save(dialog, TestSupport.PASSWORD, "newsecret1", "newsecret1");
		TestSupport.idleUntil(() -> !dialog.isShowing());
		assertEquals(string(R.string.password_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A login with the new password yields a token only if the change reached the server.
		assertNotNull(TestSupport.backEnd().login(email, "newsecret1"));

		EditTextPreference code = (EditTextPreference) preference(R.string.setting_key_session_id);
		// The session-code row is an EditTextPreference, so its own dialog's positive button
		// submits the text typed into its edit field.
		click(R.string.setting_key_session_id);
		code.getEditText().setText("ABC123");
		AlertDialog codeDialog = (AlertDialog) code.getDialog();
		codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The refusal comes as a new dialog whose message names the refused code, and no session
		// code is kept locally.
		AlertDialog refusal = awaitDialog(codeDialog);
		assertEquals(string(R.string.setting_dialog_title_error_add_session_id), shadowOf(refusal).getTitle());
		assertTrue(shadowOf(refusal).getMessage().toString().contains("ABC123"));
		assertTrue(MainActivity.getSessionCodes(TestSupport.context()).isEmpty());

		// no answer at all, an error page or an empty error body: the generic error
		Field field = SettingsFragment.class.getDeclaredField("_updateCallback");
		// The callback is private to the fragment; reflection lets each failure reach it without a
		// network round trip.
		field.setAccessible(true);
		String url = string(R.string.api_url);
		// A null body picks a network error with no response; the other two are 502 answers whose
		// bodies hold no JSON error, one an HTML page and one empty. All three must end in the
		// same generic message.
		for (String body : new String[] {null, "<html><body>Bad Gateway</body></html>", ""}) {
			((Callback<?>) field.get(_fragment)).failure(body == null ? RetrofitError.networkError(url, new IOException("offline"))
					: RetrofitError.httpError(url, new Response(url, 502, "Bad Gateway", List.of(), new TypedString(body)), null, null));
			assertEquals(string(R.string.dialog_message_internet_unknown_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void boosterFrequencySetsItsAlarmAndContractResetAndExportWork() throws Exception {
		open("contract");
		assertNull(preference(R.string.setting_key_week_start));
		chooseFrequency(1);
		assertEquals(1, alarms().getScheduledAlarms().size());
		chooseFrequency(2);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertFalse(preference(R.string.setting_key_booster_reminder_time).isEnabled());

		// The DAO open placed in the fragment, so these edits are what the export and reset see.
		Dao<ContractItem, Long> dao = ApplicationController.getHelper().getContractDao();
		ContractItem day = dao.queryForId(9L);
		day.setNotes("Called my partner");
		day.setCompleted(true);
		dao.update(day);
		// Stored here so the reset has a start date to remove, which the last assertion checks.
		TestSupport.preferences().edit().putLong(ContractFragment.KEY_CONTRACT_START_DATE, System.currentTimeMillis()).commit();

		// The export writes the CSV file that the share intent's stream points at, so storage is
		// marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.string.key_setting_contract_export_notes);
		Intent share = shadowOf(_controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File csv = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The file holds exactly one row, for the one completed, annotated day, with the note
		// quoted.
		assertEquals("2,2,\"Called my partner\"\n", new String(Files.readAllBytes(csv.toPath())));

		click(R.string.key_setting_contract_reset);
		// The reset asks for confirmation first; only its positive button clears the data.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> true);
		assertEquals("", dao.queryForId(9L).getNotes());
		// _completed is the column name queried; after the reset no day may still be completed.
		assertTrue(dao.queryForEq("_completed", true).isEmpty());
		assertFalse(TestSupport.preferences().contains(ContractFragment.KEY_CONTRACT_START_DATE));
	}

	@Test
	public void pushTurnedBackOnRegistersTheDevice() throws Exception {
		String email = open();
		click(R.string.settings_key_push);
		_controller.pause().stop();
		assertFalse(PushManager.isPushEnabled());
		_controller.restart().resume();
		click(R.string.settings_key_push);
		_controller.pause().stop();
		assertTrue(PushManager.isPushEnabled());
		// Registration is asynchronous, so the test idles until the back end's device token for
		// the account equals PushManager's APID.
		TestSupport.idleUntil(() -> PushManager.shared().getAPID().equals(TestSupport.backEnd().deviceToken(email)));
		// Left resumed so close can tear it down.
		_controller.restart().resume();
	}

	@Test
	public void aDateNotStoredSurvivesRecreationWithItsDialogClosed() {
		DatePickerPreference date = new DatePickerPreference(TestSupport.context(), null);
		date.setKey("date");
		date.setPersistent(false);
		// restorePersistedValue is false, so the default value is used; nothing is read from
		// storage.
		date.onSetInitialValue(false, "2014:1:5");
		Bundle state = new Bundle();
		date.saveHierarchyState(state);
		date = new DatePickerPreference(TestSupport.context(), null);
		// Android saves a preference's state under its key, so the new preference needs the same
		// key for restoreHierarchyState to find the entry.
		date.setKey("date");
		date.setPersistent(false);
		date.restoreHierarchyState(state);
		DatePicker picker = (DatePicker) date.onCreateDialogView();
		date.onBindDialogView(picker);
		assertEquals(5, picker.getDayOfMonth());
	}

	/** Signs in, opens settings from the main screen's menu; returns the account's e-mail. */
	private String open(String... permissions) throws Exception {
		String email = TestSupport.signIn(permissions);
		MainActivity main = TestSupport.launchMain().get();
		// The settings item must be in the options menu; clicking it only records the intent,
		// which is checked and then used below.
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_settings));
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// As in a new process: the shared fragment free of any earlier screen, its DAO on this database.
		_fragment = SettingsFragment.getInstance();
		if (_fragment.isAdded()) {
			_fragment.getFragmentManager().beginTransaction().remove(_fragment).commitAllowingStateLoss();
			_fragment.getFragmentManager().executePendingTransactions();
		}
		Field dao = SettingsFragment.class.getDeclaredField("_dao");
		dao.setAccessible(true);
		dao.set(_fragment, ApplicationController.getHelper().getContractDao());
		// setup runs the activity through create, start and resume, so the fragment's view and
		// preference list exist when open returns.
		_controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		return email;
	}

	/**
	 * Gives null when the key is not on the screen, which the permission checks rely on.
	 */
	private Preference preference(int key) {
		return _fragment.findPreference(string(key));
	}

	/**
	 * Finds the row whose item is this exact Preference object in the root adapter and clicks it.
	 * The list's header count is added because ListView positions count headers and the adapter's
	 * do not. A key with no row clicks nothing; queued work runs afterwards either way.
	 */
	private void click(int key) {
		ListView list = (ListView) _fragment.getView().findViewById(android.R.id.list);
		ListAdapter items = _fragment.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == preference(key))
				list.performItemClick(null, i + list.getHeaderViewsCount(), i);
		}
		TestSupport.idleUntil(() -> true);
	}

	/**
	 * Opens the frequency ListPreference and clicks the entry at the given position in its
	 * dialog's list, then lets the resulting scheduling run.
	 */
	private void chooseFrequency(int index) {
		click(R.string.setting_key_booster_reminder_frequency);
		((AlertDialog) ((ListPreference) preference(R.string.setting_key_booster_reminder_frequency)).getDialog())
				.getListView().performItemClick(null, index, index);
		TestSupport.idleUntil(() -> true);
	}

	/**
	 * Fills the old, new and confirm password fields and presses the positive button. The dialog
	 * must still be showing right after the click, whether the error is local or the server has
	 * not answered yet. Returns the confirm field so the caller can read its error.
	 */
	private static EditText save(AlertDialog dialog, String oldPassword, String newPassword, String confirm) {
		((EditText) dialog.findViewById(R.id.setting_old_password)).setText(oldPassword);
		((EditText) dialog.findViewById(R.id.setting_new_password)).setText(newPassword);
		EditText confirmField = (EditText) dialog.findViewById(R.id.setting_confirm_password);
		confirmField.setText(confirm);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		return confirmField;
	}

	/**
	 * Waits until the latest dialog is a different object from previous, then returns that newer
	 * dialog.
	 */
	private static AlertDialog awaitDialog(AlertDialog previous) {
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Robolectric's shadow of the system AlarmManager, which lists the alarms still scheduled.
	 */
	private static org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) TestSupport.context().getSystemService(Context.ALARM_SERVICE));
	}

	private static String string(int id) {
		return TestSupport.context().getString(id);
	}
}
