/*
 * Supplies the three contract pages to a pager, each a ContractExpandableListFragment built with
 * index 0, 1 or 2, with titles taken from the contract_pager string array. Pages live in a static
 * array so that refresh can reach them without an adapter instance, and each new adapter
 * overwrites the fragments of the previous one.
 */
package com.welmenia.phone.android.contract;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;

import java.sql.SQLException;

class ContractPagerAdapter extends FragmentPagerAdapter {

	private static final int CONTRACT_PAGE_NUMBER = 3;

	private static final Fragment[] _pages = new ContractExpandableListFragment[CONTRACT_PAGE_NUMBER];

	private final String[] _pageTitles;

	ContractPagerAdapter(final FragmentManager fragmentManager, final Context context) {
		super(fragmentManager);

		// getContractDao is called first, so a SQLException skips page creation and leaves the
		// slots holding an earlier adapter's fragments, or null on first use.
		try {
			ApplicationController.getHelper().getContractDao();
			_pages[0] = new ContractExpandableListFragment(0);
			_pages[1] = new ContractExpandableListFragment(1);
			_pages[2] = new ContractExpandableListFragment(2);
		}
		catch (final SQLException e) {
			e.printStackTrace();
		}

		// The array order must match the page indices, and an index past the array's length
		// throws.
		_pageTitles = context.getResources().getStringArray(R.array.contract_pager);
	}

	@Override
	public int getCount() {
		return CONTRACT_PAGE_NUMBER;
	}

	@Override
	public Fragment getItem(final int i) {
		return _pages[i];
	}

	@Override
	public CharSequence getPageTitle(final int i) {
		return _pageTitles[i];
	}

	/**
	 * An adapter must have been constructed first; a null slot throws NullPointerException.
	 */
	static void refresh() {
		((ContractExpandableListFragment) _pages[0]).refresh();
		((ContractExpandableListFragment) _pages[1]).refresh();
		((ContractExpandableListFragment) _pages[2]).refresh();
	}
}
