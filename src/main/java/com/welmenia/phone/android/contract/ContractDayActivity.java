/*
 * Shows one contract day: its title, content, a checkbox that marks the practice done, and an
 * action button. onCreate reads the item id and whether the checkbox may be changed, from saved
 * state or from the starting intent. onResume reloads the item from the database each time, so
 * changes made in other screens show on return. Ticking the box writes the completed flag straight
 * back through the DAO. The button opens the day's card or the letter screen, and the menu opens
 * notes for the item.
 */
package com.welmenia.phone.android.contract;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.reference.CardSwipeActivity;
import com.welmenia.phone.android.widget.CustomWebView;
import com.welmenia.phone.android.window.SubActivity;

import java.sql.SQLException;

public class ContractDayActivity extends SubActivity {

    /**
     * Used both as intent extra keys and as saved-state keys.
     */
    public final static String KEY_CONTRACT_DAY_ID = "key_contract_day_id";
    public final static String KEY_CONTRACT_DAY_ENABLED = "key_contract_day_enabled";

    private long _contractDayId;
    private boolean _isEnabled;
    private CheckBox _completedPractice;
    private Button _actionButton;
    private Dao<ContractItem, Long> _dao;
    private ContractItem _item;
    private ContractDay _contractDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved values replace the intent's.
        if ((savedInstanceState != null)) {
            _contractDayId = savedInstanceState.getLong(KEY_CONTRACT_DAY_ID);
            _isEnabled = savedInstanceState.getBoolean(KEY_CONTRACT_DAY_ENABLED);
        } else {
            // 0 when the extra is missing, and onResume then queries id 0.
            _contractDayId = getIntent().getLongExtra(KEY_CONTRACT_DAY_ID, 0);
            _isEnabled = getIntent().getBooleanExtra(KEY_CONTRACT_DAY_ENABLED, false);

            // Records in preferences that the screen was opened from a notification; this runs
            // only on first creation, not on recreation.
            if (getIntent().getBooleanExtra("key_from_notification", false)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_from_notification", true).apply();
            }
        }

        setContentView(R.layout.activity_contract_day);
        _completedPractice = (CheckBox) findViewById(R.id.day_contract_checkbox);
        // A disabled checkbox still shows the stored completed flag but cannot be changed.
        _completedPractice.setEnabled(_isEnabled);
        _actionButton = (Button) findViewById(R.id.day_contract_action);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On an SQLException the error is only printed, and the code below goes on with whatever
        // _item holds.
        try {
            _dao = ApplicationController.getHelper().getContractDao();
            _item = _dao.queryForId(_contractDayId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        _contractDay = new ContractDay(_item);
        _completedPractice.setChecked(_item.isCompleted());
        // Each resume attaches a new listener, which replaces the one set on the previous resume.
        _completedPractice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // The same object is changed and then saved, so _item stays in step with its
                // database row.
                _item.setCompleted(isChecked);
                try {
                    _dao.update(_item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        _actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent;
                // A card takes priority, matching the action ContractDay chose.
                if(_contractDay.getCard() != null) {
                    intent = new Intent(ContractDayActivity.this, CardSwipeActivity.class)
                            .putExtra("key_card_id", _contractDay.getCard().getId())
                            .putExtra("extra_single_card", true);
                } else {
                    // The button is hidden for items with no action, so this branch is reached
                    // only for items 21 and 49.
                    intent = new Intent(ContractDayActivity.this, ContractEvaluationActivity.class)
                            .putExtra(ContractEvaluationActivity.KEY_IS_FINAL_EVALUATION, _contractDay.isFinalEvaluation());
                }

                    startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.day_contract_title)).setText(_contractDay.getTitle());
        ((CustomWebView) findViewById(R.id.day_contract_content)).loadContent(_contractDay.getContent());

        // -1 from ContractDay means there is no action, so the button is removed from the layout.
        if (-1 == _contractDay.getActionStringResource()) {
            _actionButton.setVisibility(View.GONE);
        } else {
            _actionButton.setText(_contractDay.getActionStringResource());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the id and enabled flag so recreation can restore them without the intent.
        outState.putLong(KEY_CONTRACT_DAY_ID, _contractDayId);
        outState.putBoolean(KEY_CONTRACT_DAY_ENABLED, _isEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (R.id.action_note == item.getItemId()) {
            // Opens notes for this item, and the call still goes on to the superclass.
            startActivity(new Intent(this, NotesActivity.class).putExtra("extra_contract_item_id", _contractDay.getPk()));
        }

        return super.onOptionsItemSelected(item);
    }
}
