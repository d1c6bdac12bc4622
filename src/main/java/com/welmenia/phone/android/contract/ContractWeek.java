/*
 * Holds one contract week, namely its number and its ContractDay list, and builds its title from
 * the week number.
 */
package com.welmenia.phone.android.contract;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;

import java.util.List;

class ContractWeek {

	private int _weekNumber;
	private List<ContractDay> _contractDays;

	ContractWeek(final int weekNumber, final List<ContractDay> contractDays) {
		_weekNumber = weekNumber;
		_contractDays = contractDays;
	}

	int getWeekNumber() {
		return _weekNumber;
	}
	List<ContractDay> getDays() {
		return _contractDays;
	}

	/**
	 * Fills the contract_week_title template with the week number, so week 2 yields that template
	 * with 2 inserted.
	 */
	String getWeek() {
		return MainActivity.formatString(R.string.contract_week_title, _weekNumber);
	}
}
