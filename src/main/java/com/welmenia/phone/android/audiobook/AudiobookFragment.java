/*
 * Downloads the audiobook through the system DownloadManager and plays it, switching a ViewFlipper
 * between a download page, a progress page and a listen page. The enqueued download id is kept
 * both in a field and in default shared preferences, so onResume can choose the page after the
 * fragment is recreated. While the progress page is shown, a Handler polls the DownloadManager
 * every 500 ms. A completion receiver registered in onResume handles the finished-download
 * broadcast, and the poll calls that receiver itself if it sees success first. The MediaPlayer and
 * the hasStarted flag are static, so playback outlives the view: the listen page either builds and
 * prepares a new player or reattaches the existing one, with the position saved in onPause and
 * restored after preparing.
 */
package com.welmenia.phone.android.audiobook;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.notifications.AudiobookOnCompleteReceiver;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.welmenia.phone.android.window.BaseFragment;

import java.io.File;
import java.util.List;

public class AudiobookFragment extends BaseFragment implements MediaPlayer.OnPreparedListener {
	public static final String AUDIOBOOK_PATH = "audiobook.mp3";

	/**
	 * Created when the class loads; getInstance always hands out this one object, so its fields
	 * persist across uses of the fragment.
	 */
	private static final AudiobookFragment INSTANCE = new AudiobookFragment();

	/**
	 * Milliseconds between download polls; UPDATE_PROGRESS is the only message code the handler
	 * acts on.
	 */
	private static final int UPDATE_TIME = 500;
	private static final int UPDATE_PROGRESS = 1;
	/**
	 * Child indexes of the pager; setCurrentView passes them straight to setDisplayedChild, so
	 * they must follow the order of the flipper's children.
	 */
	private static final int DOWNLOAD_IDX = 0;
	private static final int PROGRESS_IDX = 1;
	public static final int LISTEN_IDX = 2;

	/**
	 * Shared player, null until the listen page first builds one and again after the title image
	 * deletes the file.
	 */
	public static MediaPlayer mediaPlayer;

	public static final String DOWNLOAD_NOTIFICATION_CLICKED = "downloadNotificationClicked";

	/**
	 * Set once onAudiobookDownloaded has built a player; setCurrentView and onPrepared use it to
	 * choose between a fresh, reset player and reattaching the running one.
	 */
	public static boolean hasStarted = false;

	private enum DownloadStatus {
		NOT_DOWNLOADED,
		DOWNLOADING,
		COPYING,
		DOWNLOADED
	}

	private ViewFlipper pager;
	private ProgressBar progress;
	private Button downloadBtn;
	private TextView progressCompleteTV;

	private EmbeddableMediaController media;
	private AudiobookOnCompleteReceiver receiver;

	private static Activity activity;

	/**
	 * -1 means no download is being tracked; the same value is stored under "audiobookDownloadId".
	 */
	private long downloadId = -1;

