/*
 * Robolectric tests of what the app shows on start. A launch with nothing stored forwards to
 * LoginActivity. A signed-in launch builds the drawer from the stored permissions, and Store asks
 * in a dialog before opening the browser. The locale, log registration and a second run of
 * ApplicationController.onCreate are also checked. Signed-in tests go through TestSupport.signIn,
 * which resets process-wide state and stores a fresh account, and then TestSupport.launchMain,
 * which waits for the first content sync.
 */
package com.welmenia.phone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Locale.setDefault is JVM-wide, so a test that switches to pt-BR would otherwise change the
     * default seen by every later test.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void firstLaunchOpensTheLoginForm() {
        // Only create() is run, because the assertions below expect MainActivity to have asked for
        // LoginActivity and to be finishing by then.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        login.findViewById(R.id.button_login).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNotNull(login.findViewById(R.id.login_email));
    }

    @Test
    public void drawerFollowsPermissionsAndStoreAsksFirst() {
        // Both permissions are added on top of the back end's own, which is what brings 7x7
        // Contract and Big Rocks into the expected drawer.
        TestSupport.signIn("contract", "big_rocks");
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        MainActivity main = controller.get();
        assertEquals(List.of("Boosters", "7x7 Contract", "Big Rocks", "Mission Builder", "Insights", "Community", "Store"),
                TestSupport.drawerItems(main));

        TestSupport.openDrawerItem(main, "Store");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Before the dialog is confirmed, no activity has been started.
        assertNull(shadowOf(main).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a condition that is already true, idleUntil just runs the main looper once, so the
        // work the click posted can start the browser.
        TestSupport.idleUntil(() -> true);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.store_url), browser.getDataString());

        // Coming back from the browser shows the page that was open, without asking again.
        controller.pause().resume();
        TestSupport.idleUntil(() -> true);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void brazilianPortugueseKeepsCommunityAndStore() {
        Locale.setDefault(new Locale("pt", "BR"));
        TestSupport.signIn();
        MainActivity main = TestSupport.launchMain().get();
        // With no extra permissions the list has no 7x7 Contract or Big Rocks entry, while
        // Community and Store remain under pt-BR.
        assertEquals(List.of("Boosters", "Mission Builder", "Insights", "Community", "Store"), TestSupport.drawerItems(main));
    }

    @Test
    public void registeringAnAppWithoutALogTagKeepsTheDefaultTag() {
        Log.registerContext(TestSupport.context());
        assertTrue(ShadowLog.getLogsForTag("Maestro").stream().anyMatch(l -> l.msg.equals("Registered context 'Maestro'")));
    }

    @Test
    public void lockedStartRefreshesPermissionsFromUserInfo() {
        TestSupport.signIn("contract");
        assertTrue(MainActivity.getPermissions(TestSupport.context()).contains("contract"));
        ((ApplicationController) TestSupport.context()).onCreate();
        // Passes only once the stored permissions lose contract, which signIn added beyond what
        // the back end grants; the wait fails after 30 seconds.
        TestSupport.idleUntil(() -> !MainActivity.getPermissions(TestSupport.context()).contains("contract"));
    }
}
