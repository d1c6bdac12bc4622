/*
 * Shows today's booster in the main area of a sliding bottom panel, with a tabbed pager of booster
 * lists in the panel itself. The panel's open state, the pager page and the search text are kept
 * in static fields, so they survive the view being rebuilt. Opening or closing the panel switches
 * the options menu between the share menu and a search box. Each search change is passed to the
 * pager adapter as a filter. If no booster for today is stored yet, a progress dialog is shown
 * until a later rebuild finds one.
 */
package com.welmenia.phone.android.boosters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;

import com.astuetz.PagerSlidingTabStrip;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.HasBottomPanel;
import com.welmenia.phone.android.window.ShareableBaseFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.sql.SQLException;

public class BoosterFragment extends ShareableBaseFragment implements HasBottomPanel
{
    /**
     * Created by getBoosterForToday when today's booster is missing, and dismissed on a later
     * lookup that finds it or when the view is destroyed.
     */
    private ProgressDialog                         _updatingProgress;
    private BoosterPagerAdapter                    _adapter;
    private static int                             _currentPage; // static so the state outlives the view
    private static boolean                         _isBottomPanelOpen; // static so the state outlives the view
    private final ViewPager.OnPageChangeListener   _tabStripOnPageChangeListener = new TabStripOnPageChangeListener();
    private final SlidingUpPanelLayout.PanelSlideListener _panelSlideListener = new BottomPanelSlideListener();
    private SlidingUpPanelLayout                   _bottomPanel;
    /**
     * Static so the static saveSearchText and getSearchText can reach it without an instance.
     */
    private static SearchView                      _searchView;
    /**
     * Query saved by saveSearchText and put back into the box the next time search expands.
     */
    private static       String                    _searchQuery;
    private Booster _booster;
    private ImageView _dragZone;

