/*
 * Shows the community site in a WebView after logging in for the user. onCreateView decrypts the
 * stored email and password with Crypto and posts them as JSON, with an optional page address set
 * through setUrl, to the community address. It then loads the returned HTML into the view, and a
 * progress dialog stays up until a page finishes. getInstance hands out one shared instance. The
 * forward item's state lives in _forwardEnabled: goBack turns it on when it creates forward
 * history, following a link or running out of forward entries turns it off, and each change
 * rebuilds the options menu.
 */
package com.welmenia.phone.android.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmenia.phone.android.Crypto;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.window.BaseFragment;
import com.welmenia.phone.android.window.WebViewFragment;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityFragment extends BaseFragment implements WebViewFragment {

    public static final String EXTRA_KEY_URL = "extra_key_url";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String MIME_HTML = "text/html";
    /**
     * The one instance getInstance returns, so a setUrl call on it affects the next onCreateView.
     */
    private static final CommunityFragment INSTANCE = new CommunityFragment();
    private WebView _webView;
    /**
     * Sent with the next login post, then cleared, so later view creations open the default page.
     */
    private String _url;
    /**
     * The menu is built from this flag rather than by asking the WebView, so each history change
     * must update it and invalidate the menu.
     */
    private boolean _forwardEnabled;
    private ProgressDialog progress;

    public CommunityFragment() {
        _fragmentId = MainActivity.FRAGMENT_ID_COMMUNITY;
    }

    public static CommunityFragment getInstance() {
        return INSTANCE;
    }

    public void setUrl(String url) {
        _url = url;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set here because getString needs the fragment to be attached.
        _title = getString(R.string.community);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _webView = (WebView) inflater.inflate(R.layout.fragment_community, container, false);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Closes the dialog opened in onCreateView once the page has loaded.
                progress.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Following a link starts a new history entry, which drops forward history, so the
                // forward item is turned off.
                if (_forwardEnabled) {
                    _forwardEnabled = false;
                    getActivity().invalidateOptionsMenu();
                }
                // false lets the WebView load the link itself.
                return false;
            }
        });

        progress = new ProgressDialog(getActivity());
        progress.setMessage("Loading page...");
        progress.setCancelable(true);
        progress.show();

        // The preferences are read through the activity, which still serves them once the fragment
        // is detached.
        final Activity activity = getActivity();
        // The login post runs off the main thread; onPostExecute then fills the WebView on the
        // main thread.
        new AsyncTask<Void, Void, String>() {

            private HttpPost _post;

            @Override
            protected String doInBackground(Void... params) {
                String data = null;
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    String salt = preferences.getString("key_salt", "");
                    String encryptedPassword = preferences.getString("key_password", "");
                    String encryptedEmail = preferences.getString("key_email", "");
                    String iv = preferences.getString("key_iv", "");

                    // Email and password are both decrypted with the same key and IV, the key
                    // derived from the stored salt; a GeneralSecurityException skips to the outer
                    // catch and the result stays null.
                    byte[] ivBytes = Crypto.fromBase64(iv);
                    SecretKey key = Crypto.getKey(Crypto.fromBase64(salt));
                    String password = Crypto.decrypt(encryptedPassword, key, ivBytes);
                    String email = Crypto.decrypt(encryptedEmail, key, ivBytes);

                    JSONObject parameters = new JSONObject();
                    // getString throws IllegalStateException once the fragment is detached, so
                    // this first lookup serves as the attachment check.
                    try {
                        parameters.put(getString(R.string.community_json_post_username), email);
                    } catch (IllegalStateException ise) {
                        // Detached: the activity taken with the view starts the main screen, and
                        // nothing is posted.
                        cancel(true);
                        activity.startActivity(new Intent(activity, MainActivity.class));
                        cancel(true);
                        return null;
                    }
                    parameters.put(getString(R.string.community_json_post_password), password);
                    // The address is used once and then cleared.
                    if(_url != null) {
                        parameters.put(getString(R.string.community_json_post_url), _url);
                        _url = null;
                    }

                    StringEntity entity = new StringEntity(parameters.toString());
                    entity.setContentType(CONTENT_TYPE_JSON);

                    _post = new HttpPost(getString(R.string.community_url));
                    _post.setEntity(entity);

                    HttpResponse response = new DefaultHttpClient().execute(_post);
                    // BasicResponseHandler returns the body as a string, or throws an IOException
                    // for a status of 300 or more, which leaves data null.
                    data = new BasicResponseHandler().handleResponse(response);
                } catch (GeneralSecurityException | JSONException | IOException e) {
                }

                return data;
            }

            // Runs on the main thread; d is null when any step of the post failed.
            @Override
            protected void onPostExecute(String d) {
                // The server's page, with the community address as its base
                _webView.loadDataWithBaseURL("http://community.example", d, MIME_HTML, "UTF-8", null);
            }
        }.execute();

        // Returned at once; the page content arrives later through onPostExecute.
        return _webView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.webview, menu);
        super.onCreateOptionsMenu(menu, inflater);

        if (!_forwardEnabled) {
            // The drawable is mutated before tinting, so the gray filter stays on this copy and
            // not on the shared icon.
            menu.findItem(R.id.action_forward).getIcon().mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        menu.findItem(R.id.action_forward).setEnabled(_forwardEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.action_refresh:
                _webView.reload();
                break;
            case R.id.action_forward:
                // Moves forward one step; if that used up the forward history, the item is turned
                // off.
                if (_webView.canGoForward()) {
                    _webView.goForward();
                }
                if (!_webView.canGoForward()) {
                    _forwardEnabled = false;
                    getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                // Any other item goes to BaseFragment, whose answer is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean canGoBack() {
        return _webView.canGoBack();
    }

    @Override
    public void goBack() {
        boolean shouldInvalidateOptionsMenu = false;
        // Checked before going back: with no forward entry, the step back creates one, so the item
        // is turned on. Otherwise the flag is left as it is.
        if (!_webView.canGoForward()) {
            _forwardEnabled = true;
            shouldInvalidateOptionsMenu = true;
        }
        _webView.goBack();
        // Rebuilt after goBack so onCreateOptionsMenu reads the new flag.
        if (shouldInvalidateOptionsMenu) {
            getActivity().invalidateOptionsMenu();
        }
    }
}
