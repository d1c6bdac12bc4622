/*
 * Fetches reference content from a REST service with Retrofit and mirrors it into the local
 * ORMLite database, along with a downloadable archive of assets. Each public get method builds a
 * RestAdapter on the api_url resource and issues one asynchronous GET in the app's current
 * language, passing a callback bound to a shared DatabaseUpdater.UpdateMonitor. On success the
 * callback does its database work in an AsyncTask: it creates or updates one row per received
 * item, then prunes stored rows that were not received using deleteIfNotInList. Each callback
 * reports its outcome through setDone with its own slot constant. The asset fetch instead compares
 * a descriptor's date and language with values kept in shared preferences, and only when they
 * differ does it download, MD5-check and unzip an archive.
 */
package com.welmenia.phone.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.welmenia.phone.android.boosters.Booster;
import com.welmenia.phone.android.contract.ContractItem;
import com.welmenia.phone.android.insights.Insight;
import com.welmenia.phone.android.insights.InsightCategory;
import com.welmenia.phone.android.reference.Card;
import com.welmenia.phone.android.reference.SkillCard;
import com.welmenia.phone.android.reference.SkillTypeCard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;
import retrofit.http.Query;

public final class JsonUtils {
    /**
     * Read once, when the class is initialized, from ApplicationController; every method uses it
     * for string resources, shared preferences and private file access.
     */
    private static final Context CONTEXT = ApplicationController.getContext();

    private JsonUtils() {
    }

    /**
     * Passes the table's rows whose id is not among the given items' ids to dao.delete. Nothing is
     * deleted when the list is empty.
     */
    private static <T> void deleteIfNotInList(Dao<T, Long> dao, List<T> items)
            throws SQLException {
        if (items.isEmpty()) {
            return;
        }
        // Comparison is by primary key from dao.extractId, not by object equality. For example,
        // received ids {1, 2} against stored rows 1, 2 and 3 put only row 3 into toDelete.
        Set<Long> ids = new HashSet<Long>();
        for (T item : items) {
            ids.add(dao.extractId(item));
        }
        List<T> toDelete = new ArrayList<T>();
        for (T row : dao.queryForAll()) {
            if (!ids.contains(dao.extractId(row))) {
                toDelete.add(row);
            }
        }
        // All unmatched rows go to the DAO in one batch delete; the log compares the count the DAO
        // reports with the number of rows requested.
        if (toDelete.size() > 0) {
            final int count = dao.delete(toDelete);
            Log.d("Deleted " + count + " items, out of " + toDelete.size() + " requested.");
        }
    }

