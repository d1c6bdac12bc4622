/*
 * Exercises the daily booster page opened from the drawer: today's content and date, favouriting,
 * a sliding panel that holds a list of previous boosters and a list of favourites, a search that
 * filters both lists, and opening and sharing one booster in its own activity. Today's booster id
 * comes from preferences and the boosters are numbered one a day, so each test works out dates and
 * expected ids from it. list finds each pager page by the tag the pager gives its fragments, and
 * drag sends a touch gesture that slides the panel.
 */
package com.welmenia.phone.android.boosters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BoostersTest {
    @Test
    public void todaysBoosterFavouriteListsSearchOpenAndShare() throws Exception {
        TestSupport.signIn();
        // pk 2 is the booster of 11 February 2014, one a day since
        long todayPk = TestSupport.preferences().getLong(ApplicationController.KEY_TODAY_BOOSTER_PK, 0);
        // One booster a day, so today is todayPk - 2 days after the base day; with todayPk 5 that
        // is three days later.
        LocalDate day = new LocalDate(2014, 2, 11).plusDays((int) todayPk - 2);
        // an account made five days ago, as the login answer's created_at tells
        TestSupport.preferences().edit().putString(MainActivity.PREFERENCE_USER_CREATED_AT, day.minusDays(5) + "T12:00:00.000Z").commit();
        MainActivity main = TestSupport.launchMain().get();
        TestSupport.openDrawerItem(main, main.getString(R.string.boosters));

        Dao<Booster, Long> dao = ApplicationController.getHelper().getBoosterDao();
        Booster today = dao.queryForId(todayPk);
        assertEquals(today.getContent(), text(main, R.id.booster_content));
        // The date is shown in the device's long date format.
        assertEquals(DateFormat.getLongDateFormat(main).format(day.toDate()), text(main, R.id.booster_date));

        // The tap both ticks the box and saves the booster as a favourite.
        main.findViewById(R.id.booster_favorite_indicator).performClick();
        assertTrue(((CheckBox) main.findViewById(R.id.booster_favorite_indicator)).isChecked());
        assertTrue(dao.queryForId(todayPk).isFavorite());

        // drag the panel up by its handle
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.booster_pager).getParent().getParent();
        View handle = main.findViewById(R.id.booster_drag_zone);
        // Starts at the handle's centre, its parent's top plus half its height, and drags to the
        // top of the panel.
        drag(panel, ((View) handle.getParent()).getTop() + handle.getHeight() / 2, 0);
        assertTrue(panel.isExpanded());

        // Page 0 lists previous boosters and page 1 lists favourites.
        ListView previous = list(main, 0), favourites = list(main, 1);
        List<Long> expected = new ArrayList<>();
        // Six ids, newest first.
        for (long pk = todayPk; pk >= todayPk - 5; pk--)
            expected.add(pk);
        assertEquals(expected, ids(previous));
        assertEquals(List.of(todayPk), ids(favourites));

        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        String yesterday = dao.queryForId(todayPk - 1).getContent();
        ((SearchView) search.getActionView()).setQuery(yesterday.substring(3, 20).toUpperCase(), false);
        // The filter runs asynchronously, so the test waits until favourites empty and the
        // previous list shrinks.
        TestSupport.idleUntil(() -> favourites.getCount() == 0 && previous.getCount() < expected.size());
        assertTrue(previous.getCount() >= 1);
        // Every row left must be yesterday's booster.
        for (int i = 0; i < previous.getCount(); i++)
            assertEquals(yesterday, ((Booster) previous.getItemAtPosition(i)).getContent());

        previous.performItemClick(null, 0, previous.getItemIdAtPosition(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        BoosterActivity booster = Robolectric.buildActivity(BoosterActivity.class, open).setup().get();
        assertEquals(yesterday, text(booster, R.id.booster_content));

        shadowOf(booster).clickMenuItem(R.id.action_share);
        // The started intent wraps the share intent, which is read from its EXTRA_INTENT extra.
        Intent share = shadowOf(booster).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(yesterday));
        // a screen above the main one has no settings item, and its up arrow leaves it
        assertNull(shadowOf(booster).getOptionsMenu().findItem(R.id.action_settings));
        shadowOf(booster).clickMenuItem(android.R.id.home);
        assertTrue(booster.isFinishing());

        // clearing the search brings both lists back whole
        ((SearchView) search.getActionView()).setQuery("", false);
        TestSupport.idleUntil(() -> favourites.getCount() == 1 && previous.getCount() == expected.size());

        // leave the panel as the next launch expects it
        drag(panel, 5, panel.getHeight());
        assertFalse(panel.isExpanded());
    }

    @Test
    public void daysLaterTheBoostersPageShowsThatDaysBooster() throws Exception {
        TestSupport.signIn();
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        long todayPk = TestSupport.preferences().getLong(ApplicationController.KEY_TODAY_BOOSTER_PK, 0);
        // back to the app three days on: no sync is due yet
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 3 * 86400000L);
        try {
            controller.pause().resume();
            TestSupport.openDrawerItem(controller.get(), controller.get().getString(R.string.boosters));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        // One booster a day, so three days on is todayPk + 3.
        Booster later = ApplicationController.getHelper().getBoosterDao().queryForId(todayPk + 3);
        assertNotNull(later);
        assertEquals(later.getContent(), text(controller.get(), R.id.booster_content));
    }

    @Test
    public void aPageShownBeforeTodaysBoosterCameSharesAndTakesItsProgressAlong() {
        TestSupport.signIn();
        MainActivity main = TestSupport.launchMain().get();
        // While today's booster loads, a progress dialog shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Share is chosen before the booster has come.
        shadowOf(main).clickMenuItem(R.id.action_share);
        TestSupport.openDrawerItem(main, main.getString(R.string.boosters));
        // Opening the page dismisses that progress dialog.
        assertFalse(progress.isShowing());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView list(MainActivity main, int page) {
        // The tag is the one FragmentPagerAdapter gives each page fragment, built from the pager's
        // id and the page index.
        ListFragment fragment = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.booster_pager + ":" + page);
        // A missing page fails here rather than as a null pointer below.
        assertNotNull(fragment);
        return fragment.getListView();
    }

    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            ids.add(list.getItemIdAtPosition(i));
        return ids;
    }

    /**
     * A down, ten evenly spaced moves 10 ms apart, then an up at 110 ms: from 100 to 0, move 5 is
     * at 50. The final idle lets the panel settle.
     */
    private static void drag(View panel, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = panel.getWidth() / 2f;
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++)
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, toY, 0));
        TestSupport.idleUntil(() -> true);
    }
}
