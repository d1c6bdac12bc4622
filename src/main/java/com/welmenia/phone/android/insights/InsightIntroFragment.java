/*
 * Shows the insights introduction screen, whose button records in default shared preferences that
 * insights have been viewed, then swaps the main container to the category list. Like the category
 * list, it is a single shared instance that reports FRAGMENT_ID_INSIGHTS.
 */
package com.welmenia.phone.android.insights;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.BaseFragment;

public class InsightIntroFragment extends BaseFragment {

    /**
     * Preference key that is set to true when the intro's button is pressed.
     */
    public static final String KEY_VIEW_INSIGHTS = "key_view_insights";

    private static final InsightIntroFragment INSTANCE = new InsightIntroFragment();

    public InsightIntroFragment() {
        _fragmentId = MainActivity.FRAGMENT_ID_INSIGHTS;
    }

    public static InsightIntroFragment getInstance() {
        return INSTANCE;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        _title = getString(R.string.insights_title);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_insights_intro, container, false);

        view.findViewById(R.id.insights_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // apply writes the flag in the background, so the fragment swap below does not
                // wait for the disk write.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean(KEY_VIEW_INSIGHTS, true).apply();
                // replace removes this fragment from R.id.container, and without addToBackStack
                // the back button does not return to the intro.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, InsightCategoriesListFragment.getInstance())
                        .commit();
            }
        });

        return view;
    }
}