    /**
     * Returns as soon as the request is queued, and the result arrives later in BoostersCallback.
     * The URL is /{api_version_1}/boosters/all?lang=<language code>.
     */
    public static void getBoosters(DatabaseUpdater.UpdateMonitor monitor) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CONTEXT.getString(R.string.api_url))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        GetBoosters jsonService = restAdapter.create(GetBoosters.class);
        jsonService.getJson(CONTEXT.getString(R.string.api_version_1), "boosters", "all",
                MainActivity.getLanguageCode(), new BoostersCallback(monitor));
    }

    /**
     * Shape of one element of the boosters JSON array. Field names must match the JSON keys, which
     * is why date_shown keeps its underscore.
     */
    static class Boosters {
        long id;
        String content;
        String date_shown;

        @Override
        public String toString() {
            return "id:" + id + "\ncontent:" + content + "\ndate:" + date_shown + "\n";
        }
    }

    /**
     * Because the method returns void and takes a Callback, Retrofit runs the call asynchronously;
     * the three path parts and the lang query build the URL.
     */
    interface GetBoosters {
        @Headers("Accept: application/json")
        @GET("/{version}/{resource}/{command}")
        void getJson(@Path("version") String version,
                     @Path("resource") String resource,
                     @Path("command") String command,
                     @Query("lang") String lang,
                     Callback<List<Boosters>> callback);
    }

    private static class BoostersCallback implements Callback<List<Boosters>> {
        private DatabaseUpdater.UpdateMonitor monitor;

        public BoostersCallback(DatabaseUpdater.UpdateMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void success(final List<Boosters> boosters, final Response response) {


            android.util.Log.i("BOOSTY", "Raw size: " + boosters.size());
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        Dao<Booster, Long> dao = ApplicationController.getHelper().getBoosterDao();
                        // Expects timestamps with milliseconds and a literal Z. Setting UTC on the
                        // next line makes that Z mean UTC rather than the device's zone.
                        SimpleDateFormat df =
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        List<Booster> dbItems = new ArrayList<Booster>();

                        // Row ids come from each booster's position in the reply, starting at 1,
                        // and not from b.id. The first booster received becomes row 1, the second
                        // row 2, and so on.
                        int id = 1;
                        for (Boosters b : boosters) {
                            boolean favorite = false;
                            // The favorite flag is carried over from whatever row is stored under
                            // the same positional id. Any exception here, such as calling
                            // isFavorite when no row exists, leaves favorite false.
                            try {
                                Booster existing = dao.queryForId((long) id);
                                favorite = existing.isFavorite();
                            } catch (Exception e) {
                                android.util.Log.i("BOOSTY", "Exception!");
                            }

                            android.util.Log.d("TESTY", b.date_shown);

                            // If a date does not fit the pattern, df.parse throws ParseException
                            // and the whole loop stops. Rows already written stay, no pruning
                            // runs, and the slot is reported as unsuccessful.
                            final Booster dbItem =
                                    new Booster(id, b.content, df.parse(b.date_shown));

                            Log.d(Integer.toString(id));
                            Log.d(b.content);

                            id++;

                            dbItem.setFavorite(favorite);
                            // createOrUpdate inserts a new row or overwrites the one with the same
                            // id, so running the sync again with an identical reply leaves the
                            // table unchanged.
                            dao.createOrUpdate(dbItem);
                            dbItems.add(dbItem);
                        }
                        Log.d("Created " + boosters.size() + " boosters.");
                        // Runs only after every booster has been written. Because ids are
                        // positional, it removes rows numbered above the reply's size: with 5
                        // stored and 3 received, rows 4 and 5 are dropped.
                        deleteIfNotInList(dao, dbItems);
                        Log.d("Created " + boosters.size() + " boosters.");
                        success = true;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Slot 0 is marked done unsuccessfully when a database or parse error stopped
                    // the update. Each fetcher reports to its own slot: 0 boosters, 1 insights, 2
                    // cards, 3 contract items, 4 assets.
                    monitor.setDone(DatabaseUpdater.UpdateMonitor.BOOSTERS, success);
                    return null;
                }
            }.execute();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Retrofit delivers network and HTTP errors here; the slot is marked unsuccessful and
            // the database is not touched.
            monitor.setDone(DatabaseUpdater.UpdateMonitor.BOOSTERS, false);
        }
    }

    /**
     * Same flow as getBoosters, requesting /{api_version_1}/insights/all?lang=<language code> and
     * handing the reply to InsightsCallback.
     */
    public static void getInsights(DatabaseUpdater.UpdateMonitor monitor) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CONTEXT.getString(R.string.api_url))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        GetInsights jsonService = restAdapter.create(GetInsights.class);
        jsonService.getJson(CONTEXT.getString(R.string.api_version_1), "insights", "all",
                MainActivity.getLanguageCode(), new InsightsCallback(monitor));
    }

    /**
     * One insight category from the reply, with its question and answer entries nested in faqs.
     */
    static class Insights {
        long id;
        String name;

        List<Faq> faqs;
    }

    static class Faq {
        long id;
        String question;
        String answer;
    }

    interface GetInsights {
        @Headers("Accept: application/json")
        @GET("/{version}/{resource}/{command}")
        void getJson(@Path("version") String version,
                     @Path("resource") String resource,
                     @Path("command") String command,
                     @Query("lang") String lang,
                     Callback<List<Insights>> callback);
    }

    private static class InsightsCallback implements Callback<List<Insights>> {
        private DatabaseUpdater.UpdateMonitor monitor;

        public InsightsCallback(DatabaseUpdater.UpdateMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void success(final List<Insights> insights, final Response response) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        List<InsightCategory> dbCategories = new ArrayList<InsightCategory>();
                        List<Insight> dbInsights = new ArrayList<Insight>();
                        Dao<InsightCategory, Long> cdao =
                                ApplicationController.getHelper().getInsightCategoryDao();
                        Dao<Insight, Long> dao =
                                ApplicationController.getHelper().getInsightDao();
                        for (Insights i : insights) {
                            // Server ids are used as primary keys here, so a category or insight
                            // with the same id overwrites the stored row in place.
                            InsightCategory category = new InsightCategory(i.id, i.name);
                            cdao.createOrUpdate(category);
                            dbCategories.add(category);

                            // Each Faq becomes an Insight that points to the category written just
                            // above, so the parent row is saved before any of its children.
                            for (Faq ii : i.faqs) {
                                Insight insight = new Insight(ii.id, ii.question, ii.answer,
                                        category);
                                dao.createOrUpdate(insight);
                                dbInsights.add(insight);
                            }
                        }
                        // Both tables are pruned only after every write has succeeded, each
                        // against the ids received in this reply. An empty reply skips pruning,
                        // because deleteIfNotInList returns early.
                        deleteIfNotInList(cdao, dbCategories);
                        deleteIfNotInList(dao, dbInsights);
                        success = true;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    monitor.setDone(DatabaseUpdater.UpdateMonitor.INSIGHTS, success);
                    return null;
                }
            }.execute();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            monitor.setDone(DatabaseUpdater.UpdateMonitor.INSIGHTS, false);
        }
    }

    /**
     * The card request has no command segment: /{api_version_1}/card_types?lang=<language code>.
     */
    public static void getCards(DatabaseUpdater.UpdateMonitor monitor) {
        Log.d("Initiating JsonUtils.getCards");

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CONTEXT.getString(R.string.api_url))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        GetCards jsonService = restAdapter.create(GetCards.class);
        jsonService.getJson(CONTEXT.getString(R.string.api_version_1), "card_types",
                MainActivity.getLanguageCode(), new CardsCallback(monitor));
    }

    /**
     * One class is used at both levels of the card tree. A top-level type carries either cards
     * directly, or nested card_types that each hold their own cards.
     */
    static class Cards {
        long id;
        String category;
        String display_number;
        List<Cards> card_types;         // nested card types
        List<CardEntry> cards;          // the cards
    }

    static class CardEntry {
        long id;
        String card_front;
        String card_back;
        String display_number;
        String title;
    }

    /**
     * Takes only two path parts, matching the URL built in getCards.
     */
    interface GetCards {
        @Headers("Accept: application/json")
        @GET("/{version}/{resource}")
        void getJson(@Path("version") String version,
                     @Path("resource") String resource,
                     @Query("lang") String lang,
                     Callback<List<Cards>> callback);
    }

    private static class CardsCallback implements Callback<List<Cards>> {
        private DatabaseUpdater.UpdateMonitor monitor;

        public CardsCallback(DatabaseUpdater.UpdateMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void success(final List<Cards> cardTypes, final Response response) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        List<Card> dbCards = new ArrayList<Card>();
                        List<SkillTypeCard> dbSkillTypeCards = new ArrayList<SkillTypeCard>();
                        List<SkillCard> dbSkillCards = new ArrayList<SkillCard>();
                        Dao<Card, Long> cdao = ApplicationController.getHelper().getCardDao();
                        Dao<SkillCard, Long> scdao =
                                ApplicationController.getHelper().getSkillCardDao();
                        Dao<SkillTypeCard, Long> stcdao =
                                ApplicationController.getHelper().getSkillTypeCardDao();

                        // Ids of the three special top-level card types are looked up by key
                        // through MainActivity.getCardId. Each incoming type id is compared
                        // against them to decide how its cards are stored.
                        int summaryId = MainActivity.getCardId(CONTEXT, "summaryId");
                        int skillId = MainActivity.getCardId(CONTEXT, "skillId");
                        int practiceId = MainActivity.getCardId(CONTEXT, "practiceId");
                        int foundationId = MainActivity.getCardId(CONTEXT, "foundationId");

                        Log.d("Adding cards... " +
                                "summaryId=" + summaryId + "; " +
                                "skillId=" + skillId + "; " +
                                "practiceId=" + practiceId + "; " +
                                "foundationId=" + foundationId
                        );

                        for (Cards c : cardTypes) {
                            Log.d("Working on booster with id " + c.id);
                            // The checks run in order summary, practice, foundation. If two of the
                            // looked-up ids were equal, the earlier branch would take that type;
                            // any id matching none of them is handled as a skill group.
                            if (c.id == summaryId) {
                                for (CardEntry cc : c.cards) {
                                    Log.d("Summary card with display_number=" + cc.display_number +
                                            "; title=" + cc.title);
                                    final Card card = new Card(cc.id, cc.card_front, cc.card_back,
                                            cc.display_number, cc.title,
                                            Card.CardType.CARD_TYPE_SUMMARY);
                                    cdao.createOrUpdate(card);
                                    dbCards.add(card);
                                }
                            } else if (c.id == practiceId) {
                                for (CardEntry cc : c.cards) {
                                    Log.d("Practice card with display_number=" + cc.display_number +
                                            "; title=" + cc.title);
                                    final Card card = new Card(cc.id, cc.card_front, cc.card_back,
                                            cc.display_number, cc.title,
                                            Card.CardType.CARD_TYPE_PRACTICE);
                                    cdao.createOrUpdate(card);
                                    dbCards.add(card);
                                }
                            } else if (c.id == foundationId) {
                                for (CardEntry cc : c.cards) {
                                    Log.d("Fundation card with display_number=" + cc.display_number +
                                            "; title=" + cc.title);
                                    final Card card = new Card(cc.id, cc.card_front, cc.card_back,
                                            cc.display_number, cc.title,
                                            Card.CardType.CARD_TYPE_FOUNDATION);
                                    cdao.createOrUpdate(card);
                                    dbCards.add(card);
                                }
                            } else { // a skill card
                                // In the skill branch only the nested card_types are read. Each
                                // one becomes a SkillTypeCard row, and the cards inside it become
                                // SkillCard rows.
                                for (Cards cc : c.card_types) {
                                    // The SkillTypeCard is written before its cards, and each
                                    // SkillCard keeps a reference to it.
                                    final SkillTypeCard skillTypeCard = new SkillTypeCard(cc.id,
                                            cc.category, cc.display_number);
                                    stcdao.createOrUpdate(skillTypeCard);
                                    dbSkillTypeCards.add(skillTypeCard);
                                    for (CardEntry ccc : cc.cards) {
                                        final SkillCard card = new SkillCard(ccc.id, ccc.card_front,
                                                ccc.card_back, ccc.display_number,
                                                ccc.title, skillTypeCard);
                                        scdao.createOrUpdate(card);
                                        dbSkillCards.add(card);
                                    }
                                }
                            }
                        }
                        // Pruning runs separately for each of the three tables. Summary, practice
                        // and foundation cards share the dbCards list, so a single call covers all
                        // Card rows together.
                        deleteIfNotInList(cdao, dbCards);
                        deleteIfNotInList(stcdao, dbSkillTypeCards);
                        deleteIfNotInList(scdao, dbSkillCards);
                        success = true;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    monitor.setDone(DatabaseUpdater.UpdateMonitor.CARDS, success);
                    return null;
                }
            }.execute();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            monitor.setDone(DatabaseUpdater.UpdateMonitor.CARDS, false);
        }
    }

    /**
     * Requests /{api_version_1}/contract_items?lang=<language code>; ItemsCallback stores the
     * result.
     */
    public static void getItems(DatabaseUpdater.UpdateMonitor monitor) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CONTEXT.getString(R.string.api_url))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        GetContractItems jsonService = restAdapter.create(GetContractItems.class);
        jsonService.getJson(CONTEXT.getString(R.string.api_version_1), "contract_items",
                MainActivity.getLanguageCode(), new ItemsCallback(monitor));
    }

    /**
     * card_id refers to a Card row, which is looked up when the item is stored.
     */
    static class Items {
        long id;
        String title;
        String content;
        long card_id;
    }

    interface GetContractItems {
        @Headers("Accept: application/json")
        @GET("/{version}/{resource}")
        void getJson(@Path("version") String version,
                     @Path("resource") String resource,
                     @Query("lang") String lang,
                     Callback<List<Items>> callback);
    }

    /**
     * Rewrites only image sources that begin exactly with <img src='assets/ in single quotes. For
     * example, with lang "en", <img src='assets/a.png'> becomes <img src='html/en/assets/a.png'>;
     * any other quoting is left unchanged.
     */
    private static String replaceWebLinksWithLocalLinks(final String content,
                                                        final String lang) {
        return content.replace("<img src='assets/", "<img src='html/" + lang + "/assets/");
    }

    private static class ItemsCallback implements Callback<List<Items>> {
        /**
         * The constructor always replaces this initial value with the monitor it is given.
         */
        private DatabaseUpdater.UpdateMonitor monitor = new DatabaseUpdater.UpdateMonitor(null);

        public ItemsCallback(DatabaseUpdater.UpdateMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void success(final List<Items> items, final Response response) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        List<ContractItem> dbContractItems = new ArrayList<ContractItem>();
                        // The language is read once per batch, so the links in every item point to
                        // the same language folder.
                        String lang = MainActivity.getLanguageCode();
                        Dao<ContractItem, Long> dao =
                                ApplicationController.getHelper().getContractDao();
                        Dao<Card, Long> cdao =
                                ApplicationController.getHelper().getCardDao();
                        for (Items i : items) {
                            Card c = null;
                            try {
                                // The link resolves only to a Card that is already in the card
                                // table at this moment; otherwise the item is stored with a null
                                // card.
                                c = cdao.queryForId(i.card_id);
                            } catch (NumberFormatException e) {
                                // c == null for certain ContractItems
                            }
                            // Any exception during this lookup leaves existing null, so the item
                            // is treated as new.
                            ContractItem existing = null;
                            try {
                                existing = dao.queryForId(i.id);
                            } catch (Exception e) {
                            }
                            ContractItem cItem = new ContractItem(i.id, i.title,
                                    replaceWebLinksWithLocalLinks(i.content, lang), c);
                            // When a row already exists, update copies the new values from cItem
                            // into it, and that existing object is saved. Anything update does not
                            // overwrite on the stored object is therefore kept.
                            if (existing != null) {
                                existing.update(cItem);
                                cItem = existing;
                            }
                            dao.createOrUpdate(cItem);
                            dbContractItems.add(cItem);
                        }
                        // Removes stored contract items whose ids were not in this reply; an empty
                        // reply removes nothing.
                        deleteIfNotInList(dao, dbContractItems);
                        success = true;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    monitor.setDone(DatabaseUpdater.UpdateMonitor.ITEMS, success);
                    return null;
                }
            }.execute();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // If there is no response, as on a network error, getResponse yields nothing readable
            // and the exception is swallowed, so the slot is still marked unsuccessful below.
            try {
                final Response r = retrofitError.getResponse();
                InputStream is = r.getBody().in();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
            } catch (Exception e) {
            }
            monitor.setDone(DatabaseUpdater.UpdateMonitor.ITEMS, false);
        }
    }

    /**
     * Unlike the other fetches, this request also sends the user token from
     * MainActivity.getUserToken as a query parameter, at /{api_version_1}/card_types/assets.
     */
    public static void getAssetDescriptions(DatabaseUpdater.UpdateMonitor monitor) {
        android.util.Log.i("TEST", CONTEXT.getString(R.string.api_version_1) +
                "/card_types/assets/" + MainActivity.getLanguageCode());


        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CONTEXT.getString(R.string.api_url))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        GetAssetDescriptions jsonService = restAdapter.create(GetAssetDescriptions.class);

        jsonService.getJson(CONTEXT.getString(R.string.api_version_1), "card_types", "assets", MainActivity.getLanguageCode(), MainActivity.getUserToken(CONTEXT), new AssetDescriptionsCallback(monitor));
    }

    /**
     * Describes one downloadable asset archive: its language, when its attachment was last
     * updated, and the MD5 hash expected of the downloaded file.
     */
    static class AssetDescriptor {
        long id;
        String name;
        String language;
        String attachment_file_name;
        String attachment_content_type;
        String attachment_updated_at;
        String md5_hash;
    }

    interface GetAssetDescriptions {
        @Headers("Accept: application/json")
        @GET("/{version}/{resource}/{command}")
        void getJson(@Path("version") String version,
                     @Path("resource") String resource,
                     @Path("command") String command,
                     @Query("lang") String lang,
                     @Query("token") String token,
                     Callback<List<AssetDescriptor>> callback);
    }

    private static class AssetDescriptionsCallback implements Callback<List<AssetDescriptor>> {
        private DatabaseUpdater.UpdateMonitor monitor;

        public AssetDescriptionsCallback(DatabaseUpdater.UpdateMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void success(final List<AssetDescriptor> assets, final Response response) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // A null or empty list leaves nothing to compare or download, so the slot is
                    // reported as unsuccessful immediately.
                    if (assets == null || assets.size() == 0) {
                        Log.e("No asset descriptors found.");
                        monitor.setDone(DatabaseUpdater.UpdateMonitor.ASSET_DESCRIPTIONS, false);
                        return null;
                    }
                    // we could have multiple asset descriptors because of multiple languages, but
                    // for now just get the first one we find matching our language
                    AssetDescriptor desc = null;
                    String lang = MainActivity.getLanguageCode();
                    // The language is chosen in three passes: an exact match, then the first
                    // descriptor whose language starts with the app's code, then the first
                    // descriptor in the list. For example, with code "en" and descriptors [de,
                    // en-US], there is no exact match and the prefix pass picks en-US.
                    for (AssetDescriptor ad : assets) {
                        if (lang.equals(ad.language)) {
                            desc = ad;
                            break;
                        }
                    }
                    if (desc == null) {
                        // didn't find a full match, check for partial
                        for (AssetDescriptor ad : assets) {
                            if (ad.language.startsWith(lang)) {
                                Log.d("Found a partial match for the current language " + lang +
                                        ": " + ad.language);
                                desc = ad;
                                break;
                            }
                        }
                    }
                    if (desc == null) {
                        // didn't find a full or partial, so match any ...
                        Log.d("No descriptor found for current language (" + lang + ").");
                        Log.d("The following languages do have descriptors - and I'm picking the " +
                                "first one.");
                        for (AssetDescriptor ad : assets) {
                            Log.d("* " + ad.language);
                        }
                        desc = assets.get(0);
                    }
                    Log.d("Found " + assets.size() + " descriptors; using this one:");
                    Log.d("* " + desc.id);
                    Log.d("* " + desc.name);
                    Log.d("* " + desc.language);
                    Log.d("* " + desc.attachment_file_name);
                    Log.d("* " + desc.attachment_content_type);
                    Log.d("* " + desc.attachment_updated_at);
                    Log.d("* " + desc.md5_hash);
                    SimpleDateFormat df =
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    Date descDate;
                    try {
                        // If the date cannot be parsed, the fallback is the current time, which is
                        // later than any earlier recorded download time, so the check below leads
                        // to a download.
                        descDate = df.parse(desc.attachment_updated_at);
                    } catch (Exception e) {
                        Log.e("Could not parse last updated date, redownloading assets.");
                        descDate = new Date();
                    }
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(CONTEXT);
                    // The defaults 0 and null are what come back when no download has been
                    // recorded yet.
                    final long lastUpdateTime = prefs.getLong("assetsLastUpdate", 0);
                    final String lastUpdateLang = prefs.getString("assetsLastUpdateLang", null);
                    Log.d("lastUpdated: " + lastUpdateTime + ", " + lastUpdateLang);
                    // without a previous download the assets are always fetched
                    if (lastUpdateTime != 0 &&
                            lastUpdateLang != null &&
                            !lastUpdateLang.equals("")) {
                        Log.d(descDate.getTime() + " <= " + lastUpdateTime +
                                " && " + lastUpdateLang + " == " + desc.language);
                        // A download is skipped only when both hold: the descriptor is not newer
                        // than the stored time, and its language equals the stored one. For
                        // example, stored time 1000 with language en skips for a descriptor at 900
                        // in en, but downloads for en-US or for time 1001.
                        if (descDate.getTime() <= lastUpdateTime &&
                                lastUpdateLang.equals(desc.language)) {
                            Log.d("No asset download needed.");
                            monitor.setDone(DatabaseUpdater.UpdateMonitor.ASSET_DESCRIPTIONS, true);
                            return null;
                        }
                    }

                    Log.d("Downloading asset file.");
                    boolean success = false;

                    try {
                        // The archive is requested using the app's language code and the user
                        // token as query parameters.
                        String url =
                                CONTEXT.getString(R.string.api_url) + "/" +
                                        CONTEXT.getString(R.string.api_version_1) + "/card_types/asset_download?lang=" + MainActivity.getLanguageCode();
                        android.util.Log.i("TEST", url);
                        Log.d("Downloading assets from " + url);
                        URL u = new URL(url + "&token=" + MainActivity.getUserToken(CONTEXT));
                        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                        conn.connect();
                        int response = conn.getResponseCode();
                        // Only HTTP 200 continues; any other status is logged and success stays
                        // false.
                        if (response == HttpURLConnection.HTTP_OK) {
                            InputStream input = conn.getInputStream();
                            FileOutputStream output =
                                    CONTEXT.openFileOutput("assets.zip", Context.MODE_PRIVATE);
                            // Copies the response body in 4 KB chunks into the private file
                            // assets.zip. MODE_PRIVATE without append replaces any earlier copy.
                            byte data[] = new byte[4096];
                            int count;

                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                            input.close();
                            output.close();
                            Log.d("Download complete.");

                            // The hash is checked before anything is extracted, so an archive that
                            // does not match is never unpacked.
                            if (!checkMD5("assets.zip", desc.md5_hash)) {
                                Log.e("File does not match MD5.");
                                monitor.setDone(DatabaseUpdater.UpdateMonitor.ASSET_DESCRIPTIONS, false);
                                return null;
                            }
                            Log.d("File verified.");

                            // The zip is deleted and the descriptor's date and language are saved
                            // to preferences only after download, hash check and unpack all
                            // succeed. A failure at any earlier step makes the next run download
                            // again.
                            File outputDir = MainActivity.getAssetsDir(CONTEXT);
                            // On failure, any files already extracted stay in outputDir, and
                            // assets.zip is not deleted.
                            if (!unpackZip("assets.zip", outputDir)) {
                                Log.e("File could not be unpacked.");
                                monitor.setDone(DatabaseUpdater.UpdateMonitor.ASSET_DESCRIPTIONS, false);
                                return null;
                            }
                            Log.d("File unpacked.");

                            // remove the zip
                            CONTEXT.deleteFile("assets.zip");

                            // remember the asset date and language of this download
                            PreferenceManager.getDefaultSharedPreferences(CONTEXT)
                                    .edit()
                                    .putLong("assetsLastUpdate", descDate.getTime())
                                    .putString("assetsLastUpdateLang", desc.language)
                                    .apply();
                            success = true;
                        } else {
                            Log.e("Bad response code: " + conn.getResponseCode() + " " +
                                    conn.getResponseMessage());
                        }
                    } catch (Exception e) {
                        // Any exception in this block, such as a malformed URL or an I/O error, is
                        // logged and leaves success false.
                        Log.e("Error handling asset data.", e);
                    }
                    monitor.setDone(DatabaseUpdater.UpdateMonitor.ASSET_DESCRIPTIONS, success);
                    return null;
                }
            }.execute();
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Failures of the descriptor request itself are logged, and the slot is marked
            // unsuccessful without downloading anything.
            Log.e("getAssetsError", retrofitError);
            monitor.setDone(DatabaseUpdater.UpdateMonitor.ASSET_DESCRIPTIONS, false);
        }
    }

    /**
     * Hashes the private file in 1 KB reads and compares the lowercase hex digest with the
     * expected value. Any exception, including a null md5, is logged and yields false.
     */
    private static boolean checkMD5(final String fileOutputPath, final String md5) {
        boolean result = false;
        try {
            final InputStream in = CONTEXT.openFileInput(fileOutputPath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at the end of the stream, which ends the loop; the check below skips
            // reads that return 0 bytes.
            while (numRead != -1) {
                numRead = in.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            in.close();
            byte [] md5Bytes = digest.digest();
            String calcMD5 = "";
            for (int i=0; i < md5Bytes.length; i++) {
                // Adding 0x100 before formatting forces three hex digits, so substring(1) always
                // keeps two, including any leading zero. For example, byte 0x0a gives 0x10a, which
                // formats as "10a" and becomes "0a".
                calcMD5 += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
            // Both sides are lowercased, so an expected hash written in uppercase still matches.
            String md5LC = md5.toLowerCase();
            calcMD5 = calcMD5.toLowerCase();
            Log.d("Compare " + calcMD5 + " to " + md5LC);
            result = calcMD5.equals(md5LC);
        } catch (Exception e) {
            Log.e("Could not calculate MD5.", e);
        }
        return result;
    }

    /**
     * Extracts every entry of the private file fileOutputPath into dir, creating directory entries
     * as they appear and each file's parent folders. It returns true only if the whole archive was read without an IOException.
     * If an error occurs partway through, the files written before it stay on disk.
     */
    private static boolean unpackZip(final String fileOutputPath, final File dir) {
        boolean result = false;
        String filename = null;
        try {
            final InputStream is = CONTEXT.openFileInput(fileOutputPath);
            // Entries are read in order from the archive stream; getNextEntry returns null after
            // the last one.
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                if (ze.isDirectory()) {
                    // entryFile resolves the name and checks that it stays under dir before any
                    // directory is created.
                    File fmd = entryFile(dir, filename);
                    fmd.mkdirs();
                    continue;
                }
                // 'filename' could be nested in a subdirectory
                File file = entryFile(dir, filename);
                // An entry can appear before its folder's own directory entry, or without one, so
                // its parent folders are created here.
                file.getParentFile().mkdirs();
                // Overwrites any existing file with the same name from an earlier unpack.
                FileOutputStream fout = new FileOutputStream(file);
                int count;
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            result = true;
        } catch (IOException e) {
            // filename holds the entry being processed when the error occurred, or null if opening
            // the archive itself failed.
            Log.e("Could not write file " + filename, e);
        }
        return result;
    }

    /**
     * Resolves name under dir and throws IOException unless the canonical result lies inside dir.
     * Canonical paths resolve .. and symbolic links first, so a name such as ../x cannot produce a
     * file outside dir.
     */
    private static File entryFile(final File dir, final String name) throws IOException {
        final File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling folder such as /data/assets2 from passing the
        // prefix test for /data/assets.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        final String path = file.getCanonicalPath();
        // The second test accepts a name that resolves to dir itself. For example, "." gives /a/b,
        // which does not start with /a/b/, but /a/b plus the separator equals the base.
        if (!path.startsWith(base) && !(path + File.separator).equals(base)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return file;
    }
}
