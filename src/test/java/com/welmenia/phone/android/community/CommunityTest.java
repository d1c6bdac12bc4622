/*
 * Checks the community page that opens from the drawer. The page is loaded as data holding the
 * user's email, and the refresh, back and forward controls act on the WebView, which the test
 * reads through its Robolectric shadow. closeMain tears down the activity after each test.
 */
package com.welmenia.phone.android.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * Set by each test so closeMain can close that activity.
	 */
	private ActivityController<MainActivity> _controller;

	// The app's fragments are shared instances (see NotificationsTest).
	@After
	public void closeMain() {
		_controller.pause().stop().destroy();
	}

	@Test
	public void drawerOpensTheUsersPageAndBackForwardRefreshDriveIt() {
		String email = TestSupport.signIn();
		_controller = TestSupport.launchMain();
		MainActivity main = _controller.get();
		TestSupport.openDrawerItem(main, main.getString(R.string.community));
		TestSupport.idleUntil(() -> main.getCurrentFragment() instanceof CommunityFragment
				&& web(main).getLastLoadDataWithBaseURL() != null);
		// The signed-in email is in the loaded page, and no URL was loaded directly.
		assertTrue(web(main).getLastLoadDataWithBaseURL().data.contains(email));
		assertNull(web(main).getLastLoadedUrl());

		shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertEquals(1, web(main).getReloadInvocations());

		// The user follows a link, then presses back: the page goes back and forward is offered.
		web(main).pushEntryToHistory("http://127.0.0.1:18080/community/a");
		web(main).pushEntryToHistory("http://127.0.0.1:18080/community/b");
		assertFalse(forward(main));
		// Back goes back in the web view and leaves the activity open.
		main.onBackPressed();
		assertEquals(1, web(main).getGoBackInvocations());
		assertFalse(main.isFinishing());
		assertTrue(forward(main));

		shadowOf(main).clickMenuItem(R.id.action_forward);
		assertEquals(1, web(main).getGoForwardInvocations());
		assertFalse(forward(main));
	}

	@Test
	public void leavingBeforeThePageCameKeepsTheAppRunning() {
		TestSupport.signIn();
		_controller = TestSupport.launchMain();
		MainActivity main = _controller.get();
		List<Runnable> background = new ArrayList<>();
		// Background tasks are collected rather than run, so the page load stays pending.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		TestSupport.openDrawerItem(main, main.getString(R.string.community));
		TestSupport.openDrawerItem(main, main.getString(R.string.boosters));
		// The load finishes only after the user has moved to Boosters; the test passes if nothing
		// throws.
		background.get(0).run();
		TestSupport.idleUntil(() -> true);
	}

	private static ShadowWebView web(MainActivity main) {
		// the support library wraps a fragment's view in a frame
		return shadowOf((WebView) ((ViewGroup) main.getCurrentFragment().getView()).getChildAt(0));
	}

	/**
	 * Idles so the menu is prepared again before the forward item's state is read.
	 */
	private static boolean forward(MainActivity main) {
		TestSupport.idleUntil(() -> true);
		Menu menu = shadowOf(main).getOptionsMenu();
		return menu.findItem(R.id.action_forward).isEnabled();
	}
}
