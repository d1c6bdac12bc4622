/*
 * ORMLite entity for one question-and-answer row of the insights table, linked to its
 * InsightCategory through the _category_id column. ORMLite uses the package-private no-argument
 * constructor when reading rows.
 */
package com.welmenia.phone.android.insights;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "insights")
public class Insight {

    /**
     * Column name for queries that filter insights by category.
     */
    static final String FIELD_INSIGHT_CATEGORY = "_category_id";

    @DatabaseField(id = true)
    private long _pk;
    @DatabaseField(canBeNull = false)
    private String _question;
    @DatabaseField(canBeNull = false)
    private String _answer;
    /**
     * foreignAutoRefresh loads the full category when an insight is read, so getCategory returns
     * its text instead of null.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private InsightCategory _category;

    Insight() {

    }

    public Insight(final long pk, final String question, final String answer,
            final InsightCategory category) {
        _pk = pk;
        _question = question;
        _answer = answer;
        _category = category;
    }

    Long getPk() {
        return _pk;
    }

    String getQuestion() {
        return _question;
    }

    String getAnswer() {
        return _answer;
    }

    String getCategory() {
        return _category.getCategory();
    }

    long getCategoryPk() {
        return _category.getPk();
    }
}
