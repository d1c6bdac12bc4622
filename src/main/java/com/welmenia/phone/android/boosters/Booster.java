/*
 * Holds one booster as a row in "boosters": its text content, the date it is shown and a favorite
 * flag. The key is supplied by the caller rather than generated. The date is formatted for display
 * in a fixed time zone, one day before the stored date.
 */
package com.welmenia.phone.android.boosters;

import android.text.format.DateFormat;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.welmenia.phone.android.ApplicationController;

import java.util.Date;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

@DatabaseTable(tableName = "boosters")
public class Booster
{
    /**
     * Column names used by queries that sort or filter boosters.
     */
    static final String FIELD_PK = "_pk";
    public static final String FIELD_DATE_SHOWN = "_dateShown";

    /**
     * id = true rather than generatedId, so every booster must be built with its key set.
     */
    @DatabaseField(id = true)                       private long     _pk;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG) private Date   _dateShown;
    @DatabaseField(canBeNull = false)               private String   _content;
    static final String FIELD_FAVORITE = "_isFavorite";
    @DatabaseField(canBeNull = false)               private boolean  _isFavorite;

    Booster() {}

    public Booster(long pk, String content, Date dateShown)
    {
        _pk = pk;
        _content = content;
        _dateShown = dateShown;
    }

    /**
     * Copies only the date and content, so a refreshed booster keeps the user's favorite flag.
     */
    public void update(Booster booster)
    {
        _dateShown = booster._dateShown;
        _content = booster._content;
    }

    public Long getPk()
    {
        return _pk;
    }

    public Date getDateShown()
    {
        return _dateShown;
    }

    String getFormattedDate()
    {
        // Reads the stored instant as a calendar day in a fixed zone, whatever the device zone is.
        LocalDate date = new LocalDate(_dateShown,
                DateTimeZone.forID("America/Detroit"));
        // Formats the day before that, at its start; a booster dated the 10th in that zone shows
        // as the 9th, in the device's long date format.
        return DateFormat.getLongDateFormat(ApplicationController.getContext())
                .format(date.minusDays(1).toDateTimeAtStartOfDay().getMillis());
    }

    public boolean isFavorite()
    {
        return _isFavorite;
    }

    public void setFavorite(boolean isFavorite)
    {
        _isFavorite = isFavorite;
    }

    public String getContent()
    {
        return _content;
    }
}
