/*
 * Robolectric tests of the audiobook page's download, move, play and delete cycle. open signs in
 * with the audiobook permission, sets free storage, registers the system download list as a
 * launcher activity and opens the Audiobook drawer item. The page's ViewFlipper then moves from
 * child 0 to 1 once a download is asked for, and to 2 once the file has been brought in. Each
 * download is acted out by hand: the shadow DownloadManager only records the request whose id the
 * app stores. The test writes the file into the external files directory, sends
 * ACTION_DOWNLOAD_COMPLETE itself, and gives ShadowMediaPlayer a 61000 ms duration for the file's
 * in-app path.
 */
package com.welmenia.phone.android.audiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudiobookTest {
	/**
	 * Set by open, which every test calls first, and torn down after each test.
	 */
	private ActivityController<MainActivity> _controller;
	private MainActivity _main;

	// The app's fragments are shared instances (see NotificationsTest).
	@After
	public void closeMain() {
		_controller.pause().stop().destroy();
	}

	@Test
	public void downloadIsMovedInAndPlayedThenDeleted() throws Exception {
		open(200);
		assertEquals(0, page());
		_main.findViewById(R.id.download_btn).performClick();
		assertEquals(1, page());
		ShadowDownloadManager.ShadowRequest request = request();
		String url = request.getUri().toString();
		// The request points at the back end, with the signed-in user's token in its URL.
		assertTrue(url, url.startsWith(string(R.string.api_url)) && url.contains(MainActivity.getUserToken(_main)));

		byte[] audio;
		// The bytes come from the back end itself, so the move below can be checked byte for byte.
		try (InputStream in = new URL(url).openStream()) {
			audio = in.readAllBytes();
		}
		File downloaded = new File(_main.getExternalFilesDir(null), AudiobookFragment.AUDIOBOOK_PATH);
		Files.write(downloaded.toPath(), audio);
		File inApp = new File(_main.getFilesDir(), AudiobookFragment.AUDIOBOOK_PATH);
		// 61000 ms is 61 seconds, shown as 01:01; it is registered for the in-app path before the
		// broadcast, since that is where the file is played from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(inApp.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(61000, 0));
		complete(request, DownloadManager.STATUS_SUCCESSFUL);

		assertArrayEquals(audio, Files.readAllBytes(inApp.toPath()));
		assertFalse(downloaded.exists());
		assertEquals(2, page());
		assertEquals("01:01", ((TextView) _main.findViewById(R.id.time_total)).getText().toString());
		Notification done = shadowOf((NotificationManager) _main.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(MainActivity.NOTIFICATION_ID_AUDIOBOOK_DOWNLOAD_COMPLETE);
		assertTrue(shadowOf(done.contentIntent).getSavedIntent().hasExtra(AudiobookFragment.DOWNLOAD_NOTIFICATION_CLICKED));

		// Tapping the title deletes the file, goes back to the first page and says so in a dialog.
		_main.findViewById(R.id.img_title).performClick();
		assertFalse(inApp.exists());
		assertEquals(0, page());
		assertEquals(string(R.string.audiobook_deleted_text), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void downloadNeedsSpaceAndADownloadManager() {
		open(100);
		_main.findViewById(R.id.download_btn).performClick();
		// 100 MB is too little for the download, while 200 MB is enough in the other tests.
		assertEquals(string(R.string.audiobook_cannot_download_space_text), latestMessage());

		freeSpace(200);
		// Without the download list activity the app treats the download manager as missing, so no
		// request is enqueued and the page stays at 0.
		shadowOf(_main.getPackageManager()).removeActivity(downloadList());
		_main.findViewById(R.id.download_btn).performClick();
		assertEquals(string(R.string.audiobook_cannot_download_text), latestMessage());
		assertEquals(0, shadowOf(downloads()).getRequestCount());
		assertEquals(0, page());
	}

	@Test
	public void onlyTheStoredDownloadCountsAndAFailureGoesBack() {
		open(200);
		_main.findViewById(R.id.download_btn).performClick();
		ShadowDownloadManager.ShadowRequest request = request();
		// A completion for an id other than the stored one is ignored, so the page stays at 1.
		_main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId() + 1));
		TestSupport.idleUntil(() -> true);
		assertEquals(1, page());

		complete(request, DownloadManager.STATUS_FAILED);
		assertEquals(0, page());
		assertEquals(string(R.string.audiobook_downloaded_error_notification_text), latestMessage());
		assertEquals(-1, TestSupport.preferences().getLong(MainActivity.PREFERENCE_AUDIOBOOK_DOWNLOAD_ID, -1));

		// a download cancelled in the download manager is gone from it
		_main.findViewById(R.id.download_btn).performClick();
		// Removing the stored id from the download manager makes the page fall back to 0 once the
		// looper has run.
		downloads().remove(TestSupport.preferences().getLong(MainActivity.PREFERENCE_AUDIOBOOK_DOWNLOAD_ID, -1));
		TestSupport.idleUntil(() -> true);
		assertEquals(0, page());
	}

	@Test
	public void aDeletedAudiobookIsDownloadedAndPlayedAgainByANewPlayer() throws Exception {
		open(200);
		_main.findViewById(R.id.download_btn).performClick();
		finish();
		// The first player is kept so the test can check that playback after the second download
		// uses another instance.
		MediaPlayer first = AudiobookFragment.mediaPlayer;
		// a device's player throws where it is used in a state that does not allow it
		shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// The title is tapped twice before the download is asked for again; with ASSERT set, the
		// player must not be used in a state it forbids.
		_main.findViewById(R.id.img_title).performClick();
		_main.findViewById(R.id.img_title).performClick();
		_main.findViewById(R.id.download_btn).performClick();
		finish();
		assertEquals(2, page());
		assertNotSame(first, AudiobookFragment.mediaPlayer);
		assertEquals("01:01", ((TextView) _main.findViewById(R.id.time_total)).getText().toString());
	}

	@Test
	public void aDownloadThatEndsWhileAnotherPageShowsIsBroughtInOnReturn() throws Exception {
		open(200);
		_main.findViewById(R.id.download_btn).performClick();
		// The download completes while Boosters shows; opening the Audiobook page again must bring
		// the file in and clear the stored id.
		TestSupport.openDrawerItem(_main, string(R.string.boosters));
		File inApp = finish();
		TestSupport.openDrawerItem(_main, string(R.string.audiobook));
		TestSupport.idleUntil(() -> page() == 2);
		assertTrue(inApp.exists());
		assertEquals(-1, TestSupport.preferences().getLong(MainActivity.PREFERENCE_AUDIOBOOK_DOWNLOAD_ID, -1));
	}

	@Test
	public void leavingTheListenPageKeepsThePosition() throws Exception {
		open(200);
		_main.findViewById(R.id.download_btn).performClick();
		finish();
		// Seeks 30000 ms into the track; leaving the page stores that position under
		// audiobookCurrentPosition.
		AudiobookFragment.mediaPlayer.seekTo(30000);
		TestSupport.openDrawerItem(_main, string(R.string.boosters));
		assertEquals(30000, TestSupport.preferences().getInt("audiobookCurrentPosition", 0));
	}

	@Test
	public void aTrackPlayedToItsEndPlaysAgain() throws Exception {
		open(200);
		_main.findViewById(R.id.download_btn).performClick();
		finish();
		shadowOf(AudiobookFragment.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		_main.findViewById(R.id.play_pause).performClick();
		// 62 seconds of looper time runs past the 61-second track, so playback ends; pressing play
		// again must start it anew without an invalid-state call.
		shadowOf(_main.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertFalse(AudiobookFragment.mediaPlayer.isPlaying());
		_main.findViewById(R.id.play_pause).performClick();
		assertTrue(AudiobookFragment.mediaPlayer.isPlaying());
	}

	/** Signs in with the audiobook granted, gives the device a download manager and free space, opens the Audiobook item. */
	private void open(int freeMegabytes) {
		TestSupport.signIn(MainActivity.PERMISSION_AUDIO_BOOK);
		freeSpace(freeMegabytes);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager packages = shadowOf(TestSupport.context().getPackageManager());
		packages.addActivityIfNotPresent(downloadList());
		packages.addIntentFilterForActivity(downloadList(), launcher);
		_controller = TestSupport.launchMain();
		_main = _controller.get();
		TestSupport.openDrawerItem(_main, string(R.string.audiobook));
		TestSupport.idleUntil(() -> _main.findViewById(R.id.pager) != null);
	}

	private static void freeSpace(int megabytes) {
		// Converts megabytes to blocks of ShadowStatFs.BLOCK_SIZE; the int arithmetic stays in
		// range up to 2047 MB.
		int blocks = megabytes * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
		// The same count is registered as total, free and available blocks, for both external
		// storage and the data directory.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
	}

	private void complete(ShadowDownloadManager.ShadowRequest request, int status) {
		// The status is set before the broadcast, so the app finds it when it handles the
		// completion.
		request.setStatus(status);
		_main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
		TestSupport.idleUntil(() -> true);
	}

	private ShadowDownloadManager.ShadowRequest request() {
		assertEquals(1, shadowOf(downloads()).getRequestCount());
		return stored();
	}

	private static ShadowDownloadManager.ShadowRequest stored() {
		long id = TestSupport.preferences().getLong(MainActivity.PREFERENCE_AUDIOBOOK_DOWNLOAD_ID, -1);
		// getRequest gives the enqueued Request, and Shadow.extract turns it into its shadow so
		// its state can be read and set.
		return Shadow.extract(shadowOf(downloads()).getRequest(id));
	}

	/** The download manager finishes the stored download: its file written, the broadcast sent. The file's place in the app. */
	private File finish() throws Exception {
		ShadowDownloadManager.ShadowRequest request = stored();
		File inApp = new File(_main.getFilesDir(), AudiobookFragment.AUDIOBOOK_PATH);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(inApp.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(61000, 0));
		// Any bytes do here, because the player's duration comes from the registered media info,
		// not from the file.
		Files.write(new File(_main.getExternalFilesDir(null), AudiobookFragment.AUDIOBOOK_PATH).toPath(), new byte[] { 1, 2, 3 });
		complete(request, DownloadManager.STATUS_SUCCESSFUL);
		return inApp;
	}

	private int page() {
		return ((ViewFlipper) _main.findViewById(R.id.pager)).getDisplayedChild();
	}

	private static ComponentName downloadList() {
		return new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
	}

	private static DownloadManager downloads() {
		return (DownloadManager) TestSupport.context().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private static String latestMessage() {
		// Runs the looper first, so a dialog posted by the click exists before the latest one is
		// read.
		TestSupport.idleUntil(() -> true);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static String string(int id) {
		return TestSupport.context().getString(id);
	}
}
