/*
 * Robolectric tests of the content sync that follows a login, run against the shared BackEnd from
 * TestSupport. logIn registers a unique account, signs in through LoginActivity's form and returns
 * the intent it starts. The tests then read the stored update timestamps and query the SQLite
 * tables directly. BackEnd failure flags and edits to its served lists are undone in finally
 * blocks, because the back end is one static instance kept for all later tests, even when logIn
 * throws.
 */
package com.welmenia.phone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.boosters.Booster;

import com.welmenia.stub.BackEnd;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void loginSyncsTheContentOnceWithinTheUpdatePeriod() throws Exception {
        Intent next = logIn();
        assertTrue(TestSupport.preferences().contains("dbLastUpdate"));

        long today = TestSupport.preferences().getLong(ApplicationController.KEY_TODAY_BOOSTER_PK, 0);
        Booster booster = ApplicationController.getHelper().getBoosterDao().queryForId(today);
        assertNotNull(booster.getContent());
        // 86400000 ms is one day, so today's booster must be dated within two days of now, before
        // or after.
        assertTrue(Math.abs(booster.getDateShown().getTime() - System.currentTimeMillis()) < 2 * 86400000L);
        // the days ahead, until the next sync is due, are there already
        assertNotNull(ApplicationController.getHelper().getBoosterDao().queryForId(today + 30));

        SQLiteDatabase db = ApplicationController.getHelper().getReadableDatabase();
        // Counts insights per category in category order, expecting 2 under Getting started and 3
        // under Planning.
        assertEquals("Getting started:2,Planning:3", text(db, "SELECT group_concat(n) FROM (SELECT c._category || ':' || count(*) n"
                + " FROM insights i JOIN insight_categories c ON i._category_id = c._pk GROUP BY c._pk ORDER BY c._pk)"));
        assertEquals("CARD_TYPE_SUMMARY:2,CARD_TYPE_PRACTICE:2,CARD_TYPE_FOUNDATION:1", text(db, "SELECT group_concat(n) FROM"
                + " (SELECT _type || ':' || count(*) n FROM cards GROUP BY _type ORDER BY min(_pk))"));
        assertEquals("Planning:2,Listening:1", text(db, "SELECT group_concat(n) FROM (SELECT t._title || ':' || count(*) n"
                + " FROM skill_cards s JOIN skill_type_cards t ON s._skillType_id = t._pk GROUP BY t._pk ORDER BY t._pk)"));
        // count(*) counts every contract item and count(c._pk) only those whose card the LEFT JOIN
        // found, so 49 items with 7 linked to a card.
        assertEquals("49 7", text(db, "SELECT count(*) || ' ' || count(c._pk) FROM contract_items i LEFT JOIN cards c ON i._card_id = c._pk"));
        // The item's HTML points at an asset path, and the next line checks that unpacking the zip
        // put that file under the app's assets directory.
        assertTrue(text(db, "SELECT _content FROM contract_items WHERE _pk = 1").contains("<img src='html/en/assets/placeholder.png'"));
        assertTrue(new File(MainActivity.getAssetsDir(TestSupport.context()), "html/en/assets/placeholder.png").isFile());

        // The login sync logs at least 5 requests; starting MainActivity and running the looper
        // for one more second must add none, as the last sync is still within its update period.
        int requests = requestsLogged();
        assertTrue(requests >= 5);
        Robolectric.buildActivity(MainActivity.class, next).setup();
        long quiet = System.currentTimeMillis() + 1000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > quiet);
        assertEquals(requests, requestsLogged());
    }

    @Test
    public void aZipThatDoesNotMatchItsMd5IsNotUnpacked() {
        // Set on the shared back end and cleared in finally, so later tests get a matching zip
        // even if logIn throws.
        TestSupport.backEnd().corruptAssetsMd5 = true;
        try {
            logIn();
        } finally {
            TestSupport.backEnd().corruptAssetsMd5 = false;
        }
        // A rejected zip leaves no html folder, and neither the assets timestamp nor the database
        // timestamp is written.
        assertFalse(new File(MainActivity.getAssetsDir(TestSupport.context()), "html").exists());
        assertFalse(TestSupport.preferences().contains("assetsLastUpdate"));
        assertFalse(TestSupport.preferences().contains("dbLastUpdate"));
    }

    @Test
    public void aZipThatBreaksOffWhileUnpackingIsNotRecorded() {
        TestSupport.backEnd().truncateAssetsZip = true;
        try {
            logIn();
        } finally {
            TestSupport.backEnd().truncateAssetsZip = false;
        }
        assertFalse(TestSupport.preferences().contains("assetsLastUpdate"));
        assertFalse(TestSupport.preferences().contains("dbLastUpdate"));
    }

    @Test
    public void aFailedBoosterSyncLeavesTheFirstBoosterShownToALaterOne() {
        TestSupport.backEnd().failBoosters = true;
        Intent next;
        try {
            next = logIn();
        } finally {
            TestSupport.backEnd().failBoosters = false;
        }
        assertFalse(TestSupport.preferences().contains(ApplicationController.KEY_FIRST_BOOSTER_PK));
        // The next start of MainActivity syncs again; once dbLastUpdate appears, the first booster
        // is stored and is greater than 1.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        TestSupport.idleUntil(() -> TestSupport.preferences().contains("dbLastUpdate"));
        assertTrue(TestSupport.preferences().getLong(ApplicationController.KEY_FIRST_BOOSTER_PK, 0) > 1);
    }

    @Test
    public void aLoginWhileASyncRunsGoesOnWhenThatSyncEnds() {
        LoginTest.openLogin();
        DatabaseUpdater.onResume();
        // A one-element array lets the lambda set a flag, as captured locals must be effectively
        // final.
        boolean[] ran = new boolean[1];
        // The sync begun by onResume is still running when this login arrives; the test passes
        // once the callback has run, within 30 seconds.
        DatabaseUpdater.onLogin(() -> ran[0] = true);
        TestSupport.idleUntil(() -> ran[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLaterSyncDropsWhatTheBackEndNoLongerServesAndKeepsFavourites() throws Exception {
        Intent next = logIn();
        Dao<Booster, Long> boosters = ApplicationController.getHelper().getBoosterDao();
        long today = TestSupport.preferences().getLong(ApplicationController.KEY_TODAY_BOOSTER_PK, 0);
        Booster favourite = boosters.queryForId(today);
        favourite.setFavorite(true);
        boosters.update(favourite);
        BackEnd backEnd = TestSupport.backEnd();
        // Index 1 of the served insights and of the third card type's cards are taken out for the
        // next sync and put back at the same indices in finally.
        Map<String, Object> planning = backEnd.insights.remove(1);
        List<Object> practice = (List<Object>) backEnd.cardTypes.get(2).get("cards");
        Object evening = practice.remove(1);
        try {
            // a year on, the next start syncs again
            long due = System.currentTimeMillis() - 12 * 30 * 86400000L;
            TestSupport.preferences().edit().putLong("dbLastUpdate", due).commit();
            Robolectric.buildActivity(MainActivity.class, next).setup();
            TestSupport.idleUntil(() -> TestSupport.preferences().getLong("dbLastUpdate", 0) > due);
        } finally {
            backEnd.insights.add(1, planning);
            practice.add(1, evening);
        }
        SQLiteDatabase db = ApplicationController.getHelper().getReadableDatabase();
        // Only the Getting started category is left, with its 2 insights, so the removed category
        // is gone from the database.
        assertEquals("Getting started 2", text(db, "SELECT group_concat(_category) || ' ' || (SELECT count(*) FROM insights) FROM insight_categories"));
        // Five cards before and four now: the removed practice card is dropped, while the rest
        // keep their primary-key order.
        assertEquals("S1,S2,P1,F1", text(db, "SELECT group_concat(_abbreviation) FROM (SELECT _abbreviation FROM cards ORDER BY _pk)"));
        assertTrue(boosters.queryForId(today).isFavorite());
    }

    private static Intent logIn() {
        // nanoTime keeps each email unique on the back end, which keeps its accounts across tests.
        String email = "sync" + System.nanoTime() + "@example.com";
        TestSupport.backEnd().register(email, TestSupport.PASSWORD);
        LoginActivity login = LoginTest.openLogin();
        login.findViewById(R.id.button_login).performClick();
        LoginTest.type(login, R.id.login_email, email);
        LoginTest.type(login, R.id.login_password, TestSupport.PASSWORD);
        login.findViewById(R.id.button_login_action).performClick();
        return LoginTest.awaitStart(login);
    }

    private static String text(SQLiteDatabase db, String sql) {
        return DatabaseUtils.stringForQuery(db, sql, null);
    }

    /** Requests the app's REST client has logged (Retrofit logs each one under its tag). */
    private static int requestsLogged() {
        // Only lines that begin with the request marker are counted, one per request.
        return (int) ShadowLog.getLogsForTag("Retrofit").stream().filter(l -> l.msg.startsWith("---> HTTP")).count();
    }
}
