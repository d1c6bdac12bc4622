package com.welmenia.phone.android.notifications;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.audiobook.AudiobookFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Registered by AudiobookFragment while it is shown. When the download manager reports the stored
 * download as finished, the file is moved from the external files folder, where the download
 * manager writes it, into getFilesDir(), where the fragment looks for it.
 */
public class AudiobookOnCompleteReceiver extends BroadcastReceiver {

	private final AudiobookFragment _fragment;

	public AudiobookOnCompleteReceiver(AudiobookFragment fragment) {
		_fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 stands for no id. It matches the default of the stored preference, so a missing extra
		// is never taken as ours.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// Other apps' downloads end with the same broadcast.
		if (id == -1 || id != PreferenceManager.getDefaultSharedPreferences(context).getLong(MainActivity.PREFERENCE_AUDIOBOOK_DOWNLOAD_ID, -1))
			return;

		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor cursor = manager.query(query);
		// A download the manager no longer knows gives no row and counts as a failure.
		boolean successful = cursor.moveToFirst()
				&& cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
		cursor.close();

		// The file keeps the same AUDIOBOOK_PATH in both folders. Only the folder changes.
		File source = new File(context.getExternalFilesDir(null), AudiobookFragment.AUDIOBOOK_PATH);
		if (successful && move(source, new File(context.getFilesDir(), AudiobookFragment.AUDIOBOOK_PATH))) {
			// Showing the listen page also clears the stored download id.
			_fragment.setCurrentView(AudiobookFragment.LISTEN_IDX);
			Intent open = new Intent(context, MainActivity.class).putExtra(AudiobookFragment.DOWNLOAD_NOTIFICATION_CLICKED, true);
			BootReceiver.postNotification(context, MainActivity.NOTIFICATION_ID_AUDIOBOOK_DOWNLOAD_COMPLETE,
					context.getString(R.string.audiobook_downloaded_notification_title),
					context.getString(R.string.audiobook_downloaded_notification_text),
					PendingIntent.getActivity(context, MainActivity.NOTIFICATION_ID_AUDIOBOOK_DOWNLOAD_COMPLETE, open,
							PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			// Clearing the id makes any later broadcast for this download fail the check above.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putLong(MainActivity.PREFERENCE_AUDIOBOOK_DOWNLOAD_ID, -1).apply();
			_fragment.onDownloadError();
		}
	}

	/**
	 * Copies, then deletes the source: the two folders are on different file systems on a
	 * device, where renameTo fails.
	 */
	private static boolean move(File source, File target) {
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int length;
			// read returns -1 at the end of the file, which ends the loop.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			Log.e("Could not move the audiobook.", e);
			// Removes a partial copy so it is not left where the fragment looks for the audiobook.
			target.delete();
			return false;
		}
		// The source goes only after the whole copy has been written and both streams closed.
		source.delete();
		return true;
	}
}
