/*
 * Introductory contract screen kept as a single static instance; its options control pushes
 * ContractOptionsFragment into R.id.container.
 */
package com.welmenia.phone.android.contract;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.BaseFragment;

public class ContractIntroFragment extends BaseFragment {

    private static final ContractIntroFragment INSTANCE = new ContractIntroFragment();

    public static ContractIntroFragment getInstance() {
        return INSTANCE;
    }

    public ContractIntroFragment() {
        _fragmentId = MainActivity.FRAGMENT_ID_CONTRACT;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read on attach because getString needs an attached fragment.
        _title = getString(R.string.seven_by_seven_contract);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contract_intro, container, false);

        view.findViewById(R.id.contract_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add keeps this fragment under the options screen, and addToBackStack lets Back
                // remove the options screen and show this one again.
                getFragmentManager().beginTransaction()
                        .add(R.id.container, ContractOptionsFragment.getInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }
}
