/*
 * Intro screen for the mission builder, whose single button records in the default shared
 * preferences that building has started and then replaces the container with the shared
 * MissionBuilderFragment instance.
 */
package com.welmenia.phone.android.mission;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.BaseFragment;

public class MissionBuilderIntroFragment extends BaseFragment
{
    /**
     * Set to true by the build button; nothing in this class resets it.
     */
    public static final String KEY_START_BUILD_MISSION = "key_start_build_mission";

    /**
     * The single instance that getInstance returns.
     */
    private static final MissionBuilderIntroFragment INSTANCE = new MissionBuilderIntroFragment();

    public static MissionBuilderIntroFragment getInstance()
    {
        return INSTANCE;
    }

    public MissionBuilderIntroFragment()
    {
        _fragmentId = MainActivity.FRAGMENT_ID_MISSION;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Set in onAttach because getString needs the fragment to be attached.
        _title = getString(R.string.mission_builder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mission_builder_intro, container, false);
        // The replace is committed without adding to the back stack, and it reattaches the shared
        // builder instance, whose onAttach resets its finish flag.
        view.findViewById(R.id.build_mission).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Remember that building the mission was started
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit().putBoolean(KEY_START_BUILD_MISSION, true).apply();

                // Show the mission builder
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, MissionBuilderFragment.getInstance()).commit();
            }
        });
        return view;
    }
}
