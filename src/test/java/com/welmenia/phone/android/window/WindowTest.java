/*
 * After sign-in, opens the boosters page from the drawer and checks its share item and fonts. The
 * share item sends today's booster, looked up by the pk stored in preferences, and the date and
 * content use two different typefaces. Expanding the sliding panel swaps the share item for
 * search. The first back press collapses the panel and only the second finishes the activity.
 * settle advances the slide by idling the looper and drawing the window frame by frame.
 */
package com.welmenia.phone.android.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;
import com.welmenia.phone.android.boosters.Booster;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {

	@Test
	public void boosterPageSharesItsBoosterInItsFontsAndBackClosesThePanelBeforeLeaving() throws Exception {
		TestSupport.signIn();
		MainActivity main = TestSupport.launchMain().get();
		// Opened again from the drawer, the page shows the booster the first sync brought.
		TestSupport.openDrawerItem(main, string(R.string.boosters));
		// Read from the database, so the shared text is compared with what was stored, not with
		// what the screen shows.
		Booster booster = today();
		assertSent(main, R.id.action_share, booster.getContent());

		TextView date = (TextView) main.findViewById(R.id.booster_date);
		TextView content = (TextView) main.findViewById(R.id.booster_content);
		// assertSame requires the exact instances getTypeface returns for each font name; the next
		// check keeps the two names from giving one face.
		assertSame(ApplicationController.getTypeface(string(R.string.helvetica_neue_bold)), date.getTypeface());
		assertSame(ApplicationController.getTypeface(string(R.string.bembo)), content.getTypeface());
		assertFalse(date.getTypeface().equals(content.getTypeface()));

		// The first child of the fragment's root view is the sliding panel.
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) ((ViewGroup) main.getCurrentFragment().getView()).getChildAt(0);
		panel.expandPane();
		// Expanded, the panel's menu has search instead of share.
		settle(main, () -> menuHas(main, R.id.action_search));
		assertFalse(menuHas(main, R.id.action_share));
		// This back press collapses the panel instead of leaving, so share returns and the
		// activity is not finishing; the next press finishes it.
		main.onBackPressed();
		settle(main, () -> menuHas(main, R.id.action_share));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/**
	 * The item must start a chooser titled share_booster_title wrapping an ACTION_SEND. That
	 * intent carries the booster subject and, as its text, the share prefix followed directly by
	 * the content.
	 */
	private static void assertSent(Activity activity, int item, String content) {
		assertTrue(menuHas(activity, item));
		shadowOf(activity).clickMenuItem(item);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(string(R.string.share_booster_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(string(R.string.boosters_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(string(R.string.share_content_prefix) + content, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static boolean menuHas(Activity activity, int item) {
		return shadowOf(activity).getOptionsMenu().findItem(item) != null;
	}

	/** Lets the panel's slide run frame by frame, as the screen draws, until done. */
	private static void settle(Activity activity, BooleanSupplier done) {
		View root = activity.getWindow().getDecorView();
		// A bitmap the size of the window gives draw a real canvas; the window must already be
		// laid out, because createBitmap refuses a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// At most 200 frames of 16 ms, about 3.2 s of animation, checking done before each; the
		// final assertion fails if the slide has still not finished.
		for (int frame = 0; frame < 200 && !done.getAsBoolean(); frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Booster today() throws Exception {
		// 0 is the default when no pk is stored; queryForId then finds no row and assertNotNull
		// fails.
		long pk = TestSupport.preferences().getLong(ApplicationController.KEY_TODAY_BOOSTER_PK, 0);
		Booster booster = ApplicationController.getHelper().getBoosterDao().queryForId(pk);
		assertNotNull(booster);
		return booster;
	}

	private static String string(int id) {
		return TestSupport.context().getString(id);
	}
}
