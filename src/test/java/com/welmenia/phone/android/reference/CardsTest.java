/*
 * Checks the habit cards reached from the drawer. The tab titles follow the signed-in permissions,
 * and list rows show a card's abbreviation, title and description. Picking a row opens
 * CardSwipeActivity, which pages through that row's group with an "n of m" title and can flip a
 * card to its back. A contract day's action opens the same activity holding only its own card.
 * Clicks only record intents, so each swipe activity is built by Robolectric from the intent the
 * click started.
 */
package com.welmenia.phone.android.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.TestSupport;
import com.welmenia.phone.android.contract.ContractDayActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void drawerShowsPermittedTabsAndACardPagesAndFlips() {
        TestSupport.signIn("cards");
        MainActivity main = TestSupport.launchMain().get();
        ViewPager tabs = openCards(main);
        assertEquals(List.of("Summary", "Skills", "Practice"), titles(tabs));

        ListView summary = (ListView) tabs.getChildAt(0);
        View entry = summary.getAdapter().getView(0, null, summary);
        assertEquals("S1", text(entry, R.id.card_abbreviation));
        assertEquals("The daily plan", text(entry, R.id.card_title));
        assertEquals("Plan the day in five minutes.", text(entry, R.id.card_description));

        CardSwipeActivity swipe = open(main, summary, 0);
        assertEquals("1 of 2", swipe.getTitle().toString());
        ViewPager pager = (ViewPager) swipe.findViewById(R.id.card_pager);
        pager.setCurrentItem(1);
        assertEquals("2 of 2", swipe.getTitle().toString());

        shadowOf(swipe).clickMenuItem(R.id.action_flip);
        // The flip is animated, so the main looper is run a second ahead before the visibilities
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page for position 1 is found by the tag 1.
        View page = pager.findViewWithTag(1);
        assertEquals(View.GONE, page.findViewById(R.id.card_front).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.card_back).getVisibility());
        assertTrue(html(page, R.id.card_back).contains("Place the important tasks first"));
    }

    @Test
    public void contractDayViewCardShowsJustThatCard() {
        TestSupport.signIn("contract");
        MainActivity main = TestSupport.launchMain().get();
        ContractDayActivity day = Robolectric.buildActivity(ContractDayActivity.class,
                new Intent(main, ContractDayActivity.class).putExtra(ContractDayActivity.KEY_CONTRACT_DAY_ID, 1L)
                        .putExtra(ContractDayActivity.KEY_CONTRACT_DAY_ENABLED, true)).setup().get();
        day.findViewById(R.id.day_contract_action).performClick();

        CardSwipeActivity swipe = Robolectric.buildActivity(CardSwipeActivity.class,
                shadowOf(day).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) swipe.findViewById(R.id.card_pager);
        // One page gives the title "1 of 1".
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("1 of 1", swipe.getTitle().toString());
        assertTrue(html(pager.findViewWithTag(0), R.id.card_front).contains("Plan the day in five minutes."));
    }

    @Test
    public void skillTabListsTypesAsHeadersAndPagesOnlyItsCards() {
        TestSupport.signIn("cards_foundation");
        MainActivity main = TestSupport.launchMain().get();
        assertFalse(TestSupport.drawerItems(main).contains(main.getString(R.string.seven_habits_cards)));

        TestSupport.signIn("cards_skills");
        main = TestSupport.launchMain().get();
        ViewPager tabs = openCards(main);
        assertEquals(List.of("Skills"), titles(tabs));
        ListView skills = (ListView) tabs.getChildAt(0);
        ListAdapter adapter = skills.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(text(adapter.getView(i, null, skills), R.id.card_title) + (adapter.isEnabled(i) ? "" : "*"));
        assertEquals(List.of("Planning*", "Set a goal", "Break it down", "Listening*", "Pause"), rows);

        // Row 4 (Pause) is the third of the three cards the tab holds, so the pager opens on it:
        // the title is "3 of 3" and the page tag is 2.
        CardSwipeActivity swipe = open(main, skills, 4);
        assertEquals("3 of 3", swipe.getTitle().toString());
        ViewPager pager = (ViewPager) swipe.findViewById(R.id.card_pager);
        assertTrue(html(pager.findViewWithTag(2), R.id.card_front).contains("Wait before you answer."));
    }

    /**
     * Opens the drawer item and waits until the main screen's current fragment is a CardsFragment
     * before reading its pager.
     */
    private static ViewPager openCards(MainActivity main) {
        TestSupport.openDrawerItem(main, main.getString(R.string.seven_habits_cards));
        TestSupport.idleUntil(() -> main.getCurrentFragment() instanceof CardsFragment);
        return (ViewPager) main.findViewById(R.id.cards_pager);
    }

    private static CardSwipeActivity open(MainActivity main, ListView list, int position) {
        // The adapter's item id is passed as a real click would pass it; the activity the click
        // started is then built and set up.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return Robolectric.buildActivity(CardSwipeActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Collects each page title in adapter order.
     */
    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the HTML last handed to loadDataWithBaseURL as Robolectric records it, so this is the
     * markup passed in, not rendered text.
     */
    private static String html(View page, int id) {
        return shadowOf((WebView) page.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }
}
