/*
 * Presents a start view that fades to a login form or a registration form, checks the entered
 * fields, and sends them through a Retrofit interface to the users API. A shared callback base,
 * specialised per form, handles the reply. On success it stores the token, user settings, session
 * codes, permissions and the encrypted credentials in the default shared preferences, then hands a
 * Runnable to DatabaseUpdater that opens the main screen. mEmail and mPassword are captured at
 * submit time and read later by the callback, so each new submission overwrites them. The back key
 * cancels a pending request by flag and steps the views back toward the start view.
 */
package com.welmenia.phone.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;
import com.welmenia.phone.android.retrofit.entities.LoginSuccess;
import com.welmenia.phone.android.retrofit.entities.UserLogin;
import com.welmenia.phone.android.retrofit.requests.LoginPost;
import com.welmenia.phone.android.widget.CustomAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity {

    public final static String BASE_TIMEZONE = "America/Detroit";
    /**
     * The 'T' and 'Z' are quoted literals, so a formatter built from this pattern prints a fixed Z
     * rather than the zone offset.
     */
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Preference key under which the server token is stored after a successful login or
     * registration.
     */
    public final static String KEY_USER_TOKEN = "key_user_token";
    /**
     * Minimum password length in characters, enforced by both forms: "abcd" (4) is rejected and
     * "abcde" (5) passes.
     */
    public final static int MIN_PASSWORD_LENGTH = 5;

    /**
     * Holds the credentials of the form submitted last; the callback encrypts these fields on
     * success, so they must still match the pending request when it answers.
     */
    private String mEmail;
    private String mPassword;

    /**
     * These four containers are swapped by fadeViews, and onBackPressed decides what to do from
     * which one is VISIBLE.
     */
    private View mMainView;
    private View mLoginForm;
    private View mRegisterForm;
    private View mLoginStatus;
    private TextView mLoginStatusMessage;

    private EditText mLoginEmail;
    private EditText mLoginPassword;

    private EditText mRegisterEmail;
    private EditText mRegisterPassword;
    private EditText mRegisterConfirmPassword;
    private EditText mConsultantEmail;
    private EditText mSessionId;
    private CheckBox mNewsletter;
    private CheckBox mTerms;

    /**
     * Duration in milliseconds of every fade, read in onCreate from the platform's short animation
     * setting.
     */
    private int shortAnimationTime;

    /**
     * Editor over the default shared preferences, created once in onCreate and shared by
     * saveCodesAndPermissions and the callbacks; each batch of writes ends with apply.
     */
    private SharedPreferences.Editor _preferenceEditor;

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session tracking, paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the three-letter ISO language code of the default locale.
        android.util.Log.i("LANG", Locale.getDefault().getISO3Language());
        setContentView(R.layout.activity_login);

        shortAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Created before any request can start, so a callback always finds an editor when a reply
        // arrives.
        _preferenceEditor = preferences.edit();

        // The setup methods only look up views and attach listeners, so they must run after
        // setContentView has inflated the layout.
        setUpMainView();
        setUpLoginForm();
        setUpRegisterForm();

        ApplicationController.copyDbFile();
    }

    private void setUpMainView() {
        mMainView = findViewById(R.id.login_main);
        mLoginForm = findViewById(R.id.login_form);
        mRegisterForm = findViewById(R.id.register_form);
        mLoginStatus = findViewById(R.id.login_status);
        mLoginStatusMessage = (TextView) findViewById(R.id.login_status_message);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // fadeViews takes the view to show first, so the login form fades in while the start
            // view fades out.
            fadeViews(mLoginForm, mMainView);
            }
        });

        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            fadeViews(mRegisterForm, mMainView);
            }
        });

    }

    private void setUpLoginForm() {
        mLoginEmail = (EditText) findViewById(R.id.login_email);
        mLoginPassword = (EditText) findViewById(R.id.login_password);
        mLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Login is triggered by the layout's login IME action or by IME_NULL, which is
                // sent for the Enter key; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forgot-password URL from resources in whatever app handles
                // ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgot_password_url))));
            }
        });
        findViewById(R.id.button_login_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    private void setUpRegisterForm() {
        mRegisterEmail = (EditText) findViewById(R.id.register_email);
        mRegisterPassword = (EditText) findViewById(R.id.register_password);
        mRegisterConfirmPassword = (EditText) findViewById(R.id.register_confirm_password);
        mConsultantEmail = (EditText) findViewById(R.id.consultant_email);
        mSessionId = (EditText) findViewById(R.id.session_id);
        mNewsletter = (CheckBox) findViewById(R.id.newsletter_signup);
        mTerms = (CheckBox) findViewById(R.id.terms_and_conditions);

        // Each description label opens an explanatory dialog; only the newsletter dialog adds a
        // second button, which links to the privacy policy.
        findViewById(R.id.consultant_email_description).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new CustomAlertDialogBuilder(LoginActivity.this)
                        .setTitle(R.string.consultant_email_dialog_title)
                        .setMessage(R.string.consultant_email_dialog_message)
                        .show();
            }
        });

        findViewById(R.id.session_id_description).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new CustomAlertDialogBuilder(LoginActivity.this)
                        .setTitle(R.string.login_dialog_title_session_id)
                        .setMessage(R.string.login_dialog_message_session_id).show();
            }
        });

        findViewById(R.id.newsletter_signup_description).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new CustomAlertDialogBuilder(LoginActivity.this)
                        .setTitle(R.string.newsletter_dialog_title)
                        .setMessage(R.string.newsletter_dialog_message)
                        .setPositiveButton(R.string.newsletter_privacy_policy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.newsletter_privacy_url))));
                            }
                        })
                        .setNegativeButton(android.R.string.ok, null)
                        .show();
            }
        });

        findViewById(R.id.terms_and_conditions_description).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The terms label opens the terms-of-use URL externally instead of showing a
                // dialog.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tou_url))));
            }
        });

        findViewById(R.id.button_register_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        // Returning true lets the inflated login menu be shown.
        return true;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        mLoginEmail.setError(null);
        // Clearing old errors first means only the problems found in this attempt stay marked.
        mLoginPassword.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mLoginEmail.getText().toString();
        mPassword = mLoginPassword.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before validating, so error popups and the progress view are not
        // covered.
        imm.hideSoftInputFromWindow(mLoginEmail.getWindowToken(), 0);

        // cancel records any failure, and focusView ends on the last failing field checked. Email
        // is checked after password, so an email error takes focus over a password error.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mLoginPassword.setError(getString(R.string.error_field_required));
            focusView = mLoginPassword;
            cancel = true;
        } else if (mPassword.length() < MIN_PASSWORD_LENGTH) {
            mLoginPassword.setError(getString(R.string.error_invalid_password));
            focusView = mLoginPassword;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mLoginEmail.setError(getString(R.string.error_field_required));
            focusView = mLoginEmail;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
            mLoginEmail.setError(getString(R.string.error_invalid_email));
            focusView = mLoginEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The status view is shown before the request starts, so a back press during the
            // request finds mLoginStatus VISIBLE and can cancel it.
            mLoginStatusMessage.setText(R.string.login_progress_signing_in);
            fadeViews(mLoginStatus, mLoginForm);

            // A new adapter is built on every attempt, pointed at the api_url resource; BASIC
            // logging records request lines and response status.
            final RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.api_url))
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();
            final LoginPost login = restAdapter.create(LoginPost.class);
            // Kept in a field so onBackPressed can flag it cancelled; the HTTP request itself
            // keeps running.
            _loginCallback = new LoginCallback();
            // Login and registration call the same LoginPost.login method and differ only in the
            // action segment and the body. Passing a Callback makes the call asynchronous, so this
            // method returns at once.
            login.login(getString(R.string.api_version_1), getString(R.string.api_resource_users), getString(R.string.api_action_login),
                    MainActivity.getLanguageCode(), new UserLogin(mEmail, mPassword), _loginCallback);
        }
    }

    /**
     * Runs the same email and password checks as attemptLogin, adds the confirmation match and the
     * terms checkbox, then posts to the register action.
     */
    private void attemptRegister() {
        // Reset errors.
        mRegisterEmail.setError(null);
        mRegisterPassword.setError(null);
        mRegisterConfirmPassword.setError(null);
        mSessionId.setError(null);

        // Store values at the time of the registration attempt.
        mEmail = mRegisterEmail.getText().toString();
        mPassword = mRegisterPassword.getText().toString();
        // The consultant email and session id are sent as typed; neither is checked in this
        // method.
        final String confirmPassword = mRegisterConfirmPassword.getText().toString();
        final String consultantEmail = mConsultantEmail.getText().toString();
        final String sessionId = mSessionId.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mRegisterPassword.setError(getString(R.string.error_field_required));
            focusView = mRegisterPassword;
            cancel = true;
        } else if (mPassword.length() < MIN_PASSWORD_LENGTH) {
            mRegisterPassword.setError(getString(R.string.error_invalid_password));
            focusView = mRegisterPassword;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mRegisterEmail.setError(getString(R.string.error_field_required));
            focusView = mRegisterEmail;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
            mRegisterEmail.setError(getString(R.string.error_invalid_email));
            focusView = mRegisterEmail;
            cancel = true;
        }

        // This check runs even when the password is empty. An empty password with a non-empty
        // confirmation marks both fields, and focus goes to the confirmation field.
        if (!TextUtils.equals(mPassword, confirmPassword)) {
            mRegisterConfirmPassword.setError(getString(R.string.error_password_no_match));
            focusView = mRegisterConfirmPassword;
            cancel = true;
        }

        // The terms check comes last, so its focus overrides any field error; its dialog appears
        // at once, beside any field errors already set.
        if (!mTerms.isChecked()) {
            new CustomAlertDialogBuilder(this)
                    .setMessage(R.string.error_terms_not_checked)
                    .show();

            // Focus on the checkbox and don't worry about the other edittext fields
            focusView = mTerms;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Same hand-off as the login path, with the registration progress text and the
            // register form faded out.
            mLoginStatusMessage.setText(R.string.login_progress_register);
            fadeViews(mLoginStatus, mRegisterForm);

            final RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.api_url))
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();
            final LoginPost login = restAdapter.create(LoginPost.class);
            // Kept in a field so the back key can flag this request cancelled.
            _registerCallback = new RegisterCallback();
            login.login(getString(R.string.api_version_1), getString(R.string.api_resource_users), getString(R.string.api_action_register),
                    MainActivity.getLanguageCode(), new UserLogin(mEmail, mPassword, consultantEmail, mNewsletter.isChecked(), mTerms.isChecked(), sessionId),
                    _registerCallback);
        }
    }

    /**
     * Cross-fades two views over shortAnimationTime: the shown view goes to alpha 1 and the hidden
     * view goes to alpha 0, then becomes GONE when its animation ends.
     */
    private void fadeViews(final View viewToShow, final View viewToHide) {
        // Made VISIBLE before animating, since an alpha change is not drawn on a GONE view.
        viewToShow.setVisibility(View.VISIBLE);
        viewToShow.animate()
                .setDuration(shortAnimationTime)
                .alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToShow.setVisibility(View.VISIBLE);
                    }
                });

        // The outgoing view is made VISIBLE too, so its fade-out is drawn before the end listener
        // removes it.
        viewToHide.setVisibility(View.VISIBLE);
        viewToHide.animate()
                .setDuration(shortAnimationTime)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE takes the view out of the layout, which is what the visibility
                        // checks in onBackPressed rely on.
                        viewToHide.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // While the progress view shows, back cancels the pending request instead of navigating.
        // The callback is only flagged, so its later success or failure does nothing, and the form
        // that sent it fades back in.
        if (mLoginStatus.getVisibility() == View.VISIBLE) {
            if (_loginCallback != null) {
                // Cancel the login request
                _loginCallback.cancel();
                _loginCallback = null;
                fadeViews(mLoginForm, mLoginStatus);
                return;
            } else if (_registerCallback != null) {
                // Cancel the register request
                _registerCallback.cancel();
                _registerCallback = null;
                fadeViews(mRegisterForm, mLoginStatus);
                return;
            }
        }

        // If the login form is visible, the back button should go back to the main view
        if (mLoginForm.getVisibility() == View.VISIBLE) {
            fadeViews(mMainView, mLoginForm);
        } else if (mRegisterForm.getVisibility() == View.VISIBLE) {
            fadeViews(mMainView, mRegisterForm);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Splits the permission map. Keys whose value is "true" in any case go into the permissions
     * set. Four card-id keys with other values are parsed into named int preferences, and all
     * other keys are dropped. For example {"edit":"TRUE","cards_summary_id":"12","x":"false"}
     * gives permissions {"edit"} and summaryId=12.
     */
    public static void saveCodesAndPermissions(final SharedPreferences.Editor editor, final Set<String> codes, final Map<String, String> userPermissions) {
        // Save the permissions and all the codes
        final Set<String> permissions = new HashSet<>();

        if (userPermissions != null) {
            for (final String key : userPermissions.keySet()) {
                final String permissionValue = userPermissions.get(key);
                // A null value throws here, and a non-numeric card id throws NumberFormatException
                // from parseInt below; either ends the method before anything is applied.
                if (permissionValue.toLowerCase().equals("true")) {
                    permissions.add(key);
                } else {
                    if ("cards_summary_id".equals(key)) {
                        Log.d("Adding summary id " + permissionValue);
                        editor.putInt("summaryId", Integer.parseInt(permissionValue));
                    } else if ("cards_skills_id".equals(key)) {
                        Log.d("Adding skills id " + permissionValue);
                        editor.putInt("skillId", Integer.parseInt(permissionValue));
                    } else if ("cards_practice_id".equals(key)) {
                        Log.d("Adding practice id " + permissionValue);
                        editor.putInt("practiceId", Integer.parseInt(permissionValue));
                    } else if ("cards_foundation_id".equals(key)) {
                        Log.d("Adding foundation id " + permissionValue);
                        editor.putInt("foundationId", Integer.parseInt(permissionValue));
                    }
                }
            }
        }

        Log.d("Has permission for: ");
        for (final String permission : permissions) {
            Log.d("* " + permission);
        }

        editor.putStringSet("sessionCodes", codes);
        editor.putStringSet("permissions", permissions);
        // apply writes asynchronously; the success callback then writes more values through the
        // same editor and applies again.
        editor.apply();
    }

    /**
     * Base for both request callbacks. Success persists the session and opens the main screen, and
     * failure shows an error dialog. Subclasses only supply the form to return to, the error title
     * and the Intent to launch.
     */
    private abstract class LoginRegisterCallback implements Callback<LoginSuccess> {

        /**
         * Set only through cancel from onBackPressed; once true, success and failure both return
         * without touching the UI or preferences.
         */
        private boolean _cancel;

        protected void cancel() {
            _cancel = true;
        }

        protected boolean isCancelled() {
            return _cancel;
        }

        protected abstract View getPreviousView();

        protected abstract String getErrorTitle();

        /**
         * This method shadows Activity.getIntent inside the inner class. As a result,
         * startActivity(getIntent()) below launches the subclass's Intent, not the one that
         * started this activity.
         */
        protected abstract Intent getIntent();

        @Override
        public void success(final LoginSuccess loginSuccess, final Response response) {
            // Check if the user cancelled this request
            if (!_cancel) {
                // All four start as null and stay null if any crypto step throws; in that case
                // null strings are written for them below.
                String encryptedEmail = null;
                String encryptedPassword = null;
                String salt = null;
                String iv = null;

                try {
                    final byte[] saltBytes = Crypto.generateSalt();
                    final SecretKey key = Crypto.getKey(saltBytes);
                    final Cipher cipher = Crypto.getCipher();
                    // The IV length comes from the cipher's block size. Email and password are
                    // encrypted with the same key and IV, and the salt and IV are stored in Base64
                    // beside them.
                    final byte[] ivBytes = Crypto.generateIv(cipher.getBlockSize());

                    encryptedEmail = Crypto.encrypt(mEmail, key, ivBytes);
                    encryptedPassword = Crypto.encrypt(mPassword, key, ivBytes);
                    salt = Crypto.toBase64(saltBytes);
                    iv = Crypto.toBase64(ivBytes);
                } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                }

                // Codes and permissions are written and applied before the rest of the settings.
                saveCodesAndPermissions(_preferenceEditor, loginSuccess.user.session_codes, loginSuccess.user.permissions);

                // Stays "1" if the package lookup fails.
                String appVersion = "1";
                try {
                    final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (final PackageManager.NameNotFoundException e) {
                }
                Log.d("Login setting appVersion=" + appVersion);

                _preferenceEditor.putString(KEY_USER_TOKEN, loginSuccess.token)
                        .putString(getString(R.string.setting_key_accountability_partner), loginSuccess.user.accountability_partner)
                        .putString(getString(R.string.setting_key_consultant_email), loginSuccess.user.consultants_email)
                        .putString("week_start", convertWebDayOfWeekToJodaDayOfWeek(loginSuccess.user.first_day_of_week))
                        .putString("userCreatedAt", loginSuccess.user.created_at)
                        .putString("key_email", encryptedEmail)
                        .putString("key_password", encryptedPassword)
                        .putString("key_salt", salt)
                        .putString("key_iv", iv)
                        .putString("appVersion", appVersion)
                        .apply();

                // Only the status text changes here; the progress view stays up while the database
                // step runs.
                mLoginStatusMessage.setText(R.string.login_progress_creating_db);
                // The main screen is started, and this activity finished, only from the Runnable
                // given to DatabaseUpdater.onLogin, not directly from success.
                DatabaseUpdater.onLogin(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(getIntent());
                        finish();
                    }
                });
            }
        }

        /**
         * Only 0 is remapped, to 7; 1 to 6 pass unchanged, so 0 gives "7" and 3 gives "3".
         */
        private String convertWebDayOfWeekToJodaDayOfWeek(int first_day_of_week) {
            // Convert the day of week from 0-6 to 1-7 for Joda Time
            return Integer.toString(first_day_of_week == 0 ? 7 : first_day_of_week);
        }

        @Override
        public void failure(final RetrofitError retrofitError) {
            // Check if the user cancelled this request
            if (!_cancel) {
                try {
                    // Rethrowing inside the try sends an error that has no response, such as a
                    // network failure, to the generic dialog in the catch.
                    if (retrofitError.getResponse() == null) {
                        // No answer at all: the generic error below
                        throw retrofitError;
                    }
                    // Parse the error
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(retrofitError.getResponse().getBody().in()));

                    final StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    final GeneralResponse fail = new Gson().fromJson(buffer.toString(), GeneralResponse.class);

                    // The title is formatted from the resource with the subclass's error title and
                    // the server's response code, and the message is the server's error text.
                    new CustomAlertDialogBuilder(LoginActivity.this).setTitle(
                            String.format(getString(R.string.algorithm_dialog_title_error), getErrorTitle(), fail.response_code))
                            .setMessage(fail.error).show();
                } catch (Exception e) {
                    // Display the generic, unknown error
                    new CustomAlertDialogBuilder(LoginActivity.this).setTitle(getErrorTitle())
                            .setMessage(R.string.dialog_message_internet_unknown_error).show();
                }

                // On every failure that was not cancelled, the form that sent the request fades
                // back in over the status view.
                fadeViews(getPreviousView(), mLoginStatus);
            }
        }
    }

    private class LoginCallback extends LoginRegisterCallback {

        @Override
        protected View getPreviousView() {
            return mLoginForm;
        }

        @Override
        protected String getErrorTitle() {
            return getString(R.string.login_dialog_title_error);
        }

        @Override
        protected Intent getIntent() {
            // Only the login path adds extra_first_run=true; registration launches MainActivity
            // without it.
            return new Intent(LoginActivity.this, MainActivity.class).putExtra("extra_first_run", true);
        }
    }

    private class RegisterCallback extends LoginRegisterCallback {

        @Override
        protected View getPreviousView() {
            return mRegisterForm;
        }

        @Override
        protected String getErrorTitle() {
            return getString(R.string.login_dialog_title_register_error);
        }

        @Override
        protected Intent getIntent() {
            return new Intent(LoginActivity.this, MainActivity.class);
        }
    }

    /**
     * Set when each request starts and cleared only in onBackPressed; whichever one is non-null
     * tells the back key which request to cancel and which form to restore.
     */
    private LoginCallback _loginCallback;
    private RegisterCallback _registerCallback;

}
