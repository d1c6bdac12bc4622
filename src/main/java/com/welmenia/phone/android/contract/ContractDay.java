/*
 * Wraps one ContractItem and decides which action its screen offers: a card to view when the item
 * has one, a letter on the items with key 21 or 49, or nothing. getActionStringResource turns that
 * action into a button label, and getDayOfWeek derives the weekday from the key.
 */
package com.welmenia.phone.android.contract;

import com.welmenia.phone.android.R;
import com.welmenia.phone.android.reference.Card;

class ContractDay {

    private ContractItem _item;
    private ActionType _actionType;

    enum ActionType {
        ACTION_VIEW_CARD, ACTION_NONE, ACTION_SUBMIT_25_DAY_LETTER, ACTION_SUBMIT_FINAL_LETTER
    }

    /**
     * The card check comes first, so item 21 or 49 with a card still gets the view-card action.
     */
    ContractDay(ContractItem contractItem) {
        _item = contractItem;
        if (getCard() != null) {
            _actionType = ActionType.ACTION_VIEW_CARD;
        } else if (21L == contractItem.getPk()) {
            _actionType = ActionType.ACTION_SUBMIT_25_DAY_LETTER;
        } else if (49L == contractItem.getPk()) {
            _actionType = ActionType.ACTION_SUBMIT_FINAL_LETTER;
        } else {
            _actionType = ActionType.ACTION_NONE;
        }
    }

    ContractItem getItem() {
        return _item;
    }

    long getPk() {
        return _item.getPk();
    }

    String getTitle() {
        return _item.getTitle();
    }

    String getContent() {
        return _item.getContent();
    }

    Card getCard() {
        return _item.getCard();
    }

    long getDayOfWeek() {
        // The key is taken modulo 7, with 0 turned into 7, so each result falls between 1 and 7;
        // for example 15 gives 1 and 14 gives 7.
        long dayOfWeek = _item.getPk() % 7;
        if (0 == dayOfWeek) {
            dayOfWeek = 7;
        }
        return dayOfWeek;
    }

    int getActionStringResource() {
        // -1 stands for no action, and callers test for it to hide the button. Both letter actions
        // share one label, and isFinalEvaluation tells them apart.
        int result = -1;
        switch (_actionType) {
            case ACTION_VIEW_CARD:
                result = R.string.contract_day_action_view_card;
                break;
            case ACTION_SUBMIT_25_DAY_LETTER:
            case ACTION_SUBMIT_FINAL_LETTER:
                result = R.string.contract_day_action_submit_letter;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * True only for the item with key 49 that has no card.
     */
    boolean isFinalEvaluation() {
        return ActionType.ACTION_SUBMIT_FINAL_LETTER == _actionType;
    }
}