    public BoosterFragment()
    {
        // Identifies this fragment to the main activity.
        _fragmentId = MainActivity.FRAGMENT_ID_BOOSTER;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        _title = getString(R.string.boosters);

        // Built here with the child fragment manager, so it exists before onCreateView hands it to
        // the pager.
        _adapter = new BoosterPagerAdapter(getChildFragmentManager(), activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _bottomPanel = (SlidingUpPanelLayout) inflater.inflate(R.layout.fragment_booster,
                container, false);

        ViewPager pager = (ViewPager) _bottomPanel.findViewById(R.id.booster_pager);
        pager.setAdapter(_adapter);

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) _bottomPanel
                .findViewById(R.id.booster_pager_tab_strip);
        tabStrip.setViewPager(pager);
        // Records each selected page in the static _currentPage, so a rebuilt view can return to
        // it.
        tabStrip.setOnPageChangeListener(_tabStripOnPageChangeListener);

        _bottomPanel.setPanelSlideListener(_panelSlideListener);
        _dragZone = (ImageView) _bottomPanel.findViewById(R.id.booster_drag_zone);

        // Restores an open panel, and its page, after a rebuild; the share menu stays hidden while
        // the panel is open.
        if (_isBottomPanelOpen)
        {
            _bottomPanel.expandPane();
            _shouldInflateShareMenu = false;
            pager.setCurrentItem(_currentPage);
        }

        // Also shows or dismisses the progress dialog, depending on whether today's booster is
        // stored.
        _booster = getBoosterForToday();
        BoosterActivity.setContent(_bottomPanel, _booster);


        return _bottomPanel;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The search item is added only while the panel is open and the base fragment allows child
        // menus.
        if (_isBottomPanelOpen && _shouldInflateChildMenu)
        {
            inflater.inflate(R.menu.search, menu);
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item)
                {
                    // Puts the saved query back into the box and submits it, then clears the saved
                    // copy so it is restored only once.
                    _searchView.onActionViewExpanded();
                    _searchView.setQuery(_searchQuery, true);
                    _searchQuery = "";
                    return true;  // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    return true;  // Return true to collapse action view
                }
            });
            // The expand listener reads the static _searchView when it runs, by which time this
            // assignment has happened.
            _searchView = (SearchView) searchMenuItem.getActionView();
            _searchView.setQueryHint(getString(R.string.search_hint));
            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // remove the keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
                    // Clears focus so the keyboard does not come back.
                    _searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Filters on every keystroke, not only on submit.
                    _adapter.filter(newText);
                    return true;
                }
            });
        }

        // Lets the base class add its own items, such as the share menu when that is allowed.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A progress dialog shown for this view goes with it.
        if (_updatingProgress != null)
        {
            _updatingProgress.dismiss();
        }
    }

    @Override
    public String getShareableTitle()
    {
        return getString(R.string.share_booster_title);
    }

    @Override
    public String getShareableSubject()
    {
        return getString(R.string.boosters_share_subject);
    }

    @Override
    public String getShareableContent()
    {
        // Empty while no booster for today was found.
        return _booster != null ? _booster.getContent() : "";
    }

    @Override
    public boolean isBottomPanelOpen()
    {
        return _isBottomPanelOpen;
    }

    @Override
    public void closeBottomPanel()
    {
        // Collapsing fires onPanelCollapsed, which updates the flags and the menu.
        _bottomPanel.collapsePane();
    }

    /**
     * Looks up the booster whose key is stored under "key_today_booster_pk", using key 0 when the
     * preference is absent. Returns null and shows a progress dialog when no such row exists;
     * returns null with no dialog when the query throws.
     */
    private Booster getBoosterForToday()
    {
        Booster booster = null;
        try
        {
            long num = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_today_booster_pk", 0L);
            Log.i("BOOSTER", "Num: " + num);
            booster = ApplicationController.getHelper().getBoosterDao().queryForId(num);
            Log.i("BOOSTER", "Booster: " + booster);

            if (booster == null)
            {
                _updatingProgress = new ProgressDialog(getActivity());
                _updatingProgress.setTitle("Updating");
                _updatingProgress.setMessage("Downloading content...");
                _updatingProgress.show();
            }
            else if (_updatingProgress != null)
            {
                // A dialog left from an earlier missing lookup is closed once the booster is
                // found.
                _updatingProgress.dismiss();
            }
        }
        catch (SQLException sqle)
        {
            sqle.printStackTrace();
        }

        return booster;
    }

    private class BottomPanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener
    {
        @Override public void onPanelSlide(View panel, float slideOffset) {}

        /**
         * Records the closed state and invalidates the menu, so onCreateOptionsMenu runs again and
         * the share menu comes back.
         */
        @Override public void onPanelCollapsed(View panel)
        {
            _isBottomPanelOpen = false;
            _shouldInflateShareMenu = true;
            getActivity().invalidateOptionsMenu();
            _dragZone.setImageResource(R.drawable.ic_more_btn_green);
        }

        /**
         * Records the open state and rebuilds the menu, so the search box replaces the share menu.
         */
        @Override public void onPanelExpanded(View panel)
        {
            _isBottomPanelOpen = true;
            _shouldInflateShareMenu = false;
            getActivity().invalidateOptionsMenu();
            _dragZone.setImageResource(R.drawable.ic_more_btn_green_reverse);
        }

        @Override public void onPanelAnchored(View panel) {}
    }

    /**
     * Static because it writes only the static _currentPage.
     */
    private static class TabStripOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override public void onPageSelected(int position)
        {
            _currentPage = position;
        }

        @Override public void onPageScrollStateChanged(int state) {}
    }

    /**
     * Keeps the current query so the next expand of the search item restores it.
     */
    static void saveSearchText()
    {
        _searchQuery = getSearchText().toString();
    }

    /**
     * Null until the search menu has been created once.
     */
    static CharSequence getSearchText()
    {
        return _searchView != null ? _searchView.getQuery() : null;
    }
}
