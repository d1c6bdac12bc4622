/*
 * Lets the user write and send a contract letter. onCreate prefills the recipients from a resource
 * address plus the consultant and accountability partner emails stored in settings, and hides the
 * community option unless the language is English. It also builds a Retrofit client for the API
 * address. Submit posts the letter with the user token, a middle or end letter type chosen by the
 * intent's final flag, the recipients and both check boxes. EvaluationCallback reports the outcome
 * in a dialog. Pressing back marks the callback cancelled, so a late answer shows nothing.
 */
package com.welmenia.phone.android.contract;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;

import com.google.gson.Gson;
import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;
import com.welmenia.phone.android.retrofit.entities.UserEvaluation;
import com.welmenia.phone.android.retrofit.requests.EvaluationPost;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.welmenia.phone.android.window.SubActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContractEvaluationActivity extends SubActivity {

    /**
     * Set by ContractDayActivity; when it is missing, the letter is sent as a middle letter.
     */
    static final String KEY_IS_FINAL_EVALUATION = "key_is_final_evaluation";
    /**
     * One callback serves every submit press; onBackPressed cancels it and sets it to null.
     */
    private EvaluationCallback _evaluationCallback;

    /**
     * Shows the server's answer in a dialog unless cancel was called first; the flag is checked
     * before any dialog is built, since the activity may already be leaving.
     */
    private class EvaluationCallback implements Callback<GeneralResponse> {

        private boolean _cancel;

        protected void cancel() {
            _cancel = true;
        }

        protected boolean isCancelled() {
            return _cancel;
        }

        @Override
        public void success(GeneralResponse generalResponse, Response response) {

            if (!_cancel) {
                // The success dialog's OK button closes this screen.
                new CustomAlertDialogBuilder(ContractEvaluationActivity.this)
                        .setTitle(R.string.contract_letter_success_title)
                        .setMessage(R.string.contract_letter_success_body)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Logged even when cancelled; only the dialogs depend on the flag.
            Log.e("Failure sending letter.");

            if (!isCancelled()) {
                // A response means the server answered with an error status, and its body is read
                // to find the message.
                if (retrofitError.getResponse() != null) {

                    try {
                        BufferedReader r = new BufferedReader(new InputStreamReader(retrofitError.getResponse().getBody().in()));
                        StringBuilder buffer = new StringBuilder();
                        String line;
                        // Lines are joined without separators, which leaves a JSON body intact.
                        while ((line = r.readLine()) != null) {
                            buffer.append(line);
                        }
                        r.close();
                        Log.e("Failure JSON: " + buffer.toString());

                        // The error body is parsed as a GeneralResponse, and its message becomes
                        // the dialog text.
                        GeneralResponse fail = new Gson().fromJson(buffer.toString(), GeneralResponse.class);
                        new CustomAlertDialogBuilder(ContractEvaluationActivity.this)
                                .setTitle(R.string.contract_dialog_title_send_fail)
                                .setMessage(fail.message).show();
                    } catch (Exception e) {
                        // An unreadable body, one that is not JSON (an error page) or an empty one
                        Log.e("Couldn't parse exception.", e);
                        new CustomAlertDialogBuilder(ContractEvaluationActivity.this)
                                .setTitle(R.string.contract_dialog_title_send_fail)
                                .setMessage(R.string.dialog_message_internet_unknown_error).show();
                    }

                } else {
                    // No answer at all, e.g. no network connection
                    Log.e("No response.", retrofitError);
                    new CustomAlertDialogBuilder(ContractEvaluationActivity.this)
                            .setTitle(R.string.contract_dialog_title_send_fail)
                            .setMessage(R.string.dialog_message_internet_unknown_error).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_letter);

        // false when the extra is absent, which selects the middle letter type at submit.
        final boolean isFinalEvaluation = getIntent().getBooleanExtra(KEY_IS_FINAL_EVALUATION, false);
        getActionBar().setTitle(R.string.contract_send_letter);

        final EditText recipients = (EditText) findViewById(R.id.contract_recipient_emails);
        final Checkable sendMeCopy = (Checkable) findViewById(R.id.contract_cc_letter);
        final EditText letter = (EditText) findViewById(R.id.contract_letter);
        final Checkable sendToCommunity = (Checkable) findViewById(R.id.contract_post_community);

        // The option is hidden and also unchecked, so a hidden box never sends true.
        if (!MainActivity.getLanguageCode().equals("en")) {
            // Only allow posting to community for English letters.
            ((View) sendToCommunity).setVisibility(View.GONE);
            sendToCommunity.setChecked(false);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        StringBuilder sb = new StringBuilder();
        // The resource address comes first, and each non-empty stored address follows after ", ".
        // For example, with only a consultant email set, the text is the resource address, a
        // comma, then that email.
        sb.append(getString(R.string.contract_email_fc_letter));

        // The default is null, and TextUtils.isEmpty treats null and "" alike, so unset and blank
        // settings are both skipped.
        String consultantEmail = preferences.getString(getString(R.string.setting_key_consultant_email), null);
        if (!TextUtils.isEmpty(consultantEmail)) {
            sb.append(", ");
            sb.append(consultantEmail);
        }
        String accountabilityPartnerEmail = preferences.getString(getString(R.string.setting_key_accountability_partner), null);
        if (!TextUtils.isEmpty(accountabilityPartnerEmail)) {
            sb.append(", ");
            sb.append(accountabilityPartnerEmail);
        }

        recipients.setText(sb.toString());

        // Built once per onCreate and reused by every submit press.
        final EvaluationPost evaluation = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.api_url))
                .build()
                .create(EvaluationPost.class);

        // Created here so that onBackPressed can cancel it.
        _evaluationCallback = new EvaluationCallback();

        Button submit = (Button) findViewById(R.id.contract_submit_letter);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every field is read at press time, so edits made after the screen opened are
                // sent. The token comes from preferences on each press and is null when it has not
                // been stored.
                evaluation.submit(getString(R.string.api_version_1),
                        getString(R.string.api_resource_users),
                        getString(R.string.api_action_submit_contract_letter),
                        MainActivity.getLanguageCode(),
                        new UserEvaluation(PreferenceManager.getDefaultSharedPreferences(ContractEvaluationActivity.this).getString("key_user_token", null),
                                letter.getText().toString(), getString(isFinalEvaluation ? R.string.api_letter_end : R.string.api_letter_middle),
                                recipients.getText().toString(), sendToCommunity.isChecked(), sendMeCopy.isChecked()),
                        _evaluationCallback);
            }
        });
    }

    @Override
    public void onBackPressed() {

        if (_evaluationCallback != null) {
            // Only the flag is set; any request already sent carries on, and its answer is
            // ignored.
            _evaluationCallback.cancel();
            _evaluationCallback = null;
        }

        super.onBackPressed();
    }
}
