/*
 * Builds the reference screen as a ViewPager of card lists under a tab strip. onAttach turns the
 * user's permissions from MainActivity.getPermissions into the parallel _types and _titles lists.
 * CardsPagerAdapter creates one ListView per entry and fills it, through CardListAdapter, with
 * queryCards for that type. A tap passes the card's pk and the type's name to CardSwipeActivity,
 * which calls queryCards again with the same type and finds the card by pk, so both screens see
 * the same order.
 */
package com.welmenia.phone.android.reference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.BaseFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reference cards: one tab per card category the user holds a permission for, each a list of its
 * cards; tapping a card opens CardSwipeActivity at that card. Foundation cards have no tab; they
 * are reached only from the contract days.
 */
public class CardsFragment extends BaseFragment {

    /**
     * The tabs in their order, with the permission that shows each; "cards" shows them all.
     */
    private static final Card.CardType[] TAB_TYPES = { Card.CardType.CARD_TYPE_SUMMARY,
            Card.CardType.CARD_TYPE_SKILL, Card.CardType.CARD_TYPE_PRACTICE };
    /**
     * Parallel to TAB_TYPES and TAB_TITLES: index i of all three arrays describes one tab, so they
     * must keep the same length and order.
     */
    private static final String[] TAB_PERMISSIONS = { MainActivity.PERMISSION_CARDS_SUMMARY,
            MainActivity.PERMISSION_CARDS_SKILLS, MainActivity.PERMISSION_CARDS_PRACTICE };
    private static final int[] TAB_TITLES = { R.string.reference_summary,
            R.string.reference_skills, R.string.reference_practice };

    /**
     * Filled in onAttach and read by the pager adapter; kept in step, one title per type.
     */
    private final List<Card.CardType> _types = new ArrayList<Card.CardType>();
    private final List<String> _titles = new ArrayList<String>();

    public CardsFragment() {
        _fragmentId = MainActivity.FRAGMENT_ID_REFERENCE;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        _title = getString(R.string.seven_habits_cards);

        Set<String> permissions = MainActivity.getPermissions(activity);
        boolean all = permissions.contains(MainActivity.PERMISSION_CARDS);
        // Cleared first because a fragment can be attached again, which would otherwise add each
        // tab twice.
        _types.clear();
        _titles.clear();
        // E.g. holding only the skills and practice permissions gives two tabs, skills then
        // practice, in TAB_TYPES' order. With none of the permissions the pager has no pages.
        for (int i = 0; i < TAB_TYPES.length; i++) {
            if (all || permissions.contains(TAB_PERMISSIONS[i])) {
                _types.add(TAB_TYPES[i]);
                _titles.add(getString(TAB_TITLES[i]));
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.cards_pager);
        // The adapter is set before the tab strip is bound, as the strip reads its tabs from it.
        pager.setAdapter(new CardsPagerAdapter());
        ((PagerSlidingTabStrip) view.findViewById(R.id.cards_pager_tab_strip)).setViewPager(pager);
        return view;
    }

    /**
     * The cards of one category in display order (the back end's id order). Skill cards come
     * under their skill types, which are in the list as headers.
     */
    static List<Card> queryCards(final Card.CardType type) throws SQLException {
        List<Card> result = new ArrayList<Card>();
        if (Card.CardType.CARD_TYPE_SKILL == type) {
            Dao<SkillCard, Long> skillDao = ApplicationController.getHelper().getSkillCardDao();
            // Skill cards sit in their own table, linked to a skill type, so the list is built one
            // type at a time with each header followed by its cards; e.g. skill types 1 and 2 give
            // [type 1, its cards by pk, type 2, its cards by pk].
            for (SkillTypeCard skillType : ApplicationController.getHelper().getSkillTypeCardDao()
                    .queryBuilder().orderBy(Card.FIELD_PK, true).query()) {
                result.add(skillType);
                // One query per skill type; SelectArg binds the id as a query parameter.
                result.addAll(skillDao.queryBuilder().orderBy(Card.FIELD_PK, true).where()
                        .eq(SkillCard.FIELD_SKILL_TYPE, new SelectArg(skillType.getId())).query());
            }
        } else {
            // Summary, practice and foundation cards share the cards table and are told apart by
            // _type.
            result.addAll(ApplicationController.getHelper().getCardDao().queryBuilder()
                    .orderBy(Card.FIELD_PK, true).where()
                    .eq(Card.FIELD_TYPE, new SelectArg(type)).query());
        }
        return result;
    }

    /**
     * One list view per permitted category.
     */
    private class CardsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return _types.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return _titles.get(position);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Final so that the click listener can pass the type on to CardSwipeActivity.
            final Card.CardType type = _types.get(position);
            List<Card> cards = new ArrayList<Card>();
            // A failed query falls back to the empty list, so the tab shows no rows instead of
            // failing.
            try {
                // Queried each time the pager builds this page, e.g. after swiping back to a tab
                // it had destroyed.
                cards = queryCards(type);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            ListView list = new ListView(container.getContext());
            list.setBackgroundColor(getResources().getColor(R.color.fc_ivory));
            list.setAdapter(new CardListAdapter(container.getContext(), cards));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view,
                        final int i, final long id) {
                    // id is getItemId, the card's pk; header rows are disabled in CardListAdapter,
                    // so taps on them never arrive here.
                    startActivity(new Intent(getActivity(), CardSwipeActivity.class)
                            .putExtra(CardSwipeActivity.KEY_CARD_ID, id)
                            .putExtra(CardSwipeActivity.EXTRA_CARD_TYPE, type.name()));
                }
            });
            container.addView(list);
            return list;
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

    /**
     * Rows of card_list_entry; skill type rows are headers and cannot be tapped. The item id is the
     * card's pk.
     */
    private static class CardListAdapter extends BaseAdapter {
        private final List<Card> _cards;
        private final LayoutInflater _inflater;

        CardListAdapter(final Context context, final List<Card> cards) {
            _cards = cards;
            _inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return _cards.size();
        }

        @Override
        public Card getItem(final int position) {
            return _cards.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return getItem(position).getId();
        }

        /**
         * Returning false makes ListView ask isEnabled for each row, which is how the skill type
         * headers are disabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            return Card.CardType.CARD_TYPE_SKILL_TYPE != getItem(position).getType();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.card_list_entry, parent, false);
                holder = new ViewHolder();
                holder._abbreviation = (TextView) convertView.findViewById(R.id.card_abbreviation);
                holder._title = (TextView) convertView.findViewById(R.id.card_title);
                holder._description = (TextView) convertView.findViewById(R.id.card_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Card card = getItem(position);
            // Both cases set the background, so a recycled header row does not keep its grey on a
            // card row; 0 clears it.
            convertView.setBackgroundResource(isEnabled(position) ? 0 : R.color.fc_lt_grey);
            holder._abbreviation.setText(card.getAbbreviation());
            holder._title.setText(card.getTitle());
            holder._description.setText(card.getDescription());
            // Visibility is set both ways for the same reason: a recycled row may have been
            // hidden.
            holder._description.setVisibility(
                    TextUtils.isEmpty(card.getDescription()) ? View.GONE : View.VISIBLE);
            return convertView;
        }

        /**
         * Keeps the row's three views on the row's tag, so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            private TextView _abbreviation, _title, _description;
        }
    }
}
