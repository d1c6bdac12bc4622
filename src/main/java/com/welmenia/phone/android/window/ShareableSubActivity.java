/*
 * Adds a share item to a sub screen's menu; choosing it builds a chooser from the title, subject
 * and content the subclass supplies, and ShareableBaseFragment builds its intent with the same
 * getShareIntent.
 */
package com.welmenia.phone.android.window;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenia.phone.android.R;

/**
 * A sub screen whose content can be shared through menu/share.
 */
public abstract class ShareableSubActivity extends SubActivity {

	public abstract String getShareableTitle();

	public abstract String getShareableSubject();

	/**
	 * Only the text after share_content_prefix; getShareIntent adds the prefix.
	 */
	public abstract String getShareableContent();

	/**
	 * A chooser titled title for a plain-text ACTION_SEND of the content after share_content_prefix.
	 */
	static Intent getShareIntent(Context context, String title, String subject, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The prefix and content are joined with no separator, so any space between them has to be
		// part of the prefix string.
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_content_prefix) + content);
		return Intent.createChooser(intent, title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.action_share == item.getItemId()) {
			// The subclass is asked afresh on each tap, so the shared text matches what the screen
			// holds at that moment.
			startActivity(getShareIntent(this, getShareableTitle(), getShareableSubject(), getShareableContent()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
