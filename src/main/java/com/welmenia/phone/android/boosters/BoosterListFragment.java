/*
 * Shows one page of boosters as a list, either all of them or only favorites, depending on the
 * flag that newInstance stores in the fragment arguments. Once the activity exists, it builds the
 * adapter and reapplies any search text BoosterFragment holds, so a recreated list shows the same
 * filter. refresh and filter pass through to the adapter and do nothing before it is built.
 * Tapping a row saves the search text and opens BoosterActivity with the row id.
 */
package com.welmenia.phone.android.boosters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

public class BoosterListFragment extends ListFragment {

    /**
     * Argument key under which newInstance stores the favorites flag that onActivityCreated reads
     * back.
     */
    private static final String IS_FAVORITES = "isFavorites";

    /**
     * Null until onActivityCreated runs; refresh and filter check for that.
     */
    private BoosterListAdapter _adapter;

    /**
     * Puts the flag in the arguments rather than a field, so it survives the system recreating the
     * fragment.
     */
    public static BoosterListFragment newInstance(boolean isFravorites) {
        BoosterListFragment fragment = new BoosterListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FAVORITES, isFravorites);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new BoosterListAdapter(getActivity(), getArguments().getBoolean(IS_FAVORITES));
        setListAdapter(_adapter);
        CharSequence searchText = BoosterFragment.getSearchText();
        // The text is reapplied only after the adapter is set, because filter ignores calls while
        // _adapter is null.
        if (!TextUtils.isEmpty(searchText)) {
            filter(searchText);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    void refresh() {
        // Calls that arrive before onActivityCreated are dropped, not queued.
        if (_adapter != null) {
            _adapter.refresh();
        }
    }

    void filter(CharSequence text) {
        if (_adapter != null) {
            _adapter.getFilter().filter(text);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stored before leaving, so the list built on return can apply it again in
        // onActivityCreated.
        BoosterFragment.saveSearchText();
        startActivity(new Intent(getActivity(), BoosterActivity.class).putExtra("extra_key_booster_id", id));
    }
}
