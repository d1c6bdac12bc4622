package com.welmenia.phone.android.window;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welmenia.phone.android.R;

/**
 * A drawer page whose content can be shared through menu/share.
 */
public abstract class ShareableBaseFragment extends BaseFragment {
	/**
	 * Pages turn it off while what they show is not the shareable content.
	 */
	protected boolean _shouldInflateShareMenu = true;

	/**
	 * Used both as the chooser's title and as the analytics event's label.
	 */
	public abstract String getShareableTitle();

	public abstract String getShareableSubject();

	public abstract String getShareableContent();

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item also hides while the drawer is open, like the page's other items.
		if (_shouldInflateShareMenu && _shouldInflateChildMenu) {
			inflater.inflate(R.menu.share, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.action_share == item.getItemId()) {
			// The event's value tells which page shared.
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("share", "share_content", getShareableTitle(), (long) _fragmentId).build());
			startActivity(ShareableSubActivity.getShareIntent(getActivity(), getShareableTitle(), getShareableSubject(), getShareableContent()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
