/*
 * Shows the insights of one category as a searchable list grouped under sticky category headers,
 * and opens the tapped insight in InsightActivity. onCreate loads the rows through the insight DAO
 * and hands them to HeaderAdapter. Typing in the menu's SearchView runs the adapter's
 * InsightFilter, which replaces the visible list. The static _searchQuery carries the current
 * query across a visit to the detail screen: a row tap saves it, and the next expansion of the
 * search item puts it back and clears it.
 */
package com.welmenia.phone.android.insights;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.SearchableSubActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InsightsListActivity extends SearchableSubActivity {
    /**
     * Intent extra naming the category whose insights are listed; it is read as a long, with 0
     * when absent.
     */
    static final String EXTRA_INSIGHT_CATEGORY_PK = "extra_insight_category_pk";
    private HeaderAdapter _headerAdapter;
    private SearchView _searchView;
    /**
     * Static, so it outlives this activity instance and is still set when the list is shown again
     * after InsightActivity.
     */
    private static String _searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the insights we are trying to display
        List<Insight> insights = null;
        // If the query throws, insights stays null and HeaderAdapter starts with an empty list
        // instead of failing.
        try {
            long insightCategoryId = getIntent().getLongExtra(EXTRA_INSIGHT_CATEGORY_PK, 0);
            insights = ApplicationController.getHelper().getInsightDao().queryForEq("_category_id", insightCategoryId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        _headerAdapter = new HeaderAdapter(insights);

        // Layout
        setContentView(R.layout.activity_insights_list);
        StickyListHeadersListView headersListView = (StickyListHeadersListView) findViewById(R.id.sticky_header_list_view);
        headersListView.setAdapter(_headerAdapter);
        headersListView.setDrawingListUnderStickyHeader(false);
        headersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the current query so it can be restored when search is expanded again on
                // return.
                _searchQuery = _searchView.getQuery().toString();
                // The id passed to this listener comes from getItemId, which is the insight's
                // primary key, so InsightActivity receives that key.
                startActivity(new Intent(InsightsListActivity.this, InsightActivity.class)
                        .putExtra("key_insight_id", id));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Search
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // This listener only runs on a later expansion, by which time _searchView has been
        // assigned below.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                _searchView.onActionViewExpanded();
                // Submitting with true also fires onQueryTextChange, which refilters to the saved
                // query and stores it again; the next line then clears it, so it is restored only
                // once.
                _searchView.setQuery(_searchQuery, true);
                _searchQuery = "";
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        _searchView = (SearchView) searchMenuItem.getActionView();
        _searchView.setQueryHint(getString(R.string.search_hint));
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Submitting only hides the keyboard, because filtering already happened as each
                // character was typed.
                imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
                _searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke filters again for the whole current text, e.g. typing "sl" after
                // "s" filters for "sl".
                _headerAdapter.getFilter().filter(s);
                _searchQuery = s;
                return true;
            }
        });

        return true;
    }

    // Adapter class to display data
    private class HeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {
        private List<Insight> _filtered, _original;
        private InsightFilter _filter = new InsightFilter();

        HeaderAdapter(List<Insight> insights) {
            // The list is copied, so filtering never changes the caller's list; a null list
            // becomes an empty one.
            _original = insights != null ? new ArrayList<>(insights) : new ArrayList<Insight>();
            _filtered = new ArrayList<>(_original);
        }

        @Override
        public int getCount() {
            return _filtered.size();
        }

        @Override
        public Insight getItem(int i) {
            return _filtered.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).getPk();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_entry, viewGroup, false);
                holder = new ViewHolder();
                holder._title = (TextView) view.findViewById(R.id.list_entry_title);
                holder._subtitle = (TextView) view.findViewById(R.id.list_entry_subtitle);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Insight insight = getItem(i);
            holder._title.setText(insight.getQuestion());
            holder._subtitle.setText(insight.getAnswer());
            return view;
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.insights_list_header, viewGroup, false);
                // The title TextView itself is kept as the tag, so a recycled header skips the
                // lookup.
                view.setTag(view.findViewById(R.id.list_header_title));
            }
            ((TextView) view.getTag()).setText(getItem(i).getCategory());
            return view;
        }

        @Override
        public long getHeaderId(int i) {
            // Rows with the same category key share one header, and a new header starts where the
            // key changes between neighbouring rows.
            return getItem(i).getCategoryPk();
        }

        @Override
        public Filter getFilter() {
            return _filter;
        }

        private class ViewHolder {
            private TextView _title, _subtitle;
        }

        private class InsightFilter extends Filter {
            private CharSequence _previousConstraint;

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();

                if (TextUtils.isEmpty(charSequence)) {
                    results.values = _original;
                    results.count = _original.size();
                } else {
                    List<Insight> queryList;
                    if (TextUtils.isEmpty(_previousConstraint)) {
                        queryList = _original;
                    } else {
                        // A query longer than _previousConstraint is searched within the current
                        // _filtered list; any other query searches the original one.
                        if (charSequence.length() > _previousConstraint.length()) {
                            queryList = _filtered;
                        } else {
                            queryList = _original;
                        }
                    }

                    List<Insight> resultsList = new ArrayList<>();
                    // The query is quoted, so characters such as "." or "*" match literally, and
                    // case is ignored: "sleep" finds "Sleep well". A hit in either the question or
                    // the answer keeps the row.
                    Pattern pattern = Pattern.compile(Pattern.quote(charSequence.toString()), Pattern.CASE_INSENSITIVE);
                    for (Insight insight : queryList) {
                        if (pattern.matcher(insight.getQuestion()).find() || pattern.matcher(insight.getAnswer()).find()) {
                            resultsList.add(insight);
                        }
                    }

                    results.values = resultsList;
                    results.count = resultsList.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread; swapping the list and notifying redraws both the rows
                // and the headers.
                _filtered = (List<Insight>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
