/*
 * Persists a week as a row in "weeks", with start and end dates kept as text plus completed and
 * total task counts. It also formats the date range for display using an app string resource. Its
 * task list is held in memory only.
 */
package com.welmenia.phone.android.bigrocks;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.welmenia.phone.android.ApplicationController;
import com.welmenia.phone.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "weeks")
public class Week
{
    /**
     * Public column name for the key, for queries from other packages.
     */
    public static final String FIELD_PK = "_pk";
    @DatabaseField(generatedId = true)                 private long   _pk;
    /**
     * Dates are text, so comparing them only orders them correctly if every value uses the same
     * fixed-width pattern.
     */
    @DatabaseField(canBeNull = false) private       String _startDate;
    @DatabaseField(canBeNull = false) private       String _endDate;
    /**
     * Counts are stored as given through the setters, not computed from _tasks.
     */
    @DatabaseField                    private          int _completedTasks;
    @DatabaseField                    private          int _totalTasks;
    /**
     * "yyyy-MM-dd" gives values such as 2020-03-09, whose text order matches date order.
     */
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Only the two-argument constructor starts this as an empty list; a week read from the
     * database has null here until setTasks.
     */
    private List<Task> _tasks;

    /**
     * No-argument constructor used by ORMLite.
     */
    Week() {}

    Week(String startDate, String endDate)
    {
        _startDate = startDate;
        _endDate = endDate;
        _tasks = new ArrayList<>();
    }

    Long getPk()
    {
        return _pk;
    }

    String getStartDate()
    {
        return _startDate;
    }

    public String getEndDate()
    {
        return _endDate;
    }

    public void setEndDate(String endDate)
    {
        _endDate = endDate;
    }

    int getCompletedTasks()
    {
        return _completedTasks;
    }

    void setCompletedTasks(int completedTasks)
    {
        _completedTasks = completedTasks;
    }

    int getTotalTasks()
    {
        return _totalTasks;
    }

    void setTotalTasks(int totalTasks)
    {
        _totalTasks = totalTasks;
    }

    CharSequence getShortDateRange()
    {
        // Fills the range format string with the short start date as the first argument and the
        // short end date as the second.
        return String.format(ApplicationController.getContext().getString(R.string.big_rocks_date_range_algorithm),
                ApplicationController.getShortDate(getStartDate()), ApplicationController.getShortDate(getEndDate()));
    }

    List<Task> getTasks()
    {
        return _tasks;
    }

    void setTasks(List<Task> tasks)
    {
        _tasks = tasks;
    }
}
