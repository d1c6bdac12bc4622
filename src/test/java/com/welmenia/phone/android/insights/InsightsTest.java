/*
 * Robolectric tests walk the insights screens through the UI. The path runs from the drawer entry,
 * past the intro, to a category, then filters that category's list with the search view and opens
 * one insight. The first test starts on the main activity and builds each later activity from the
 * intent the one before it started. The second builds the list activity straight for category 2
 * and checks how queries narrow and widen the rows. The helpers share no state, and each search
 * waits until the list reaches the expected row count.
 */
package com.welmenia.phone.android.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class InsightsTest {

    @Test
    public void introThenCategoryThenSearchedInsight() {
        TestSupport.signIn();
        MainActivity main = TestSupport.launchMain().get();
        openInsights(main);
        assertTrue(main.getCurrentFragment() instanceof InsightIntroFragment);
        // Clicking the intro view moves on to the categories list, and the test idles until that
        // fragment is current before it goes on.
        main.findViewById(R.id.insights_view).performClick();
        TestSupport.idleUntil(() -> main.getCurrentFragment() instanceof InsightCategoriesListFragment);
        // Opening insights a second time lands on the categories list, not the intro, so the intro
        // is only shown until it has been passed once.
        openInsights(main);
        assertTrue(main.getCurrentFragment() instanceof InsightCategoriesListFragment);

        // The category list is taken as the first child of the fragment's root view.
        ListView categories = (ListView) ((ViewGroup) main.getCurrentFragment().getView()).getChildAt(0);
        assertEquals(2, categories.getAdapter().getCount());
        // Position 1 is the second of the two categories, and the click starts
        // InsightsListActivity, which is then built from that started intent.
        categories.performItemClick(null, 1, categories.getAdapter().getItemId(1));
        InsightsListActivity list = Robolectric.buildActivity(InsightsListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StickyListHeadersListView sticky = (StickyListHeadersListView) list.findViewById(R.id.sticky_header_list_view);
        // The chosen category has three rows, and the first one sits under the "Planning" header.
        assertEquals(3, sticky.getCount());
        View header = sticky.getAdapter().getHeaderView(0, null, sticky);
        assertEquals("Planning", ((TextView) header.findViewById(R.id.list_header_title)).getText().toString());

        // Searching "rock" leaves a single row, so position 0 of the wrapped list is the insight
        // that gets opened.
        search(list, sticky, "rock", 1);
        sticky.getWrappedList().performItemClick(null, 0, sticky.getAdapter().getItemId(0));
        InsightActivity insight = Robolectric.buildActivity(InsightActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("What is a big rock?", text(insight, R.id.insight_question));
        assertTrue(text(insight, R.id.insight_answer).startsWith("One of the few important tasks"));
    }

    @Test
    public void searchIsLiteralCaseFreeAndWideningBringsRowsBack() {
        TestSupport.signIn();
        TestSupport.launchMain();
        // The list activity is built directly for category pk 2, the same three-row category the
        // first test reaches, without clicking through the main screen.
        InsightsListActivity list = Robolectric.buildActivity(InsightsListActivity.class,
                new Intent().putExtra(InsightsListActivity.EXTRA_INSIGHT_CATEGORY_PK, 2L))
                .setup().get();
        StickyListHeadersListView sticky = (StickyListHeadersListView) list.findViewById(R.id.sticky_header_list_view);
        // "ROCK?" still matches its one row, so case is ignored and the question mark counts as
        // plain text. "rocks" matches nothing, "roc" matches one row again, "(" matches nothing,
        // and the empty query brings back all three rows.
        search(list, sticky, "ROCK?", 1);
        search(list, sticky, "rocks", 0);
        search(list, sticky, "roc", 1);
        search(list, sticky, "(", 0);
        search(list, sticky, "", 3);
    }

    private static void openInsights(MainActivity main) {
        TestSupport.openDrawerItem(main, main.getString(R.string.insights));
        TestSupport.idleUntil(() -> main.getCurrentFragment() instanceof InsightIntroFragment
                || main.getCurrentFragment() instanceof InsightCategoriesListFragment);
    }

    /** Types the query as a user would: the search key opens the menu's search view. */
    private static void search(InsightsListActivity list, StickyListHeadersListView sticky, String query, int count) {
        // Asking for search opens the menu's search view, and the next line waits until a shown
        // SearchView exists somewhere in the window.
        list.onSearchRequested();
        TestSupport.idleUntil(() -> find(list.getWindow().getDecorView()) != null);
        // Passing false sets the text without submitting it, so the rows change from the text
        // alone.
        find(list.getWindow().getDecorView()).setQuery(query, false);
        // The count is awaited, not asserted, so filtering that finishes after the query is set
        // still passes.
        TestSupport.idleUntil(() -> sticky.getCount() == count);
    }

    /**
     * Walks the view tree depth first and returns the first SearchView that is on screen. Hidden
     * ones are passed over, and the result is null when none is shown.
     */
    private static SearchView find(View view) {
        if (view instanceof SearchView && view.isShown())
            return (SearchView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String text(InsightActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
