/*
 * Opens a SQLite database named by the backup_database_name string resource at version 5 and hands
 * out ORMLite DAOs for the reference, booster, contract and insight entity classes. onCreate only
 * logs and onUpgrade does nothing, so this helper never creates or alters tables, and its DAOs can
 * only read and write tables already present in that file.
 */
package com.welmenia.phone.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.boosters.Booster;
import com.welmenia.phone.android.contract.ContractItem;
import com.welmenia.phone.android.insights.Insight;
import com.welmenia.phone.android.insights.InsightCategory;
import com.welmenia.phone.android.reference.Card;
import com.welmenia.phone.android.reference.SkillCard;
import com.welmenia.phone.android.reference.SkillTypeCard;

import java.sql.SQLException;

public class AssetDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public AssetDatabaseHelper(final Context context) {
        // The null argument selects SQLite's default cursor factory; the version is a separate
        // literal, so changing DatabaseHelper.DATABASE_VERSION does not change it.
        super(context, context.getString(R.string.backup_database_name), null, 5);
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final
    ConnectionSource connectionSource) {
        // Runs only when the file has no schema yet; since no SQL is executed, the database stays
        // empty in that case.
        Log.d("AssetDatabaseHelper onCreate");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource
            connectionSource, final int oldVersion, final int newVersion) {
        // Nothing to upgrade.
    }

    public Dao<InsightCategory, Long> getInsightCategoryDao() throws SQLException {
        return getDao(InsightCategory.class);
    }

    public Dao<Insight, Long> getInsightDao() throws SQLException {
        return getDao(Insight.class);
    }

    public Dao<Booster, Long> getBoosterDao() throws SQLException {
        return getDao(Booster.class);
    }

    public Dao<Card, Long> getCardDao() throws SQLException {
        return getDao(Card.class);
    }

    public Dao<SkillCard, Long> getSkillCardDao() throws SQLException {
        return getDao(SkillCard.class);
    }

    public Dao<SkillTypeCard, Long> getSkillTypeCardDao() throws SQLException {
        return getDao(SkillTypeCard.class);
    }

    public Dao<ContractItem, Long> getContractDao() throws SQLException {
        return getDao(ContractItem.class);
    }
}