	/**
	 * Each UPDATE_PROGRESS message runs one poll. It reschedules itself only while the poll asks
	 * to continue, the progress page is showing and an id is set, so leaving the page or finishing
	 * ends the loop without an explicit cancel.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				boolean continueUpdating = updateDownloadProgress();
				if (continueUpdating && pager.getDisplayedChild() == PROGRESS_IDX && downloadId != -1) {
					sendMessageDelayed(obtainMessage(UPDATE_PROGRESS), UPDATE_TIME);
				}
				break;
			}
		};
	};


	public static AudiobookFragment getInstance() {
		return INSTANCE;
	}

	public AudiobookFragment() {
		_fragmentId = MainActivity.FRAGMENT_ID_AUDIOBOOK;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_title = getString(R.string.audiobook);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = this.getActivity();

		View view = inflater.inflate(R.layout.fragment_audiobook, container, false);
		pager = (ViewFlipper) view.findViewById(R.id.pager);
		progress = (ProgressBar) view.findViewById(R.id.download_progress);
		downloadBtn = (Button) view.findViewById(R.id.download_btn);
		progressCompleteTV = (TextView) view.findViewById(R.id.progress_complete);

		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});

		// Tapping the title image deletes the downloaded file and returns to the download page.
		// A player is released and dropped, and the next listen page makes a new one.
		view.findViewById(R.id.img_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop the media player.
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				hasStarted = false;
				// Delete the audiobook file.
				File file = new File(getActivity().getFilesDir(), AUDIOBOOK_PATH);
				@SuppressWarnings("unused")
				boolean deleted = file.delete();
				// Reset the view.
				setCurrentView(DOWNLOAD_IDX);
				// Notify the user.
				new CustomAlertDialogBuilder(getActivity())
					.setTitle(R.string.audiobook_deleted_title)
					.setMessage(R.string.audiobook_deleted_text).show();
			}
		});
		media = (EmbeddableMediaController) view.findViewById(R.id.media);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("downloading: " + isAudiobookDownloading());
		Log.d("downloaded: " + isAudiobookDownloaded());
		Log.d("has seen prompt: " + hasSeenPrompt());

		// Remove the notification with id 1.
		NotificationManager notificationManager = (NotificationManager)
				getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
		// Clears the download-complete notification once the user is on this page.
		notificationManager.cancel(MainActivity.NOTIFICATION_ID_AUDIOBOOK_DOWNLOAD_COMPLETE);

		// The stored id, not the field, decides the page, so a download enqueued before the
		// fragment was recreated is picked up again.
		downloadId = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getLong("audiobookDownloadId", -1);

		// The file check comes first, so an existing audiobook shows the listen page even if an id
		// is still stored.
		if (isAudiobookDownloaded()) {
			setCurrentView(LISTEN_IDX);
		} else if (isAudiobookDownloading()) {
			setCurrentView(PROGRESS_IDX);
			handler.sendEmptyMessage(UPDATE_PROGRESS);
		} else {
			setCurrentView(DOWNLOAD_IDX);
		}
		// Registered on every resume and unregistered in onPause, so completion broadcasts are
		// handled only while this page is in the foreground.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.setPriority(10);
		receiver = new AudiobookOnCompleteReceiver(this);
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}

		try {
			// This throws when no player exists yet, for example on the download page. Catching it
			// lets onPause go on to cancel pending polls below.
			saveCurrentPosition();
		} catch (Exception e) {
			Log.e("Caught media player exception leaving audiobook activity.", e);
		}
		handler.removeMessages(UPDATE_PROGRESS);
	}

	/**
	 * Returns {available, total} in whole megabytes, computed as blocks × block size / 1048576.
	 * For example, 50000 free blocks of 4096 bytes give 204800000 bytes, which is 195 MB; the long
	 * cast keeps the product from overflowing int.
	 */
	private static long[] getSpaceInMB(String path){
		StatFs stat = new StatFs(path);

		return new long[] {
				(((long)stat.getAvailableBlocks() * stat.getBlockSize())/(1024*1024)),
				(((long) stat.getBlockCount() * stat.getBlockSize())/(1024*1024))
		};
	}

	private boolean verifyFreeSpace() {
		boolean hasFreeSpace = true;
		//external
		long[] extSpace = getSpaceInMB(Environment.getExternalStorageDirectory().getPath());
		//internal
		long[] intSpace = getSpaceInMB(Environment.getDataDirectory().getPath());

		Log.d("External: " + extSpace[0] + " free of " + extSpace[1]);
		Log.d("Internal: " + intSpace[0] + " free of " + intSpace[1]);

		// Both external storage and the data partition need at least 110 MB free; otherwise a
		// dialog is shown and the download does not start.
		if ( extSpace[0] < 110 || intSpace[0] < 110 ) {
			hasFreeSpace = false;
			new CustomAlertDialogBuilder(getActivity()).setTitle(
					R.string.audiobook_downloaded_error_notification_title)
					.setMessage(R.string.audiobook_cannot_download_space_text).show();
		}

		return hasFreeSpace;
	}

