package com.welmenia.phone.android.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.welmenia.phone.android.MainActivity;

/**
 * WebView for the downloaded HTML content, whose images and styles lie in the unpacked assets
 * folder.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the HTML with MainActivity.getAssetsDir as its base, so relative paths in it resolve
	 * there.
	 */
	public void loadContent(String content) {
		// The trailing slash makes the folder itself the base: "img/a.png" resolves to
		// <folder>/img/a.png rather than to a sibling of the folder.
		loadDataWithBaseURL(Uri.fromFile(MainActivity.getAssetsDir(getContext())) + "/", content, "text/html", "UTF-8", null);
	}
}
