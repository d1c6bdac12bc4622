/*
 * Lists every insight category and opens InsightsListActivity for the tapped one. Categories are
 * queried in onAttach, which runs before onCreateView builds the ListView, so the adapter receives
 * a list that has already been read. getInstance always returns one shared instance, created when
 * the class loads.
 */
package com.welmenia.phone.android.insights;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.BaseFragment;

import java.sql.SQLException;
import java.util.List;

public class InsightCategoriesListFragment extends BaseFragment  {

    private List<InsightCategory> _categories;
    /**
     * Because this single instance is reused, _categories is queried again on each attach.
     */
    private static final InsightCategoriesListFragment INSTANCE = new
            InsightCategoriesListFragment();
    public InsightCategoriesListFragment() {
        _fragmentId = MainActivity.FRAGMENT_ID_INSIGHTS;
    }

    public static InsightCategoriesListFragment getInstance() {
        return INSTANCE;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        _title = getString(R.string.insights_title_category);

        try {
            // On SQLException the field keeps its previous value, which is null on the first
            // attach.
            _categories = ApplicationController.getHelper().getInsightCategoryDao().queryForAll();
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The list view is built in code, so the inflater and container are not used.
        ListView view = new ListView(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.fc_ivory));
        view.setAdapter(new InsightCategoriesListAdapter(getActivity(), _categories));

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final
            long id) {
                // The row id comes from the adapter's item id and is sent under
                // extra_insight_category_pk.
                startActivity(new Intent(getActivity(), InsightsListActivity.class)
                        .putExtra("extra_insight_category_pk", id));
            }
        });
        
        return view;
    }
}
