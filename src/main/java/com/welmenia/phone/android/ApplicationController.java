/*
 * Sets up process-wide state when the app starts and exposes it through static helpers used across
 * the app: the application context, a lazily opened ORMLite helper, two loaded typefaces and the
 * screen density. onCreate stores today's booster number in preferences, refreshes session codes
 * from the server for a locked user, and registers push handling. The date and time helpers write
 * and read colon-joined strings such as "5:3:9" and "9:5" for storage, and format dates and times
 * for display in the device locale. upgradeDatabase copies the bundled database asset on a
 * background thread and moves its reference tables into the live database.
 */
package com.welmenia.phone.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.welmenia.phone.android.boosters.Booster;
import com.welmenia.phone.android.contract.ContractItem;
import com.welmenia.phone.android.database.AssetDatabaseHelper;
import com.welmenia.phone.android.database.DatabaseHelper;
import com.welmenia.phone.android.insights.Insight;
import com.welmenia.phone.android.insights.InsightCategory;
import com.welmenia.phone.android.notifications.PushReceiver;
import com.welmenia.phone.android.reference.Card;
import com.welmenia.phone.android.reference.SkillCard;
import com.welmenia.phone.android.reference.SkillTypeCard;
import com.welmenia.phone.android.retrofit.entities.LoginSuccess;
import com.welmenia.phone.android.retrofit.entities.Token;
import com.welmenia.phone.android.retrofit.requests.SelfPost;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApplicationController extends Application {
    /**
     * Set in onCreate; every static helper here reads it, so none of them may be called before the
     * Application has been created.
     */
    private static Context _context;

    private static DatabaseHelper _helper;

    private static List<ResolveInfo> _activities;

    /**
     * Loaded once in onCreate from font assets and handed out by getTypeface, so views share these
     * instances.
     */
    private static Typeface BEMBO;
    private static Typeface HELVETICA_NEUE_BOLD;
    /**
     * Screen density from onCreate; it stays 0 until then, so getPixels returns 0 for any dp.
     */
    private static float DP_SCALE;

    public static final String KEY_FIRST_BOOSTER_PK = "key_first_booster_pk";
    public static final String KEY_TODAY_BOOSTER_PK = "key_today_booster_pk";

    private static final String BLACKLISTED_INTENT_RECEIVER = "com.facebook.katana";
    private static final String SEPARATOR = ":";
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(SEPARATOR);

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        _context = getApplicationContext();

        // Whole days since a fixed reference instant, plus 2, stored under KEY_TODAY_BOOSTER_PK;
        // the value grows by one per elapsed day and is recomputed at every process start.
        DateTime referenceTime = new DateTime(1392094800000L);
        Days diff = Days.daysBetween(referenceTime, new DateTime());
        long numberOfDays = diff.getDays();
        numberOfDays += 2;
        android.util.Log.i("BOOSTY", "Here is the booster number: " + numberOfDays);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(KEY_TODAY_BOOSTER_PK, numberOfDays).apply();

        // Only a locked user's session codes and permissions are refreshed; the request runs
        // asynchronously with the stored token, which is null if none was saved, and InfoCallback
        // handles the reply.
        if (MainActivity.isLocked(this)) {
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.api_url)).build();
            SelfPost info = restAdapter.create(SelfPost.class);
            info.get(getString(R.string.api_version_1), getString(R.string.api_resource_users),
                    getString(R.string.api_action_get_user_info), MainActivity.getLanguageCode(),
                    new Token(PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null)),
                    new InfoCallback());
        }

        AssetManager assets = getAssets();
        BEMBO = Typeface.createFromAsset(assets, getString(R.string.bembo));
        HELVETICA_NEUE_BOLD = Typeface.createFromAsset(assets, getString(R.string.helvetica_neue_bold));
        DP_SCALE = getResources().getDisplayMetrics().density;

        AirshipConfigOptions opt = AirshipConfigOptions.loadDefaultOptions(this);
        // takeOff runs before PushManager.shared() is used below, as the push library requires.
        UAirship.takeOff(this, opt);

        PushManager.shared().setIntentReceiver(PushReceiver.class);
    }

    public static Context getContext() {
        return _context;
    }

    /**
     * Opened on first use through OpenHelperManager and kept for the life of the process.
     */
    public static DatabaseHelper getHelper() {
        if (_helper == null)
            _helper = OpenHelperManager.getHelper(_context, DatabaseHelper.class);
        return _helper;
    }

    /**
     * The loaded typeface whose asset path is font (R.string.bembo or R.string.helvetica_neue_bold),
     * else null.
     */
    public static Typeface getTypeface(String font) {
        if (font.equals(_context.getString(R.string.bembo)))
            return BEMBO;
        return font.equals(_context.getString(R.string.helvetica_neue_bold)) ? HELVETICA_NEUE_BOLD : null;
    }

    public static List<ResolveInfo> getShareableActivities() {
        return _activities;
    }

    public static String getPrettyDate(Date date) {
        return DateFormat.getMediumDateFormat(_context).format(date);
    }

    /**
     * month is zero-based, as GregorianCalendar expects, so (5, 0, 9) formats the first month.
     */
    public static String getPrettyDate(int year, int month, int day) {
        return DateFormat.getLongDateFormat(_context).format(new GregorianCalendar(year, month, day, 0, 0).getTime());
    }

    /**
     * No zero padding: (5, 3, 9) gives "5:3:9", which getYear, getMonth and getDay split back into
     * 5, 3 and 9.
     */
    public static String getDateString(int y, int m, int d) {
        return String.format("%1$d" + SEPARATOR + "%2$d" + SEPARATOR + "%3$d", y, m, d);
    }

    public static int getYear(String date) {
        return Integer.parseInt(getPieces(date)[0]);
    }

    public static int getMonth(String date) {
        return Integer.parseInt(getPieces(date)[1]);
    }

    public static int getDay(String date) {
        return Integer.parseInt(getPieces(date)[2]);
    }

    public static String getPrettyTime(String dbTime) {
        return getPrettyTime(getHour(dbTime), getMinute(dbTime));
    }

    /**
     * Year, month and day are 0 only so the formatter has a Date; only the hour and minute show.
     */
    public static String getPrettyTime(int h, int m) {
        return DateFormat.getTimeFormat(_context).format(new GregorianCalendar(0, 0, 0, h, m).getTime());
    }

    /**
     * Parses text in the device's time format; the date part of the result is not meaningful, and
     * text in another format throws ParseException.
     */
    public static Date getAbsoluteTime(String time) throws ParseException {
        return DateFormat.getTimeFormat(_context).parse(time);
    }

    public static String getTimeString(int h, int m) {
        return String.format("%1$d" + SEPARATOR + "%2$d", h, m);
    }

    public static int getHour(String dbTime) {
        return Integer.parseInt(getPieces(dbTime)[0]);
    }

    public static int getMinute(String dbTime) {
        return Integer.parseInt(getPieces(dbTime)[1]);
    }

    /**
     * Every character other than a digit or dot becomes a separator before splitting: "5-3-9"
     * becomes "5:3:9" and splits into [5, 3, 9], and "10:05 AM" becomes "10:05:::", whose trailing
     * empty pieces split drops, leaving [10, 05]. Two separators between digits leave an empty
     * piece in the middle, which makes the caller's parseInt throw.
     */
    private static String[] getPieces(String dbDate) {
        dbDate = dbDate.replaceAll("[^\\d.]", SEPARATOR); // every character other than a digit or dot becomes a separator
        return SEPARATOR_PATTERN.split(dbDate);
    }

    /**
     * date must be ISO "yyyy-MM-dd" for LocalDate.parse; on API 18 and later the "MMM d" skeleton
     * is reordered for the default locale.
     */
    public static CharSequence getShortDate(String date) {
        LocalDate localDate = LocalDate.parse(date);
        String pattern = "MMM d";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern);
        return android.text.format.DateFormat.format(pattern, localDate.toDate());
    }

    public static int getPixels(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: dp 3 at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int)((dp * DP_SCALE) + 0.5f);
    }


    public static void upgradeDatabase() {
        // The copy and table transfer run off the calling thread; onReset below is called as soon
        // as the task is queued, without waiting for it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Writes the bundled database asset under the backup name; deleteBackupDbFile at
                // the end removes that file again.
                copyBackupDbFile();

                AssetDatabaseHelper oldHelper = new AssetDatabaseHelper(_context);

                try {
                    // Start out with boosters and insights
                    TableUtils.clearTable(_helper.getConnectionSource(), Booster.class);

                    TableUtils.clearTable(_helper.getConnectionSource(), InsightCategory.class);
                    TableUtils.clearTable(_helper.getConnectionSource(), Insight.class);

                    Dao<InsightCategory, Long> oldCategoryDao = oldHelper.getInsightCategoryDao();
                    Dao<Insight, Long> oldInsightDao = oldHelper.getInsightDao();

                    for (InsightCategory category: oldCategoryDao.queryForAll()) {
                        _helper.getInsightCategoryDao().create(category);
                    }

                    for (Insight insight : oldInsightDao.queryForAll()) {
                        _helper.getInsightDao().create(insight);
                    }

                    // Move on to cards
                    TableUtils.clearTable(_helper.getConnectionSource(), Card.class);
                    TableUtils.clearTable(_helper.getConnectionSource(), SkillCard.class);
                    TableUtils.clearTable(_helper.getConnectionSource(), SkillTypeCard.class);

                    Dao<Card, Long> oldCardDao = oldHelper.getCardDao();
                    Dao<SkillCard, Long> oldSkillDao = oldHelper.getSkillCardDao();
                    Dao<SkillTypeCard, Long> oldSkillTypeDao = oldHelper.getSkillTypeCardDao();

                    for (SkillTypeCard skillType : oldSkillTypeDao.queryForAll()) {
                        _helper.getSkillTypeCardDao().create(skillType);
                    }

                    for (SkillCard skill : oldSkillDao.queryForAll()) {
                        _helper.getSkillCardDao().create(skill);
                    }

                    for (Card card : oldCardDao.queryForAll()) {
                        _helper.getCardDao().create(card);
                    }


                    // Move on to Contract
                    Dao<ContractItem, Long> oldContractDao = oldHelper.getContractDao();

                    // Contract rows are merged rather than cleared: rows with a matching pk are
                    // updated in place, new pks are inserted, and rows absent from the asset stay.
                    for (ContractItem freshItem : oldContractDao.queryForAll()) {
                        ContractItem existingItem = _helper.getContractDao().queryForId(freshItem.getPk());

                        if (existingItem == null)
                            _helper.getContractDao().create(freshItem);
                        else {
                            existingItem.update(freshItem);
                            _helper.getContractDao().update(existingItem);
                        }
                    }

                    oldHelper.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                    // The old helper is closed on both the success and the SQLException path;
                    // after an exception, tables already cleared but not yet refilled stay as they
                    // are.
                    oldHelper.close();
                }

                // Runs even after an SQLException, so the backup copy never outlives the task.
                deleteBackupDbFile();
                return null;
            }
        }.execute((Void[]) null);

        // Does nothing if an update is already running or DatabaseUpdater.CONTEXT is null.
        DatabaseUpdater.onReset();
    }

    public static void copyDbFile() {
        copyDatabaseFile(_context.getString(R.string.database_name));
    }

    private static void copyBackupDbFile() {
        copyDatabaseFile(_context.getString(R.string.backup_database_name));
    }

    private static void copyDatabaseFile(String name) {
        try {
            // Both callers copy the same asset, named by R.string.database_name; name only picks
            // the destination file in the app's databases directory.
            InputStream dbIS = _context.getAssets().open(_context.getString(R.string.database_name));
            String outFileName = "data/data/" + _context.getPackageName() + "/databases/";
            File f = new File(outFileName);
            f.mkdirs();
            f = new File(outFileName + name);
            f.createNewFile();
            //transfer bytes from the inputfile to the outputfile
            OutputStream dbOS = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((length = dbIS.read(buffer)) > 0) {
                dbOS.write(buffer, 0, length);
            }
            //Close the streams
            dbIS.close();
            dbOS.close();
        } catch (IOException e) {

        }
    }

    public static void deleteBackupDbFile() {
        String outFileName = "data/data/" + _context.getPackageName() + "/databases/";
        File f = new File(outFileName + _context.getString(R.string.backup_database_name));
        // The result of delete is ignored, so a missing file is not an error.
        f.delete();
    }

    /**
     * Receives the user-info reply requested in onCreate.
     */
    private class InfoCallback implements Callback<LoginSuccess> {
        @Override
        public void success(LoginSuccess loginSuccess, Response response) {
            try {
                // Any exception, such as a reply without a user, is swallowed and the stored codes
                // and permissions stay unchanged.
                LoginActivity.saveCodesAndPermissions(PreferenceManager.getDefaultSharedPreferences(_context).edit(),
                        loginSuccess.user.session_codes, loginSuccess.user.permissions);
            } catch (Exception e) {
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
        }
    }
}
