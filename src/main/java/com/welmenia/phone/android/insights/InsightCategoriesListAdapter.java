package com.welmenia.phone.android.insights;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmenia.phone.android.R;

import java.util.List;

/**
 * Rows of insight_category_list_entry, one per category; the item id is the category's pk, which
 * InsightCategoriesListFragment passes on to InsightsListActivity.
 */
class InsightCategoriesListAdapter extends BaseAdapter {

    private final List<InsightCategory> _categories;
    private final LayoutInflater _inflater;

    /**
     * A null list, as the fragment passes when its first query failed, shows no rows.
     */
    InsightCategoriesListAdapter(final Context context, final List<InsightCategory> categories) {
        _categories = categories;
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _categories == null ? 0 : _categories.size();
    }

    @Override
    public InsightCategory getItem(final int position) {
        // The list view asks only for positions below getCount, which is 0 for a null list, so
        // this is not reached with a null list.
        return _categories.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is the category's pk, so the fragment can open the category without looking it up
        // again.
        return getItem(position).getPk();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // The layout's root must be the TextView itself, as the cast below assumes.
            convertView = _inflater.inflate(R.layout.insight_category_list_entry, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getCategory());
        return convertView;
    }
}
