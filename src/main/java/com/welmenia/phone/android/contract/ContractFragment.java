/*
 * Hosts the contract pages in a ViewPager with a tab strip and hands out one shared instance
 * through getInstance(). A one-time settings notice can be requested with showSettingsNotice()
 * before the fragment is shown; onActivityCreated displays it once and clears the flag. Each time
 * the fragment starts, ContractPagerAdapter.refresh() is called, and resetPager() lets other code
 * return the pager to its first page.
 */
package com.welmenia.phone.android.contract;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.welmenia.phone.android.window.BaseFragment;

public class ContractFragment extends BaseFragment {

    public static final String KEY_CONTRACT_START_DATE = "key_contract_start_date";


    /**
     * A single shared instance is returned by getInstance() and showSettingsNotice(); once removed it
     * is replaced by a new one, as a removed page keeps its destroyed child FragmentManager.
     */
    private static ContractFragment INSTANCE = new ContractFragment();

    /**
     * Static, so resetPager() can reach the pager of the last view created; cleared when that view
     * is destroyed.
     */
    private static ViewPager _pager;

    private boolean _shouldShowSettingsNotice;

    public static ContractFragment getInstance() {
        if (!INSTANCE.isAdded())
            INSTANCE = new ContractFragment();
        return INSTANCE;
    }

    public ContractFragment() {
        // ContractIntroFragment sets the same id.
        _fragmentId = MainActivity.FRAGMENT_ID_CONTRACT;
    }

    /**
     * Returns the shared instance; the flag lands on this object, which is that instance when
     * called on getInstance()'s result.
     */
    public ContractFragment showSettingsNotice() {
        _shouldShowSettingsNotice = true;
        return INSTANCE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here rather than in the constructor because getString needs the fragment to be
        // attached.
        _title = getString(R.string.seven_by_seven_contract);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_seven_by_seven_contract_week, container, false);
        _pager = (ViewPager) view.findViewById(R.id.contract_pager);
        // Uses the child fragment manager, so the pages belong to this fragment.
        _pager.setAdapter(new ContractPagerAdapter(getChildFragmentManager(), getActivity()));
        // Keeps up to two pages on each side of the current one alive.
        _pager.setOffscreenPageLimit(2);
        ((PagerSlidingTabStrip) view.findViewById(R.id.contract_pager_tab_strip)).setViewPager(_pager);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _pager = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (_shouldShowSettingsNotice) {
            _shouldShowSettingsNotice = false;
            new CustomAlertDialogBuilder(getActivity())
                    .setMessage(R.string.contract_settings_notice)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onStart() {
        // Runs on each start, including a return from ContractDayActivity.
        ContractPagerAdapter.refresh();
        super.onStart();
    }

    public static void resetPager() {
        if (null != _pager)
            _pager.setCurrentItem(0);
    }
}
