/*
 * ORMLite entity for one row of insight_categories: a caller-supplied key and the category name
 * that Insight rows reference through _category_id.
 */
package com.welmenia.phone.android.insights;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "insight_categories")
public class InsightCategory {

    @DatabaseField(id = true)
    private long _pk;
    @DatabaseField(canBeNull = false)
    private String _category;


    InsightCategory() {

    }

    public InsightCategory(final long pk, final String category) {
        _pk = pk;
        _category = category;
    }

    public long getPk() {
        return _pk;
    }

    public String getCategory() {
        return _category;
    }
}
