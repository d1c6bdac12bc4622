/*
 * Builds a compound view that drives one MediaPlayer handed in from outside: skip back, skip
 * forward and play/pause buttons, a seek bar, elapsed and total time, and an optional title and
 * subtitle. setMediaPlayer sets the seek bar's scale to the track length in milliseconds, and the
 * buttons act on audio only after it has been called. While the track plays, a Handler posts
 * itself a message once a second to move the seek bar and time text; pausing, dragging, completion
 * and detaching stop that loop. With no player attached, touches are reported to a Listener.
 */
package com.welmenia.phone.android.audiobook;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.R;

public class EmbeddableMediaController
		extends LinearLayout
		implements
			View.OnClickListener,
			SeekBar.OnSeekBarChangeListener,
			MediaPlayer.OnCompletionListener {

	// UI
	private ImageButton skipBackBtn;
	private ImageButton skipForwardBtn;
	private ImageButton playPauseBtn;
	private SeekBar seekBar;

	// media
	private MediaPlayer mPlayer;

	// const
	private final static int SEEK = 15000;
	/**
	 * Milliseconds, like SEEK above: each skip moves 15 seconds and a playing track's display
	 * refreshes once a second.
	 */
	private final static int UPDATE_TIME = 1000;

	// message types
	private static final int MSG_UPDATE = 1;

	// misc
	private boolean isDragging = false;

	// listener
	public interface Listener {
		public void onInteractionWithNoMediaPlayer();
	}

	private Listener listener;


	private TextView timeCur;
	private TextView timeTotal;
	/**
	 * Track length in ms from the attached player; it is 0 until setMediaPlayer, so updateProgress
	 * clamps every position to 0 before then.
	 */
	private int totalDuration = 0;
	private TextView title;
	private TextView subtitle;

	public EmbeddableMediaController(Context context) {
		super(context);
		init(context);
		android.util.Log.i("TESTING", "NEW CONTROLLER");
	}

	public EmbeddableMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		android.util.Log.i("TESTING", "NEW CONTROLLER");
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.embeddable_media_controller, this);

		skipBackBtn = (ImageButton)findViewById(R.id.skip_back);
		skipForwardBtn = (ImageButton)findViewById(R.id.skip_forward);
		playPauseBtn = (ImageButton)findViewById(R.id.play_pause);
		seekBar = (SeekBar)findViewById(R.id.emc_progress);
		timeCur = (TextView)findViewById(R.id.time_cur);
		timeTotal = (TextView)findViewById(R.id.time_total);
		title = (TextView)findViewById(R.id.emc_title);
		subtitle = (TextView)findViewById(R.id.emc_subtitle);

		skipForwardBtn.setOnClickListener(this);
		skipBackBtn.setOnClickListener(this);
		playPauseBtn.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);

		// A placeholder maximum until setMediaPlayer replaces it with the duration in
		// milliseconds.
		seekBar.setMax(1000);
		seekBar.setProgress(0);
		timeTotal.setText(formatTime(0));
		updateProgress(0);

		// With no player attached yet, this first tick finds mPlayer null, updates nothing and
		// does not reschedule.
		if(AudiobookFragment.hasStarted) {
			handler.sendEmptyMessage(MSG_UPDATE);
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Drops the reference and shows the play icon without pausing the player; the next tick finds
	 * mPlayer null and does not reschedule.
	 */
	public void reset() {
		mPlayer = null;
		playPauseBtn.setImageResource(android.R.drawable.ic_media_play);
	}

	/**
	 * An id of 0 hides that line and leaves its old text in place.
	 */
	public void setTitles(int titleId, int subtitleId) {
		if(titleId != 0) {
			title.setText(titleId);
		}
		if(subtitleId != 0) {
			subtitle.setText(subtitleId);
		}
		title.setVisibility(titleId == 0 ? GONE : VISIBLE);
		subtitle.setVisibility(subtitleId == 0 ? GONE : VISIBLE);
	}

	public void setMediaPlayer(MediaPlayer mPlayer, boolean resetPlayer) {
		if(resetPlayer) {
			reset();
		}

		this.mPlayer = mPlayer;
		// The duration becomes the seek bar maximum, so progress values and seekTo positions share
		// one millisecond scale.
		totalDuration = mPlayer.getDuration();
		seekBar.setMax(totalDuration);
		timeTotal.setText(formatTime(totalDuration));
		updateProgress();
		mPlayer.setOnCompletionListener(this);
	}

	private void seek(int direction) {
		// direction is -1 or 1; e.g. at 40,000 ms, skip back asks for 25,000 ms.
		int cur = mPlayer.getCurrentPosition();
		mPlayer.seekTo(cur + (direction * SEEK));
		updateProgress();
	}

	private void togglePlay() {
		if(mPlayer.isPlaying()) {
			mPlayer.pause();
			// Pausing cancels queued ticks; starting sends one at once, and that tick keeps
			// rescheduling while the player plays.
			handler.removeMessages(MSG_UPDATE);
			playPauseBtn.setImageResource(android.R.drawable.ic_media_play);
		}
		else {
			mPlayer.start();
			handler.sendEmptyMessage(MSG_UPDATE);
			playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
		}
		updateProgress();
	}

	@Override
	public void onClick(View v) {
		// When no player is attached and a listener is set, the listener is told and no button
		// acts.
		if(!checkForInteractionWithNoMediaPlayer()) {
			switch(v.getId()) {
				case R.id.skip_back :
					seek(-1);
					break;
				case R.id.skip_forward :
					seek(1);
					break;
				case R.id.play_pause :
					togglePlay();
					break;
			}
		}
	}

	private void updateProgress() {
		if(mPlayer != null) {
			try {
				updateProgress(mPlayer.getCurrentPosition());
			}
			catch(Exception e) {
				Log.w("Could not update media progress: " + e.getMessage());
			}
		}
	}

	private void updateProgress(int cur) {
		// Keeps the bar within its maximum; e.g. a position of 61,000 with a 60,000 ms track shows
		// 60,000.
		cur = Math.min(cur, totalDuration);
		seekBar.setProgress(cur);
		timeCur.setText(formatTime(cur));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser filters out the setProgress calls made by updateProgress, which would otherwise
		// seek again; ticks stay cancelled until onStopTrackingTouch restarts them.
		if(fromUser && mPlayer != null) {
			mPlayer.seekTo(progress);
			updateProgress();
			handler.removeMessages(MSG_UPDATE);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		checkForInteractionWithNoMediaPlayer();
		isDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		isDragging = false;
		if(mPlayer != null) {
			handler.sendEmptyMessage(MSG_UPDATE);
		}
		else {
			// Without a player the thumb snaps back to the start.
			updateProgress(0);
		}
	}

	/**
	 * Each tick reschedules itself only while playing and not being dragged, so the loop ends on
	 * pause, drag or completion; detaching the view also ends it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_UPDATE :
					updateProgress();

					try {
						if(!isDragging
								&& mPlayer != null
								&& mPlayer.isPlaying()) {
							sendMessageDelayed(obtainMessage(MSG_UPDATE), UPDATE_TIME);
						}
					}
					catch(Exception e) {
						Log.w("Could not trigger media progress update: " + e.getMessage());
					}
					break;
			}
		}
	};

	/**
	 * Each fragment view brings a new controller, so a detached one stops its ticks rather than
	 * stay alive while the player plays on.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeMessages(MSG_UPDATE);
	}

	/**
	 * Clears the shared started flag so a new controller does not restart polling after the track
	 * finishes. The stopped player is prepared again, so play starts the track anew.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		AudiobookFragment.hasStarted = false;
		mediaPlayer.stop();
		try {
			mediaPlayer.prepare();
		}
		catch(Exception e) {
			Log.w("Could not prepare the finished track again: " + e.getMessage());
		}
		// The player is stopped here, so this tick refreshes the display once and does not
		// reschedule.
		handler.sendEmptyMessage(MSG_UPDATE);
		playPauseBtn.setImageResource(android.R.drawable.ic_media_play);
		updateProgress();
	}

	private String formatTime(int time) {
		// Milliseconds to clock text: 125,000 gives 02:05, and 3,725,000 gives 1 hour, 2 minutes,
		// 5 seconds, shown as 1:02:05.
		int seconds = time / 1000 % 60;
		int minutes = time / (60 * 1000) % 60;
		int hours = time / (60 * 60 * 1000) % 24;
		return (hours < 1
				? String.format("%02d:%02d", minutes, seconds)
				: String.format("%d:%02d:%02d", hours, minutes, seconds));
	}

	private boolean checkForInteractionWithNoMediaPlayer() {
		boolean isInteractionWithNoMediaPlayer = false;
		// True only when the player is missing and a listener exists to hear about it.
		if(mPlayer == null && listener != null) {
			listener.onInteractionWithNoMediaPlayer();
			isInteractionWithNoMediaPlayer = true;
		}
		return isInteractionWithNoMediaPlayer;
	}
}
