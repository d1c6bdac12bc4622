/*
 * Pages two booster lists, all boosters at position 0 and favorites at position 1, with titles
 * from a string array resource. Both fragments live in a static array that each constructor call
 * refills. The static refresh therefore reaches the pair made most recently, while filter sends
 * the same text to both pages.
 */
package com.welmenia.phone.android.boosters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmenia.phone.android.R;

class BoosterPagerAdapter extends FragmentPagerAdapter {

    private static final int BOOSTER_PAGE_NUMBER = 2;
    /**
     * Static, so every adapter instance shares it and each new instance replaces both entries.
     */
    private static final Fragment[] _pages = new BoosterListFragment[BOOSTER_PAGE_NUMBER];
    private final String[] _pageTitles;

    BoosterPagerAdapter(FragmentManager fragmentManager, Context c) {
        super(fragmentManager);
        _pages[0] = BoosterListFragment.newInstance(false);
        _pages[1] = BoosterListFragment.newInstance(true);
        // Titles are looked up by page position, so the array must list them in page order with at
        // least two entries.
        _pageTitles = c.getResources().getStringArray(R.array.boosters_bottom_pager);
    }

    @Override
    public int getCount() {
        return BOOSTER_PAGE_NUMBER;
    }

    @Override
    public Fragment getItem(int position) {
        // Hands back the stored instance rather than a new one; position is 0 or 1, since getCount
        // is fixed at 2.
        return _pages[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _pageTitles[position];
    }

    /**
     * Needs no adapter reference; it acts on the fragments from the latest constructor call.
     */
    static void refresh() {
        ((BoosterListFragment) _pages[0]).refresh();
        ((BoosterListFragment) _pages[1]).refresh();
    }

    void filter(String text) {
        ((BoosterListFragment) _pages[0]).filter(text);
        ((BoosterListFragment) _pages[1]).filter(text);
    }
}
