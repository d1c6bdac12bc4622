/*
 * Refreshes the app's local database from the server at login, on reset, and on resume when the
 * last refresh is stale or was made in another language. update starts one download per section,
 * each reporting to a shared UpdateMonitor; the items download starts only after cards report, and
 * the update completes when all five sections have reported. The static isUpdating flag and
 * runningMonitor link the entry points to the running update, and CONTEXT must be set, to the
 * MainActivity, before any update can start.
 */
package com.welmenia.phone.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welmenia.phone.android.boosters.Booster;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DatabaseUpdater {
    /**
     * Must be the MainActivity, since a successful update casts it to call onReload; while null,
     * no update starts.
     */
    public static Context CONTEXT;
    private static boolean isUpdating = false;
    private static UpdateMonitor runningMonitor;
    private static long MIN_UPDATE_TIME_MINS = 11 * 30 * 24 * 60; // Update every 11 months; an update also runs on login

    public static void onLogin(final Runnable callback) {
        // isUpdating is the only guard against overlapping updates; it is cleared in
        // updateComplete once every section has reported. A login during an update has its
        // callback run when that update completes.
        if (isUpdating && runningMonitor.setCallback(callback)) {
            // setCallback replaces the callback already stored, so when several logins arrive
            // during one update only the last one's callback runs.
            return;
        }
        // When setCallback returned false because the update finished meanwhile, isUpdating is now
        // false and a fresh update starts here for this login.
        if (!isUpdating && CONTEXT != null) {
            update(callback);
        }
    }

    public static void onResume() {
        // Unlike onLogin and onReset, resume only updates when needsUpdate finds the stored data
        // stale or in another language.
        if (!isUpdating && CONTEXT != null && needsUpdate()) {
            update(null);
        }
    }

    public static void onReset() {
        if (!isUpdating && CONTEXT != null) {
            update(null);
        }
    }

    private static void update(final Runnable callback) {
        isUpdating = true;
        Log.d("Update starting.");

        // Role presets are reset before any section download starts.
        ApplicationController.getHelper().resetRolesPresets();

        // Stored in runningMonitor so a login arriving mid-update can attach its callback to this
        // monitor.
        UpdateMonitor updater = runningMonitor = new UpdateMonitor(callback);
        JsonUtils.getAssetDescriptions(updater);
        JsonUtils.getBoosters(updater);
        JsonUtils.getInsights(updater);

        JsonUtils.getCards(updater);
        // Items are downloaded once Cards finishes.
    }

    private static void updateComplete(final Runnable callback, boolean success) {
        if (success) {
            // Time and language are recorded only when every section succeeded; otherwise the next
            // onResume still finds the data stale.
            PreferenceManager.getDefaultSharedPreferences(CONTEXT).edit().putLong("dbLastUpdate", System.currentTimeMillis())
                    .putString("dbLastUpdateLang", MainActivity.getLanguageCode()).apply();
            ((MainActivity) CONTEXT).onReload();
        }

        // isUpdating is still true while the callback runs, so an onResume or onReset made from
        // inside it starts no update.
        if (callback != null) {
            Log.d("Callback starting.");
            callback.run();
            Log.d("Callback complete.");
        }
        isUpdating = false;
        Log.d("Update complete.");
    }

    private static boolean needsUpdate() {
        boolean result = true;
        long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(CONTEXT).getLong("dbLastUpdate", 0);
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastUpdateTime;
        long diffMins = diff / 1000 / 60;
        Log.d(diffMins + " minutes since last DB update.");
        // An update is skipped only when one was recorded, it is at most 475200 minutes old, and
        // it was made in the current language: after 100 days (144000 minutes) in the same
        // language the result is false.
        if (lastUpdateTime != 0 && diffMins <= MIN_UPDATE_TIME_MINS) {

            String dbLang = PreferenceManager.getDefaultSharedPreferences(CONTEXT).getString("dbLastUpdateLang", null);
            android.util.Log.i("TEST", "Last db language: " + dbLang + ", current db language: " + MainActivity.getLanguageCode());
            if (dbLang != null && dbLang.equals(MainActivity.getLanguageCode()))
                result = false;
        }
        return result;
    }

    public static class UpdateMonitor {
        /**
         * Indexed by the five section constants below; all start false.
         */
        private boolean[] sections = new boolean[5];
        private boolean allSuccessful = true;
        private Runnable callback;

        public static final int BOOSTERS = 0;
        public static final int INSIGHTS = 1;
        public static final int CARDS = 2;
        public static final int ITEMS = 3;
        public static final int ASSET_DESCRIPTIONS = 4;

        public UpdateMonitor(Runnable callback) {
            this.callback = callback;

            for (int x=0; x<sections.length; x++) {
                sections[x] = false;
            }
        }

        /**
         * Runs callback when this update completes; false when it has completed already.
         */
        synchronized boolean setCallback(Runnable callback) {
            this.callback = callback;
            // Returns the outer isUpdating flag, which is already false once updateComplete has
            // run.
            return isUpdating;
        }

        /**
         * Synchronized because sections report from their own callbacks; section must be one of
         * the five constants.
         */
        public synchronized void setDone(int section, boolean successful) {
            Log.d("Section "+section+" done updating "+(successful ? "successfully" : "unsuccessfully")+".");
            sections[section] = true;
            if (!successful) {
                allSuccessful = false;
            }
            if (section == CARDS) {
                // Items are requested whenever cards report, even when cards failed.
                JsonUtils.getItems(UpdateMonitor.this);
            } else if (section == BOOSTERS && successful) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
                // Set once only, from stored boosters; later updates keep the first value.
                if (!prefs.contains(ApplicationController.KEY_FIRST_BOOSTER_PK)) {
                    // Stays 1 when no booster is stored for the user's creation day.
                    long firstBoosterShown = 1;
                    try {
                        String createdAtDate = MainActivity.getPreferenceAsString(CONTEXT, "userCreatedAt");
                        DateTimeZone zone = DateTimeZone.forID("America/Detroit");
                        // 'Z' is a literal, so only the date part of userCreatedAt is used, and
                        // that day's start in the America/Detroit zone is matched against each
                        // booster's _dateShown.
                        DateTimeFormatter parser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        LocalDate dateCreated = createdAtDate == null ? new LocalDate() : parser.parseLocalDate(createdAtDate);
                        DateTime dateCreatedStart = dateCreated.toDateTimeAtStartOfDay(zone);

                        List<Booster> boosters = ApplicationController.getHelper().getBoosterDao().queryForEq("_dateShown", dateCreatedStart.toDate());

                        if (!boosters.isEmpty()) {
                            // If that day's booster has pk 40, the first booster shown is 41.
                            firstBoosterShown = boosters.get(0).getPk() + 1;
                        }
                    } catch (SQLException e) {
                    }
                    prefs.edit().putLong(ApplicationController.KEY_FIRST_BOOSTER_PK, firstBoosterShown).apply();
                }
            }

            // Completion needs every section reported, successful or not; allSuccessful records
            // whether all of them succeeded.
            boolean allDone = true;
            for (boolean status : sections) {
                if (!status) {
                    allDone = false;
                    break;
                }
            }

            if (allDone)
                updateComplete(callback, allSuccessful);
        }
    }
}
