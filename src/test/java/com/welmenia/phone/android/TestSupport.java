package com.welmenia.phone.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.welmenia.phone.android.audiobook.AudiobookFragment;
import com.welmenia.phone.android.database.DatabaseHelper;
import com.welmenia.stub.BackEnd;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.SecretKey;

import sun.misc.Unsafe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared test helper: the back end stand-in, a bounded wait on the main looper, a signed-in state stored as
 * LoginActivity stores it (the permissions are the test's own, behind the entitlement check), and the drawer.
 */
public final class TestSupport {
    public static final String PASSWORD = "secret123";

    private static BackEnd _backEnd;
    private static int _accounts;
    private static final List<ActivityController<?>> _launched = new ArrayList<>();

    private TestSupport() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    public static synchronized BackEnd backEnd() {
        if (_backEnd == null) {
            try {
                // Started once per JVM on the port of api_url, so the app's requests reach it;
                // later calls reuse it, and its state is shared across tests.
                _backEnd = BackEnd.start(URI.create(context().getString(R.string.api_url)).getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return _backEnd;
    }

    /** Runs the main looper until done answers true; fails after 30 seconds. */
    public static void idleUntil(BooleanSupplier done) {
        // Polls every 20 ms and idles the looper on each round, so posted work and results handed
        // to the main thread can run; it fails after 30000 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh account on the back end, logged in; its token, credentials and the given permissions stored. */
    public static String signIn(String... permissions) {
        // Static state survives from one test to the next, so the previous test's state is cleared
        // first.
        resetProcessState();
        // The counter keeps each account address unique within the JVM.
        String email = "user" + (++_accounts) + "@example.com";
        backEnd().register(email, PASSWORD);
        String token = backEnd().login(email, PASSWORD);
        // The grants are added to a copy, not to the back end's own map.
        Map<String, String> granted = new HashMap<>(backEnd().permissions());
        for (String permission : permissions)
            granted.put(permission, "true");
        SharedPreferences.Editor editor = preferences().edit();
        // Stored exactly as LoginActivity stores them, with no codes.
        LoginActivity.saveCodesAndPermissions(editor, new HashSet<String>(), granted);
        try {
            // A fresh salt and IV on every call; both are stored in base64 so the key can be
            // derived again. The email and password share this key and IV.
            byte[] salt = Crypto.generateSalt();
            SecretKey key = Crypto.getKey(salt);
            byte[] iv = Crypto.generateIv(Crypto.getCipher().getBlockSize());
            editor.putString(Crypto.KEY_EMAIL, Crypto.encrypt(email, key, iv))
                    .putString(Crypto.KEY_PASSWORD, Crypto.encrypt(PASSWORD, key, iv))
                    .putString(Crypto.KEY_SALT, Crypto.toBase64(salt))
                    .putString(Crypto.KEY_IV, Crypto.toBase64(iv));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        editor.putString(LoginActivity.KEY_USER_TOKEN, token)
                .putString(MainActivity.PREFERENCE_APP_VERSION, BuildConfig.VERSION_NAME)
                .putBoolean("navigation_drawer_learned", true)
                .commit();
        return email;
    }

    /** Starts MainActivity as the launcher would and waits until its first content sync is done. */
    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recorded so resetProcessState can end this activity before the next test.
        _launched.add(controller);
        // The first sync counts as done once its timestamp is stored.
        idleUntil(() -> preferences().contains(MainActivity.PREFERENCE_DB_LAST_UPDATE));
        return controller;
    }

    /** The drawer's item labels, in order. */
    public static List<String> drawerItems(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            items.add((String) drawer.getAdapter().getItem(i));
        return items;
    }

    /** Clicks the drawer item with that label as a user would, then idles the main looper. */
    public static void openDrawerItem(MainActivity main, String label) {
        List<String> items = drawerItems(main);
        int position = items.indexOf(label);
        if (position < 0)
            throw new AssertionError("no drawer item \"" + label + "\" in " + items);
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // List children are indexed from the first visible position; an item scrolled out of view
        // gives a null view here.
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position,
                drawer.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a new process would start from: no activity left from an earlier test, no background work, no open database
     * helper, no sync under way, no audiobook player, and JsonUtils bound to this test's Application (it keeps the first
     * one in a static final field).
     */
    public static void resetProcessState() {
        for (ActivityController<?> controller : _launched) {
            try {
                controller.pause().stop();
            } catch (RuntimeException e) {
                // already paused or stopped by the test
            }
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // already destroyed by the test
            }
        }
        _launched.clear();
        try {
            // an earlier test's background work (a sync's database writes) ends before its database is closed
            CountDownLatch drained = new CountDownLatch(1);
            // The serial executor runs its tasks one at a time in order, so the latch opens only
            // after every task queued earlier has finished. The wait lasts at most 30 seconds and
            // then goes on regardless.
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            drained.await(30, TimeUnit.SECONDS);
            Field helper = ApplicationController.class.getDeclaredField("_helper");
            helper.setAccessible(true);
            // The helper is closed and cleared in both places, so nothing opened under the earlier
            // Application stays reachable.
            if (helper.get(null) != null)
                ((DatabaseHelper) helper.get(null)).close();
            helper.set(null, null);
            OpenHelperManager.setHelper(null);
            AudiobookFragment.hasStarted = false;
            AudiobookFragment.mediaPlayer = null;
            Field updating = DatabaseUpdater.class.getDeclaredField("isUpdating");
            updating.setAccessible(true);
            // Cleared so a sync cut off by the end of a test does not count as still running.
            updating.set(null, false);
            // Field.set refuses a static final field, so the value is written through Unsafe at
            // the field's static offset.
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            Field context = JsonUtils.class.getDeclaredField("CONTEXT");
            unsafe.putObject(unsafe.staticFieldBase(context), unsafe.staticFieldOffset(context), context());
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
