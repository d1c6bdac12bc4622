/*
 * Owns the app's main SQLite database: onCreate builds every table with hand-written SQL and seeds
 * one role, onUpgrade hands migration to ApplicationController, and lazily cached ORMLite DAOs
 * give typed access to those tables. The SQL table and column names have to match the entity
 * classes' annotations, for example insights._category_id matching Insight's foreign field. The
 * stored Context supplies the localized role name both when seeding and later in
 * resetRolesPresets, which rewrites that seeded row.
 */
package com.welmenia.phone.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.bigrocks.Role;
import com.welmenia.phone.android.bigrocks.Task;
import com.welmenia.phone.android.bigrocks.TaskWeek;
import com.welmenia.phone.android.bigrocks.Week;
import com.welmenia.phone.android.boosters.Booster;
import com.welmenia.phone.android.contract.ContractItem;
import com.welmenia.phone.android.insights.Insight;
import com.welmenia.phone.android.insights.InsightCategory;
import com.welmenia.phone.android.reference.Card;
import com.welmenia.phone.android.reference.SkillCard;
import com.welmenia.phone.android.reference.SkillTypeCard;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Passed to the super constructor; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower than this number.
     */
    static final int DATABASE_VERSION = 5;

    /**
     * Kept after construction so resetRolesPresets can read the role name string.
     */
    private Context context;

    /**
     * Each DAO field starts null and is filled by its getter on first use, then returned on later
     * calls.
     */
    private Dao<Booster, Long> _boosterDao;
    private Dao<Card, Long> _cardDao;
    private Dao<SkillCard, Long> _skillCardDao;
    private Dao<SkillTypeCard, Long> _skillTypeCardDao;
    private Dao<ContractItem, Long> _contractDao;
    private Dao<Week, Long> _weekDao;
    private Dao<Role, Long> _roleDao;
    private Dao<Task, Long> _taskDao;
    private Dao<TaskWeek, Long> _taskWeekDao;
    private Dao<InsightCategory, Long> _insightCategoryDao;
    private Dao<Insight, Long> _insightDao;

    public DatabaseHelper(final Context context) {
        super(context, context.getString(R.string.database_name), null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
        Log.d("Creating DB.");

        // Flags such as _isFavorite are SMALLINT and dates such as _dateShown are BIGINT; a BIGINT
        // primary key is not a rowid alias, so SQLite does not generate _pk here and rows get
        // their key from the entity, as Insight does with its id = true field.
        sqLiteDatabase.execSQL("CREATE TABLE `boosters` (`_content` VARCHAR NOT " +
                "NULL , `_dateShown` BIGINT NOT NULL , `_pk` BIGINT , `_isFavorite` SMALLINT " +
                "NOT NULL , PRIMARY KEY " +
                "(`_pk`) );");

        sqLiteDatabase.execSQL("CREATE TABLE `cards` (`_abbreviation` VARCHAR NOT NULL , " +
                "`_back` VARCHAR NOT NULL , `_description` VARCHAR NOT NULL , `_front` VARCHAR NOT " +
                "NULL , `_type` VARCHAR NOT NULL , `_title` VARCHAR NOT NULL , `_pk` BIGINT , PRIMARY " +
                "KEY (`_pk`) );");

        // _card_id links an item to a card and may be NULL; _completed is a SMALLINT flag.
        sqLiteDatabase.execSQL("CREATE TABLE `contract_items` (`_card_id` BIGINT , `_title` " +
                "VARCHAR NOT NULL , `_content` VARCHAR NOT NULL , `_notes` VARCHAR , `_pk` BIGINT , " +
                "`_completed` SMALLINT NOT NULL , PRIMARY KEY (`_pk`) );");

        // insights._category_id points at insight_categories._pk, but no foreign key constraint is
        // declared, so the link is kept only by the ORM mapping.
        sqLiteDatabase.execSQL("CREATE TABLE `insight_categories` (`_category` VARCHAR , `_pk` " +
                "BIGINT , PRIMARY KEY (`_pk`) );");

        sqLiteDatabase.execSQL("CREATE TABLE `insights` (`_answer` VARCHAR , `_category_id` BIGINT " +
                ", `_question` VARCHAR , " +
                "`_pk` BIGINT , PRIMARY KEY (`_pk`) );");

        sqLiteDatabase.execSQL("CREATE TABLE `skill_cards` (`_skillType_id` BIGINT NOT NULL , " +
                "`_abbreviation` VARCHAR NOT NULL , `_back` VARCHAR NOT NULL , `_description` VARCHAR " +
                "NOT NULL , `_front` " +
                "VARCHAR NOT NULL , `_type` VARCHAR NOT NULL , `_title` VARCHAR NOT NULL , `_pk` " +
                "BIGINT , PRIMARY KEY " +
                "(`_pk`) );");

        sqLiteDatabase.execSQL("CREATE TABLE `skill_type_cards` (`_abbreviation` VARCHAR " +
                "NOT NULL , `_back` VARCHAR NOT NULL , `_description` VARCHAR NOT NULL , `_front` " +
                "VARCHAR NOT NULL , `_type` " +
                "VARCHAR NOT NULL , `_title` VARCHAR NOT NULL , `_pk` BIGINT , PRIMARY KEY (`_pk`) );");

        // task_week, tasks and roles declare INTEGER PRIMARY KEY, which makes _pk the rowid, so
        // SQLite assigns it when an insert leaves it NULL.
        sqLiteDatabase.execSQL(
                "CREATE TABLE task_week (_order INTEGER, _week_id BIGINT, _task_id BIGINT, _pk " +
                        "INTEGER PRIMARY KEY);");

        sqLiteDatabase.execSQL(
                "CREATE TABLE tasks (_startedDate BIGINT, _completedDate BIGINT, " +
                        "_completedWeek_id BIGINT, _name VARCHAR, _role_id BIGINT, _pk INTEGER PRIMARY KEY);");

        // AUTOINCREMENT keeps week keys from being reused after deletion; start and end dates are
        // stored as text.
        sqLiteDatabase.execSQL(
                "CREATE TABLE `weeks` (`_endDate` VARCHAR NOT NULL , `_startDate` VARCHAR NOT " +
                        "NULL , `_totalTasks` INTEGER , `_pk` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                        "`_completedTasks` INTEGER );");

        sqLiteDatabase.execSQL(
                "CREATE TABLE roles (_order INTEGER, _name VARCHAR, _pk INTEGER PRIMARY KEY, " +
                        "_isActive SMALLINT);");

        // Values follow the column order _order, _name, _pk, _isActive: order 0, the localized
        // name bound as the parameter, key 1 and active flag 1. resetRolesPresets finds this row
        // by key 1.
        sqLiteDatabase.execSQL(
                "INSERT INTO roles VALUES(0,?,1,1);",
                new Object[] { context.getString(R.string.roles_sharpen_the_saw) });

    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        Log.d("Updating DB.");
        // The old and new version numbers are not passed on, so ApplicationController alone
        // decides what migration runs.
        ApplicationController.upgradeDatabase();
    }

    /**
     * Rewrites the name of role 1 with the current value of the localized string; any exception,
     * including failure to open the database, is logged and swallowed, so callers never see an
     * error.
     */
    public void resetRolesPresets() {
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.execSQL("UPDATE roles SET _name=? WHERE _pk=1",
                    new Object[] { context.getString(R.string.roles_sharpen_the_saw) });
        }
        catch (Exception e) {
            Log.e("Could not update roles presets.", e);
        }
    }

    /**
     * Creates the DAO on the first call and returns the same one afterwards; if getDao throws, the
     * field stays null and the next call tries again.
     */
    public Dao<InsightCategory, Long> getInsightCategoryDao() throws SQLException {
        if (_insightCategoryDao == null) {
            _insightCategoryDao = getDao(InsightCategory.class);
        }
        return _insightCategoryDao;
    }

    public Dao<Insight, Long> getInsightDao() throws SQLException {
        if (_insightDao == null) {
            _insightDao = getDao(Insight.class);
        }
        return _insightDao;
    }

    public Dao<Booster, Long> getBoosterDao() throws SQLException {
        if (_boosterDao == null) {
            _boosterDao = getDao(Booster.class);
        }
        return _boosterDao;
    }

    public Dao<Card, Long> getCardDao() throws SQLException {
        if (_cardDao == null) {
            _cardDao = getDao(Card.class);
        }
        return _cardDao;
    }

    public Dao<SkillCard, Long> getSkillCardDao() throws SQLException {
        if (_skillCardDao == null) {
            _skillCardDao = getDao(SkillCard.class);
        }
        return _skillCardDao;
    }

    public Dao<SkillTypeCard, Long> getSkillTypeCardDao() throws SQLException {
        if (_skillTypeCardDao == null) {
            _skillTypeCardDao = getDao(SkillTypeCard.class);
        }
        return _skillTypeCardDao;
    }

    public Dao<ContractItem, Long> getContractDao() throws SQLException {
        if (_contractDao == null) {
            _contractDao = getDao(ContractItem.class);
        }
        return _contractDao;
    }

    public Dao<Week, Long> getWeekDao() throws SQLException {
        if (_weekDao == null) {
            _weekDao = getDao(Week.class);
        }
        return _weekDao;
    }

    public Dao<Role, Long> getRoleDao() throws SQLException {
        if (_roleDao == null) {
            _roleDao = getDao(Role.class);
        }
        return _roleDao;
    }

    public Dao<Task, Long> getTaskDao() throws SQLException {
        if (_taskDao == null) {
            _taskDao = getDao(Task.class);
        }
        return _taskDao;
    }

    public Dao<TaskWeek, Long> getTaskWeekDao() throws SQLException {
        if (_taskWeekDao == null) {
            _taskWeekDao = getDao(TaskWeek.class);
        }
        return _taskWeekDao;
    }
}
