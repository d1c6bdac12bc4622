/*
 * Shows one insight's question and answer, looked up by the key passed in the launching intent
 * under KEY_INSIGHT_ID.
 */
package com.welmenia.phone.android.insights;

import android.os.Bundle;
import android.widget.TextView;

import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.SubActivity;

import java.sql.SQLException;

public class InsightActivity extends SubActivity {

    static final String KEY_INSIGHT_ID = "key_insight_id";

    private Insight _insight;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insights);

        // A missing extra yields 0, which matches a row only if some insight has key 0; on
        // SQLException the stack trace is printed and _insight stays null.
        long insightId = getIntent().getLongExtra(KEY_INSIGHT_ID, 0);
        try {
            _insight =
                    ApplicationController.getHelper().getInsightDao().queryForId(insightId);
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        ((TextView) findViewById(R.id.insight_question)).setText(_insight.getQuestion());
        ((TextView) findViewById(R.id.insight_answer)).setText(_insight.getAnswer());
    }
}
