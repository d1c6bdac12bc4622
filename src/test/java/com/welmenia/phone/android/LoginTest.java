/*
 * Drives the login and registration screens under Robolectric against the test back end: a
 * registration then a login that opens MainActivity, refusals that keep the user out, and a
 * request that cannot reach any server. Each test enters through openLogin, and because sign-in
 * answers asynchronously, results are awaited with TestSupport.idleUntil rather than read right
 * after a click.
 */
package com.welmenia.phone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Registration and the later login each start the next screen, but only the login's intent has
     * extra_first_run true; the login also swaps in a new token and keeps the credentials
     * encrypted.
     */
    @Test
    public void registerThenLogInOpensMainWithTheFirstRunNotice() throws Exception {
        // A nanoTime suffix makes the address new on every run, so registration is not refused as
        // a duplicate.
        String email = "new" + System.nanoTime() + "@example.com";
        LoginActivity login = openLogin();
        login.findViewById(R.id.button_register).performClick();
        type(login, R.id.register_email, email);
        type(login, R.id.register_password, "secret123");
        type(login, R.id.register_confirm_password, "secret123");
        ((CheckBox) login.findViewById(R.id.terms_and_conditions)).setChecked(true);
        login.findViewById(R.id.button_register_action).performClick();
        assertFalse(awaitStart(login).getBooleanExtra("extra_first_run", false));
        assertEquals("secret123", TestSupport.backEnd().password(email));
        // Kept to show below that the login replaces this token.
        String registered = TestSupport.preferences().getString(LoginActivity.KEY_USER_TOKEN, null);

        // Built directly rather than through openLogin, which would reset the process state first.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_login).performClick();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, "secret123");
        login.findViewById(R.id.button_login_action).performClick();
        Intent next = awaitStart(login);
        assertTrue(next.getBooleanExtra("extra_first_run", false));

        SharedPreferences preferences = TestSupport.preferences();
        assertNotNull(registered);
        assertNotEquals(registered, preferences.getString(LoginActivity.KEY_USER_TOKEN, null));
        // The address is stored, but not as plain text.
        assertNotEquals(email, preferences.getString(Crypto.KEY_EMAIL, null));
        byte[] iv = Crypto.fromBase64(preferences.getString(Crypto.KEY_IV, null));
        // The key is rebuilt from the stored salt and used with the stored IV to read both
        // credentials back.
        SecretKey key = Crypto.getKey(Crypto.fromBase64(preferences.getString(Crypto.KEY_SALT, null)));
        assertEquals(email, Crypto.decrypt(preferences.getString(Crypto.KEY_EMAIL, null), key, iv));
        assertEquals("secret123", Crypto.decrypt(preferences.getString(Crypto.KEY_PASSWORD, null), key, iv));

        // Started with the login's intent, MainActivity stays open, unlike in openLogin, and shows
        // the dialog_no_sync notice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.dialog_no_sync), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Three refusals in turn on one LoginActivity, each showing its reason, and at the end no
     * token is stored.
     */
    @Test
    public void refusalsKeepTheUserOutAndShowTheReason() {
        // The account exists, so the later login is refused for its password alone.
        TestSupport.backEnd().register("known@example.com", "secret123");
        LoginActivity login = openLogin();
        login.findViewById(R.id.button_login).performClick();

        // An empty e-mail is caught on the form; nothing is sent.
        type(login, R.id.login_password, "secret123");
        login.findViewById(R.id.button_login_action).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.login_email)).getError().toString());
        assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());

        // A wrong password: the server's error and code.
        type(login, R.id.login_email, "known@example.com");
        type(login, R.id.login_password, "wrong-password");
        login.findViewById(R.id.button_login_action).performClick();
        AlertDialog dialog = awaitDialog();
        // The title is the screen's error title followed by the HTTP status in parentheses, and
        // the message is the server's text as sent.
        assertEquals(login.getString(R.string.login_dialog_title_error) + " (403)", shadowOf(dialog).getTitle().toString());
        assertEquals("Invalid email or password.", shadowOf(dialog).getMessage().toString());
        // Dismissed so the next awaitDialog waits for a new dialog instead of returning this one,
        // which would still be the latest.
        dialog.dismiss();

        // A session code at registration is refused: the back end grants none.
        login.onBackPressed();
        login.findViewById(R.id.button_register).performClick();
        type(login, R.id.register_email, "coded" + System.nanoTime() + "@example.com");
        type(login, R.id.register_password, "secret123");
        type(login, R.id.register_confirm_password, "secret123");
        type(login, R.id.session_id, "CODE-7");
        ((CheckBox) login.findViewById(R.id.terms_and_conditions)).setChecked(true);
        login.findViewById(R.id.button_register_action).performClick();
        dialog = awaitDialog();
        // Registration failures use their own title, here with status 422.
        assertEquals(login.getString(R.string.login_dialog_title_register_error) + " (422)", shadowOf(dialog).getTitle().toString());
        assertEquals("Session code CODE-7 is not valid.", shadowOf(dialog).getMessage().toString());
        assertNull(TestSupport.preferences().getString(LoginActivity.KEY_USER_TOKEN, null));
    }

    /**
     * With no server reachable, the dialog has the generic message and no status in its title, and
     * the form is shown again.
     */
    @Test
    public void anUnreachableBackEndEndsInTheGenericErrorAndTheFormComesBack() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.button_login).performClick();
        type(login, R.id.login_email, "known@example.com");
        type(login, R.id.login_password, "secret123");
        // every request goes through a proxy at a port where nothing listens
        int closed;
        // Port 0 lets the system pick a free loopback port; closing the socket leaves that port
        // with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        ProxySelector system = ProxySelector.getDefault();
        // Every request is routed through a proxy at that port, so the connection is refused.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), closed)));
        AlertDialog dialog;
        try {
            login.findViewById(R.id.button_login_action).performClick();
            dialog = awaitDialog();
        } finally {
            // Restored even when the wait fails, so later tests use the normal proxy settings.
            ProxySelector.setDefault(system);
        }
        assertEquals(login.getString(R.string.login_dialog_title_error), shadowOf(dialog).getTitle().toString());
        assertEquals(login.getString(R.string.dialog_message_internet_unknown_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }

    /**
     * The first launch of a new process: MainActivity finds no token, opens the login screen and finishes (a device
     * then neither starts nor resumes it).
     */
    static LoginActivity openLogin() {
        TestSupport.resetProcessState();
        TestSupport.backEnd();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        // The intent MainActivity started before finishing builds the LoginActivity, taken through
        // setup to a resumed screen.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Replaces the whole text, so a second call on a field, as with the wrong password, leaves
     * only the new value.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the sign-in and the content sync behind it are done and the next screen is started. */
    static Intent awaitStart(Activity activity) {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is stored on the same call
        // that finds it.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static AlertDialog awaitDialog() {
        // Requiring isShowing skips a dialog that was already dismissed, so each call waits for a
        // newly shown one.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
