/*
 * Supplies booster rows for a list, drawn either from the favorites or from a key range held in
 * preferences. Both lists are sorted newest key first. refresh reloads the full list from the
 * database and resets the shown list to all of it. The filter narrows the shown list to boosters
 * whose content contains the search text, ignoring case. getCount, getItem and getView all read
 * the shown list.
 */
package com.welmenia.phone.android.boosters;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

class BoosterListAdapter extends BaseAdapter implements Filterable
{
    /**
     * Rows currently shown; the filter replaces it and refresh resets it.
     */
    private List<Booster>              _filtered;
    /**
     * Full result of the last refresh, which filters always search from or fall back to.
     */
    private List<Booster>              _original;
    private final Filter               _filter = new BoosterFilter();
    /**
     * Stays null if the helper throws, and refresh then fails on its first query.
     */
    private       Dao<Booster, Long> _dao;
    private final LayoutInflater       _inflater;
    private final boolean              _isFavorites;

    BoosterListAdapter(Activity activity, boolean isFavorites)
    {
        try
        {
            _dao = ApplicationController.getHelper().getBoosterDao();
        }
        catch (SQLException e) { e.printStackTrace(); }

        _isFavorites = isFavorites;
        // refresh does not use the inflater, so it can run before _inflater is set.
        refresh();

        _inflater = activity.getLayoutInflater();
    }

    void refresh()
    {
        try
        {
            // Favorites mode lists every favorite booster, largest key first.
            if (_isFavorites) {
                _original = _dao.query(_dao.queryBuilder().orderBy(Booster.FIELD_PK, false).where()
                        .eq(Booster.FIELD_FAVORITE, true).prepare());
            } else {
                Log.d("booster crap", "key_today_booster_pk");
                Log.d("booster crap", Booster.FIELD_PK);
                Log.d("booster crap", PreferenceManager.getDefaultSharedPreferences(ApplicationController.getContext()).getLong("key_today_booster_pk", 0) + "");

                // Otherwise lists keys from "key_first_booster_pk" up to "key_today_booster_pk",
                // both inclusive, largest first; missing preferences give bounds 0 and 500. With
                // 10 and 15 stored, keys 15 down to 10 are returned, at most six rows.
                _original = _dao.query(_dao.queryBuilder().orderBy(Booster.FIELD_PK, false).where()
                        .le(Booster.FIELD_PK,
                                PreferenceManager
                                        .getDefaultSharedPreferences(ApplicationController.getContext())
                                        .getLong("key_today_booster_pk", 500L))
                            .and()
                        .ge(Booster.FIELD_PK,
                                PreferenceManager
                                        .getDefaultSharedPreferences(ApplicationController.getContext())
                                        .getLong("key_first_booster_pk", 0))
                        .prepare());

                Time now = new Time();
                now.setToNow();
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                Log.d("Current Time", now.toString());
                Log.i("BOOSTY", "Here's the size: " + _original.size());
            }

            // A new copy, so any active filter is dropped and every row is shown after a refresh.
            _filtered = new ArrayList<>(_original);
            notifyDataSetChanged();
        }
        catch (SQLException e) { e.printStackTrace(); }
    }

    @Override
    public Filter getFilter()
    {
        return _filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Inflates and caches the child views only when no recycled row is given; a recycled row
        // reuses the holder in its tag.
        if (convertView == null)
        {
            convertView = _inflater.inflate(R.layout.booster_list_entry, parent, false);
            holder = new ViewHolder();
            holder.favoriteIndicator = (ImageView) convertView.findViewById(R.id.booster_favorite_indicator);
            holder.date = (TextView) convertView.findViewById(R.id.booster_date);
            holder.content = (TextView) convertView.findViewById(R.id.booster_content);
            convertView.setTag(holder);
        }

        else holder = (ViewHolder) convertView.getTag();

        Booster booster = getItem(position);
        // INVISIBLE rather than GONE keeps the row layout the same whether or not the booster is a
        // favorite.
        holder.favoriteIndicator.setVisibility(booster.isFavorite() ? View.VISIBLE : View.INVISIBLE);
        holder.date.setText(booster.getFormattedDate());
        holder.content.setText(booster.getContent());

        return convertView;
    }

    @Override
    public int getCount()
    {
        // Zero until a refresh has succeeded.
        return _filtered == null ? 0 : _filtered.size();
    }

    @Override
    public Booster getItem(int position)
    {
        return _filtered.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the booster's key as the stable row id.
        return getItem(position).getPk();
    }

    private static class ViewHolder
    {
        private ImageView favoriteIndicator;
        private TextView date;
        private TextView content;
    }

    private class BoosterFilter extends Filter
    {
        private CharSequence _previousConstraint;

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();
            // An empty search restores the full list.
            if (TextUtils.isEmpty(constraint))
            {
                results.values = _original;
                results.count = _original.size();
            }
            else
            {
                List<Booster> queryList;
                // Typing more text can only remove matches, so a longer search reuses the shown
                // subset; a shorter one must search the full list again.
                if (TextUtils.isEmpty(_previousConstraint))
                    queryList = _original;
                else if (constraint.length() > _previousConstraint.length())
                    queryList = _filtered; // only query subset of list
                else // if removing text then we need to search the entire list
                    queryList = _original;

                List<Booster> resultsList = new ArrayList<>();
                // Quoting treats the search text literally, so "a.b" matches only those three
                // characters; matching ignores case and may occur anywhere in the content.
                Pattern pattern = Pattern.compile(Pattern.quote(constraint.toString()), Pattern.CASE_INSENSITIVE);
                for (Booster booster : queryList)
                {
                    if (pattern.matcher(booster.getContent()).find())
                        resultsList.add(booster);
                }

                results.values = resultsList;
                results.count = resultsList.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread once filtering ends; it swaps the shown list and redraws.
            _filtered = (List<Booster>) results.values;
            notifyDataSetChanged();
        }
    }
}
