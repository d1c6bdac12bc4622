/*
 * Stores one link between a task and a week, with a position in that week, as a row in
 * "task_week". The column-name constants let queries filter by task or week and sort by order.
 */
package com.welmenia.phone.android.bigrocks;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "task_week")
public class TaskWeek
{
    /**
     * ORMLite names a foreign column after its field plus "_id", so _task is stored as _task_id
     * and _week as _week_id.
     */
    static final String FIELD_TASK_ID = "_task_id";
    static final String FIELD_WEEK_ID = "_week_id";
    static final String FIELD_ORDER = "_order";
    @DatabaseField(generatedId = true)
    private long _pk;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Task _task;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Week _week;
    @DatabaseField(canBeNull = false)
    private int _order;

    /**
     * No-argument constructor used by ORMLite when reading rows.
     */
    TaskWeek() {}

    TaskWeek(Task task, Week week, int order)
    {
        _task = task;
        _week = week;
        _order = order;
    }

    Long getPk()
    {
        return _pk;
    }

    Task getTask()
    {
        return _task;
    }

    Week getWeek()
    {
        return _week;
    }
}
