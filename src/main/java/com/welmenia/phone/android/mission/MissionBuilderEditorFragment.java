/*
 * Lets the user read, edit and share a mission statement kept in the default SharedPreferences
 * under PREFERENCE_MB_STATEMENT. onResume shows the saved statement, or builds one from the stored
 * questionnaire answers with a string template. It then saves that text and wires the share button
 * to a Retrofit POST, whose MissionCallback reports the outcome in a dialog. The edit dialog
 * overwrites the saved text, while returning to the questions deletes it and swaps in
 * MissionBuilderFragment. onPause marks the pending callback cancelled so that a late reply shows
 * nothing.
 */
package com.welmenia.phone.android.mission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;
import com.welmenia.phone.android.retrofit.entities.UserMission;
import com.welmenia.phone.android.retrofit.requests.MissionPost;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;
import com.welmenia.phone.android.window.ShareableBaseFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MissionBuilderEditorFragment extends ShareableBaseFragment {
    private Activity _activity;
    private TextView _statement;
    private InputMethodManager _inputMethodManager;
    private SharedPreferences _preferences;
    /**
     * Callback for share requests made during the current visit; it is null from onPause until the
     * next onResume.
     */
    private MissionCallback _missionCallback;
    private MissionPost _missionPost;
    /**
     * Created once when the class loads, and getInstance always returns this same object, so its
     * fields carry over between uses and are reassigned by onAttach, onCreateView and onResume.
     */
    private static final MissionBuilderEditorFragment INSTANCE = new MissionBuilderEditorFragment(); // Singleton instance
    /**
     * Key read or written by onResume, the edit dialog, the return button and getShareableContent.
     */
    private static final String PREFERENCE_MB_STATEMENT = "preference_mb_statement";

    public MissionBuilderEditorFragment() {
        _fragmentId = MainActivity.FRAGMENT_ID_MISSION;
    }

    public static MissionBuilderEditorFragment getInstance() {
        return INSTANCE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the dialogs and the edit box that click handlers build later.
        _activity = activity;
        _title = getString(R.string.mission_builder);
        _preferences = PreferenceManager.getDefaultSharedPreferences(_activity);
        _inputMethodManager = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // _statement is looked up here and filled in onResume, which runs after this view exists.
        View view = inflater.inflate(R.layout.fragment_mission_editor, container, false);

        // Setup mission statement textview
        _statement = (TextView) view.findViewById(R.id.mission_statement);

        // Handle edit mission statement button
        view.findViewById(R.id.edit_mission_statement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh, transparent, multi-line edit box is made on each click and pre-filled
                // with the statement now shown.
                final EditText editText = new EditText(_activity);
                editText.setBackgroundColor(_activity.getResources().getColor(android.R.color.transparent));
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setText(_statement.getText());

                new CustomAlertDialogBuilder(_activity)
                        .setTitle(R.string.mission_builder_edit_mission_statement_button)
                        .setView(editText)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The text is saved before the view is updated, so the edit is
                                // what onResume and sharing use next.
                                if (editText.getText() != null) {
                                    _preferences.edit().putString(PREFERENCE_MB_STATEMENT,
                                            editText.getText().toString()).apply();
                                }
                                _statement.setText(editText.getText().toString());
                                // Hides the keyboard that was forced open below; the cancel button
                                // does the same.
                                _inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                _inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            }
                        })
                        .show();

                // Present keyboard
                editText.requestFocus();
                // Opens the keyboard with focus already in the edit box, right after the dialog
                // appears.
                _inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        // Handle return to questions button
        view.findViewById(R.id.return_questions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close the keyboard
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before the warning dialog appears.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Show a warning if the user is about to lose their statement
                // Callback: return to questions
                new CustomAlertDialogBuilder(getActivity())
                        .setTitle(R.string.mission_builder_dialog_lose_edits_title)
                        .setMessage(R.string.mission_builder_dialog_lose_edits_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The saved statement is dropped, so the next one is built again
                                // from the answers, which is what the warning dialog is about.
                                _preferences.edit().remove(PREFERENCE_MB_STATEMENT).apply();
                                // Replaces this screen inside R.id.container without adding a
                                // back-stack entry, so Back does not return here.
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.container, MissionBuilderFragment.getInstance())
                                        .commit();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The old callback is marked cancelled rather than detached: Retrofit still delivers the
        // reply to it, but both of its methods then return without showing a dialog. Clearing the
        // field leaves onResume to create a fresh one.
        if (_missionCallback != null) {
            _missionCallback.cancel();
            _missionCallback = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The saved statement, edited or not, is shown; only when none is saved is it built from
        // the stored answers. The template must take these 19 strings in this order; an answer
        // never given becomes "".
        _statement.setText(_preferences.getString(PREFERENCE_MB_STATEMENT, String.format(
                getResources().getString(R.string.mission_builder_algorithm),
                _preferences.getString("preference_mb_one_one", ""),
                _preferences.getString("preference_mb_one_two", ""),
                _preferences.getString("preference_mb_two_one", ""),
                _preferences.getString("preference_mb_two_two", ""),
                _preferences.getString("preference_mb_three_one", ""),
                _preferences.getString("preference_mb_four_one", ""),
                _preferences.getString("preference_mb_five_one", ""),
                _preferences.getString("preference_mb_six_one", ""),
                _preferences.getString("preference_mb_seven_one", ""),
                _preferences.getString("preference_mb_eight_one", ""),
                _preferences.getString("preference_mb_eight_two", ""),
                _preferences.getString("preference_mb_eight_three", ""),
                _preferences.getString("preference_mb_nine_two", ""),
                _preferences.getString("preference_mb_nine_four", ""),
                _preferences.getString("preference_mb_nine_six", ""),
                _preferences.getString("preference_mb_ten_one", ""),
                _preferences.getString("preference_mb_ten_two", ""),
                _preferences.getString("preference_mb_ten_three", ""),
                _preferences.getString("preference_mb_ten_four", ""))));

        // Save the new mission statement
        _preferences.edit().putString(PREFERENCE_MB_STATEMENT, _statement.getText().toString()).apply();

        // Retrofit
        _missionPost = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.api_url))
                .build().create(MissionPost.class);
        // A new, uncancelled callback for this visit; the share listener reads the field when
        // clicked, so a click always uses the current callback.
        _missionCallback = new MissionCallback();

        // Set on every resume, and each call replaces the listener from the previous visit.
        getView().findViewById(R.id.share_community).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Posts the statement as currently shown, together with the stored user token
                    // (null when none is stored), to the path built from the version, resource and
                    // action strings, along with the app's language code.
                    _missionPost.submit(
                            getString(R.string.api_version_1),
                            getString(R.string.api_resource_users),
                            getString(R.string.api_action_submit_mission_statement),
                            MainActivity.getLanguageCode(),
                            new UserMission(
                                    _preferences.getString("key_user_token", null),
                                    _statement.getText().toString()),
                            _missionCallback);
            }
        });

        // Community sharing is only offered for English
        if (!MainActivity.getLanguageCode().equals("en")) {
            getView().findViewById(R.id.share_community).setVisibility(View.GONE);
            getView().findViewById(R.id.share_community_label).setVisibility(View.GONE);
        }
    }

    /* Share Button Implementation */
    @Override
    public String getShareableTitle() {
        return getString(R.string.mission_share_title);
    }

    @Override
    public String getShareableSubject() {
        return getString(R.string.mission_share_subject);
    }

    @Override
    public String getShareableContent() {
        // The saved statement, or "" when none is saved, as right after returning to the
        // questions.
        return _preferences.getString(PREFERENCE_MB_STATEMENT, "");
    }

    /**
     * One instance per resume; _cancel starts false and is set only through cancel, which onPause
     * calls.
     */
    private class MissionCallback implements Callback<GeneralResponse> {
        private boolean _cancel;
        protected void cancel() { _cancel = true; }
        protected boolean isCancelled() { return _cancel; }

        @Override
        public void success(GeneralResponse generalResponse, Response response) {
            // Nothing is shown if the fragment paused before the reply arrived.
            if (!_cancel) {
                new CustomAlertDialogBuilder(getActivity())
                        .setTitle(R.string.mission_share_success_title)
                        .setMessage(R.string.mission_share_success_body)
                        .show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failure that arrives after onPause is dropped without any dialog.
            if (_cancel) return;
            try {
                // With no HTTP response, as with a network failure, the generic error below.
                if (error.getResponse() == null) throw error;
                // Reads the error body line by line into one string; the line breaks are dropped,
                // which does not change how JSON parses.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        error.getResponse().getBody().in()));
                StringBuilder out = new StringBuilder();
                String newLine;
                while ((newLine = reader.readLine()) != null) {
                    out.append(newLine);
                }
                reader.close();

                // For a JSON body with a message field, the dialog shows that server-supplied text
                // rather than a generic one.
                GeneralResponse response = new Gson().fromJson(out.toString(), GeneralResponse.class);
                new CustomAlertDialogBuilder(getActivity())
                        .setTitle(R.string.mission_builder_dialog_title_send_fail)
                        .setMessage(response.message)
                        .show();
            } catch (Exception e) {
                // No response, or an error body that could not be read or is not JSON shaped like
                // GeneralResponse (an error page, an empty body): a generic connection error.
                new CustomAlertDialogBuilder(getActivity())
                        .setTitle(R.string.mission_builder_dialog_title_send_fail)
                        .setMessage(R.string.dialog_message_internet_unknown_error)
                        .show();
            }
        }
    }
}
