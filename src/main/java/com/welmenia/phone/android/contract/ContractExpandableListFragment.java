/*
 * One page of the contract pager: a list of weeks whose filter (_which) comes from the constructor
 * or, after recreation, from the arguments. onCreateView sets up the list and its click handling.
 * onActivityCreated then works out today's day and week from the stored start date, builds the
 * adapter and expands the current week. refresh() does nothing until that adapter exists. At most
 * one group is kept open, tracked by _expandedGroupPosition, and a day click opens
 * ContractDayActivity.
 */
package com.welmenia.phone.android.contract;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.welmenia.phone.android.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ContractExpandableListFragment extends Fragment {

    /**
     * List position of the open group, or -1 when none is open.
     */
    private int _expandedGroupPosition = -1;

    private int _currentWeek;

    private ExpandableListView _expandableListView;

    private int _which;

    private static final String KEY_WHICH = "key_which";

    private ContractExpandableListAdapter _adapter;

    private int _currentDay;

    public ContractExpandableListFragment() {
        // Required empty public constructor
    }

    /**
     * _which selects the filter passed to the adapter; it is also kept as an argument, so a page
     * that the system recreates through the no-argument constructor keeps its filter.
     */
    @SuppressLint("ValidFragment")
    ContractExpandableListFragment(int which) {
        _which = which;
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_WHICH, which);
        setArguments(arguments);
    }

    void refresh() {
        // Null until onActivityCreated has run.
        if (null != _adapter) {
            _adapter.refresh();
            // Reopens the current week only if no group is open, so a week the user left open
            // stays open.
            if (-1 == _expandedGroupPosition) {
                expandCurrentWeek();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_expandable_pager_list, container, false);
        _expandableListView = ((ExpandableListView) view.findViewById(android.R.id.list));
        _expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Closes the previously open group first so only one stays expanded.
                _expandableListView.collapseGroup(_expandedGroupPosition);
                _expandableListView.playSoundEffect(SoundEffectConstants.CLICK);
                if (_expandedGroupPosition == groupPosition) {
                    _expandedGroupPosition = -1;
                } else {
                    _expandedGroupPosition = groupPosition;
                    _expandableListView.expandGroup(_expandedGroupPosition, true);
                }
                // Returning true consumes the click, so the list's own expand/collapse toggle does
                // not also run.
                return true;
            }
        });

        _expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // id is the child id, which the adapter sets to the item pk; a day opens enabled
                // only up to today, matching the checkbox rule.
                startActivity(new Intent(getActivity(), ContractDayActivity.class)
                        .putExtra("key_contract_day_id", id)
                        .putExtra("key_contract_day_enabled", id <= _currentDay));
                return true;
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a stored start date, now is used, so today is day 1.
        long startDate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(ContractFragment.KEY_CONTRACT_START_DATE, System.currentTimeMillis());
        // Day numbers count from 1: a start 10 days ago gives day 11, and ceil(11 / 7) makes it
        // week 2; day 14 is still week 2, and day 15 is week 3.
        _currentDay = Days.daysBetween(new DateTime(startDate), new DateTime()).getDays() + 1;
        _currentWeek = (int) Math.ceil(_currentDay / 7.0d);
        // Arguments take over here because a recreated page has come through the empty constructor
        // with _which 0.
        if (null != getArguments()) {
            _which = getArguments().getInt(KEY_WHICH);
        }
        _adapter = new ContractExpandableListAdapter(getActivity(), _expandableListView, _which, _currentWeek, _currentDay);
        _expandableListView.setAdapter(_adapter);
        expandCurrentWeek();
    }

    private void expandCurrentWeek() {
        //expand current week
        List<ContractWeek> weeks = _adapter.getWeeks();
        for (int i = 0; i < weeks.size(); i++) {
            ContractWeek week = weeks.get(i);
            // Matches by week number rather than position, since filtered-out weeks shift
            // positions: if only weeks 1 and 3 remain, week 3 sits at position 1. When the current
            // week is absent, nothing is expanded.
            if (week.getWeekNumber() == _currentWeek) {
                _expandedGroupPosition = i;
                _expandableListView.expandGroup(_expandedGroupPosition);
                break;
            }
        }
    }

}
