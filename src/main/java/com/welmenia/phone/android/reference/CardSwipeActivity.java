/*
 * Shows one category's reference cards as swipeable pages, with a flip animation between each
 * card's two faces. onCreate fills _cards either with the single card or with
 * CardsFragment.queryCards for the category named by extra_card_type, then finds the requested
 * card's position, and CardPagerAdapter builds one page per entry of that same list. The title
 * follows each page change. The flip action finds the current page by its position tag and runs
 * flip, whose AnimatorSet is kept in _flip so that a second flip cannot start while one runs.
 */
package com.welmenia.phone.android.reference;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.widget.CustomWebView;
import com.welmenia.phone.android.window.SubActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the cards of one category, starting at the card named by key_card_id, with "n of
 * m" as the title; the flip action turns the current card between front and back. With
 * extra_single_card only that card of the cards table is shown, as a contract day asks.
 */
public class CardSwipeActivity extends SubActivity {

    /**
     * CardsFragment sets key_card_id and extra_card_type, the latter as the enum's name so that
     * valueOf can read it back.
     */
    static final String KEY_CARD_ID = "key_card_id";
    static final String EXTRA_SINGLE_CARD = "extra_single_card";
    static final String EXTRA_CARD_TYPE = "extra_card_type";

    /**
     * Filled once in onCreate before the adapter is set; the pager, the adapter and the title all
     * index into it.
     */
    private final List<Card> _cards = new ArrayList<Card>();
    private ViewPager _pager;
    private AnimatorSet _flip;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long cardId = getIntent().getLongExtra(KEY_CARD_ID, 0);
        try {
            if (getIntent().getBooleanExtra(EXTRA_SINGLE_CARD, false)) {
                // Looks the id up in the cards table only; a missing row leaves the list empty.
                Card card = ApplicationController.getHelper().getCardDao().queryForId(cardId);
                if (card != null) {
                    _cards.add(card);
                }
            } else {
                // Skill type headers of the category's list are not cards to page through.
                for (Card card : CardsFragment.queryCards(
                        Card.CardType.valueOf(getIntent().getStringExtra(EXTRA_CARD_TYPE)))) {
                    if (Card.CardType.CARD_TYPE_SKILL_TYPE != card.getType()) {
                        _cards.add(card);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // If no card in the list has the id, position stays 0 and the first card is shown.
        int position = 0;
        for (int i = 0; i < _cards.size(); i++) {
            if (_cards.get(i).getId() == cardId) {
                position = i;
            }
        }

        setContentView(R.layout.activity_card);
        _pager = (ViewPager) findViewById(R.id.card_pager);
        _pager.setAdapter(new CardPagerAdapter());
        _pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                showPosition(position);
            }
        });
        _pager.setCurrentItem(position, false);
        // setCurrentItem does not report a page change when the position is already the current
        // one, as with 0, so the title is set directly as well.
        showPosition(position);
    }

    private void showPosition(final int position) {
        // E.g. the third of 12 cards passes 3 and 12 into the pagination format.
        setTitle(String.format(getString(R.string.algorithm_cards_pagination), position + 1,
                _cards.size()));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (R.id.action_flip == item.getItemId()) {
            // Pages carry their boxed position as tag, and findViewWithTag compares by equals, so
            // the current index finds its page. A page not yet built gives null and nothing
            // happens, though the action still counts as handled.
            View page = _pager.findViewWithTag(_pager.getCurrentItem());
            if (page != null) {
                flip(page);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the shown face edge-on in the first half of the flip, swaps the faces, and turns the
     * other face in for the rest; a tap during a flip is ignored.
     */
    private void flip(final View page) {
        if (_flip != null && _flip.isRunning()) {
            return;
        }
        final View front = page.findViewById(R.id.card_front);
        final View shown = front.getVisibility() == View.VISIBLE ? front
                : page.findViewById(R.id.card_back);
        final View hidden = shown == front ? page.findViewById(R.id.card_back) : front;
        int half = getResources().getInteger(R.integer.card_flip_time_half);
        int full = getResources().getInteger(R.integer.card_flip_time_full);

        // The start value is given explicitly, so each turn-out begins from 0 whatever rotation
        // the face was left with.
        ObjectAnimator turnOut = ObjectAnimator.ofFloat(shown, "rotationY", 0f, 90f);
        turnOut.setDuration(half);
        turnOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // The swap waits for the first half to end, so the faces change while the card is
                // edge-on.
                shown.setVisibility(View.GONE);
                hidden.setVisibility(View.VISIBLE);
            }
        });
        // The face coming in was left at 90 by its own earlier turn-out; starting at -90 resets it
        // and turns it in from the opposite edge.
        ObjectAnimator turnIn = ObjectAnimator.ofFloat(hidden, "rotationY", -90f, 0f);
        // The second half takes the rest of the full time, so the whole flip lasts
        // card_flip_time_full.
        turnIn.setDuration(full - half);

        _flip = new AnimatorSet();
        _flip.playSequentially(turnOut, turnIn);
        _flip.start();
    }

    /**
     * One fragment_card page per card, tagged with its position so the flip action finds the
     * current one.
     */
    private class CardPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return _cards.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Both faces are loaded on every build, as the pager builds pages again after
            // destroying those far off screen.
            View page = getLayoutInflater().inflate(R.layout.fragment_card, container, false);
            Card card = _cards.get(position);
            ((CustomWebView) page.findViewById(R.id.card_front)).loadContent(card.getFront());
            ((CustomWebView) page.findViewById(R.id.card_back)).loadContent(card.getBack());
            // The tag is how onOptionsItemSelected finds the shown page.
            page.setTag(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
    }
}
