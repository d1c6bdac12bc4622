/*
 * Persists a task in the "tasks" table, tied to one role and optionally to the week it was
 * completed in. Its started date is taken at construction, and equality compares only the
 * generated key.
 */
package com.welmenia.phone.android.bigrocks;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "tasks")
public class Task
{
    @Override
    public boolean equals(Object o)
    {
        // Unsaved tasks all have key 0 and so compare equal to each other.
        return o instanceof Task && _pk == ((Task) o)._pk;
    }

    @DatabaseField(generatedId = true)
    private long _pk;
    @DatabaseField(canBeNull = false)
    private String _name;
    /**
     * A task cannot be stored without a role, and auto-refresh loads the role's row whenever the
     * task is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private Role _role;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date _startedDate;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date _completedDate;
    /**
     * May be null, since this column allows nulls.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Week _completedWeek;

    /**
     * No-argument constructor for ORMLite to fill from a row.
     */
    Task() {}
    Task(String name, Role role)
    {
        _name = name;
        _role = role;
        // The start time is the moment the object is built, not when it is saved.
        _startedDate = new Date();
    }

    Long getPk()
    {
        return _pk;
    }

    String getName()
    {
        return _name;
    }

    void setName(String name)
    {
        _name = name;
    }

    Week getCompletedWeek()
    {
        return _completedWeek;
    }

    void setCompletedWeek(Week completedWeek)
    {
        _completedWeek = completedWeek;
    }

    Role getRole()
    {
        return _role;
    }
}
