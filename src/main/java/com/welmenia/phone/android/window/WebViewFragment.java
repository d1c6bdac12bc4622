package com.welmenia.phone.android.window;

/**
 * A screen showing a web page; MainActivity's back walks its history before it leaves.
 */
public interface WebViewFragment {
	/**
	 * Checked before goBack, so back leaves the screen only when the page has no history left.
	 */
	boolean canGoBack();

	void goBack();
}