	/**
	 * Returns to the download page, which re-enables the button, then tells the user the download
	 * failed.
	 */
	public void onDownloadError() {
		setCurrentView(DOWNLOAD_IDX);
		new CustomAlertDialogBuilder(getActivity()).setTitle(
				R.string.audiobook_downloaded_error_notification_title)
				.setMessage(R.string.audiobook_downloaded_error_notification_text).show();

	}

	/**
	 * Pending polls are removed first so each page change starts at most one fresh poll from here.
	 */
	public void setCurrentView(int viewIdx) {
		handler.removeMessages(UPDATE_PROGRESS);
		switch (viewIdx) {
		case DOWNLOAD_IDX:
			downloadBtn.setEnabled(true);
		// The download page also queues a poll, but that poll stops on its first run because the
		// progress page is not displayed.
		case PROGRESS_IDX: //purposeful fallthrough
			onAudiobookDownloading();
			break;
		case LISTEN_IDX:
			if (!hasStarted) {
				onAudiobookDownloaded(true);
			} else {
				onPrepared(mediaPlayer);
			}
			break;
		}
		// The queued poll runs only after this method returns, so it already sees the new page.
		pager.setDisplayedChild(viewIdx);
	}

	private void saveCurrentPosition() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The position is stored in milliseconds and read back by loadCurrentPosition after the
		// next prepare.
		sp.edit().putInt("audiobookCurrentPosition", mediaPlayer.getCurrentPosition()).apply();
	}

	private void loadCurrentPosition() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int currPos = sp.getInt("audiobookCurrentPosition", 0);
		mediaPlayer.seekTo(currPos);
	}

	/**
	 * Clears the stored download id, then builds a new shared player on the internal files-dir
	 * copy of the audiobook and seeks to the saved position. hasStarted is set even if preparing
	 * failed, since that failure is only logged.
	 */
	public void onAudiobookDownloaded(boolean isDownloadSuccess) {
		handler.removeMessages(UPDATE_PROGRESS);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putLong("audiobookDownloadId", -1).apply();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		if (mediaPlayer != null) {
			File file = new File(getActivity().getFilesDir(), AUDIOBOOK_PATH);
			try {
				media.setTitles(R.string.audiobook_title, R.string.audiobook_subtitle);
				mediaPlayer.reset();
				mediaPlayer.setDataSource(file.getAbsolutePath());
				// The synchronous prepare blocks the calling thread until the file is ready.
				mediaPlayer.prepare();
				loadCurrentPosition();
			} catch (Exception e) {
				Log.e("Couldn't prepare media player.", e);
			}
		}
		hasStarted = true;
	}

	private boolean isAudiobookDownloaded() {
		File file = new File(getActivity().getFilesDir(), AUDIOBOOK_PATH);

		return file.exists();
	}

	private boolean isAudiobookDownloading() {
		return downloadId != -1;
	}

	private boolean hasSeenPrompt() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("audiobookHasSeenOnOpen", false);
	}

	/**
	 * Reads one DownloadManager row for downloadId, updates the bar and text, and returns false
	 * once the download has succeeded, failed or no id is set. Other statuses, such as pending or
	 * running, return true so polling continues.
	 */
	private boolean updateDownloadProgress() {
		boolean continueUpdating = true;
		if (downloadId != -1) {
			DownloadManager manager = (DownloadManager) getActivity().getSystemService(Activity.DOWNLOAD_SERVICE);
			DownloadManager.Query qry = new DownloadManager.Query();
			qry.setFilterById(downloadId);
			Cursor cursor = manager.query(qry);
			int curColIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			int totalColIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			int statusColIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

			// No row when the download was cancelled or removed; that ends as a failed one does.
			boolean found = cursor.moveToFirst();
			if (found && curColIdx >= 0 && totalColIdx >= 0) {
				int cur = cursor.getInt(curColIdx);
				int total = cursor.getInt(totalColIdx);
				progress.setMax(total);
				progress.setProgress(cur);

				// For example, 45000000 of 90000000 bytes gives 50 and shows the percentage
				// message; from 99 upward the finalizing text is shown instead.
				int per = (int)(100 * ((double)cur/total));
				if (per >= 99) {
					progressCompleteTV.setText(getString(R.string.audiobook_downloading_complete_finalizing_msg));
				} else {
					progressCompleteTV.setText(String.format(
							getString(R.string.audiobook_downloading_complete_msg), per));
				}
			}

			if (statusColIdx >= 0) {
				// A missing row is treated as STATUS_FAILED, so a cancelled or removed download
				// returns the user to the download page.
				int status = found ? cursor.getInt(statusColIdx) : DownloadManager.STATUS_FAILED;
				switch (status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					Log.d("Status complete; on to listen.");
					handler.removeMessages(UPDATE_PROGRESS);
					// Completed as the completion receiver does, which missed the broadcast when the
					// download ended while another page was shown.
					receiver.onReceive(getActivity(), new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
					downloadId = -1;
					continueUpdating = false;
					break;
				case DownloadManager.STATUS_FAILED:
					Log.d("Status failed; back to download.");
					onDownloadError();
					// This comes after onDownloadError because that call goes through
					// setCurrentView, which queues a new poll; removing messages here cancels it.
					handler.removeMessages(UPDATE_PROGRESS);
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
							.remove("audiobookDownloadId").apply();
					continueUpdating = false;
					break;
				}
			}

			// Closed in every branch, since a new cursor is opened on each poll.
			cursor.close();
		} else {
			continueUpdating = false;
		}
		return continueUpdating;
	}

	private void onAudiobookDownloading() {
		Log.d("onAudiobookDownloading :");
		handler.sendEmptyMessage(UPDATE_PROGRESS);
	}

	/**
	 * Does nothing when space is short, because verifyFreeSpace has already shown its dialog. The
	 * URL is built from a format resource with the API base, API version, user token and language
	 * code.
	 */
	private void download() {
		if (verifyFreeSpace()) {
			if (!isDownloadManagerAvailable(getActivity())) {
				new CustomAlertDialogBuilder(getActivity())
					.setTitle(R.string.audiobook_cannot_download_title)
					.setMessage(R.string.audiobook_cannot_download_text).show();
				Log.e("Download manager not available, giving up.");
			} else {
				String urlFmt = getString(R.string.audiobook_url);
				String url = String.format(urlFmt, getString(R.string.api_url),
						getString(R.string.api_version_1),
						MainActivity.getUserToken(getActivity()),
						MainActivity.getLanguageCode());

				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setDescription(getString(R.string.audiobook_downloading_description));
				request.setTitle(getString(R.string.audiobook_downloading_title));
				// DownloadManager writes to this app's external files directory under
				// AUDIOBOOK_PATH, and the notification stays visible while the download runs.
				request.setDestinationInExternalFilesDir(getActivity(), null, AUDIOBOOK_PATH);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				request.setVisibleInDownloadsUi(false);
				DownloadManager manager = (DownloadManager) getActivity().getSystemService(Activity.DOWNLOAD_SERVICE);
				downloadId = manager.enqueue(request);
				// The id is persisted so onResume can resume progress polling after the fragment
				// is recreated.
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
						.putLong("audiobookDownloadId", downloadId).apply();

				downloadBtn.setEnabled(false);
				setCurrentView(PROGRESS_IDX);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.d("onPrepared called");
		// The controller is reset (its play icon shown) only while hasStarted is false; otherwise
		// the player is attached as it is.
		if (hasStarted) {
			media.setMediaPlayer(mediaPlayer, /*resetPlayer*/ false);
		} else {
			media.setMediaPlayer(mediaPlayer, /*resetPlayer*/ true);
		}
	}

	/**
	 * Returns true only on Gingerbread or later and when the downloads UI launcher activity
	 * resolves; any exception during the lookup yields false.
	 */
	private static boolean isDownloadManagerAvailable(Context context) {
		boolean result = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.android.providers.downloads.ui",
						"com.android.providers.downloads.ui.DownloadList");
				List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY);
				result = (list.size() > 0);
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
}
