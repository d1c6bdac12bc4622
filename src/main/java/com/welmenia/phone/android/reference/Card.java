package com.welmenia.phone.android.reference;

import android.text.Html;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Maps a row of the cards table that DatabaseHelper creates. SkillTypeCard and SkillCard extend it
 * and keep the same columns in their own tables.
 */
@DatabaseTable(tableName = "cards")
public class Card {

    /**
     * Stored by name in _type. Summary, practice and foundation cards live in the cards table;
     * skill types and skill cards in their own tables.
     */
    public enum CardType {
        CARD_TYPE_SUMMARY, CARD_TYPE_PRACTICE, CARD_TYPE_FOUNDATION, CARD_TYPE_SKILL_TYPE,
        CARD_TYPE_SKILL
    }

    /**
     * ORMLite names columns after the fields, so these must match the field names used in the
     * query builders.
     */
    static final String FIELD_PK = "_pk";
    static final String FIELD_TYPE = "_type";

    /**
     * Primary key is the back end's id, set by the caller rather than generated.
     */
    @DatabaseField(id = true)
    private long _pk;
    @DatabaseField(canBeNull = false)
    private String _abbreviation;
    @DatabaseField(canBeNull = false)
    private String _title;
    @DatabaseField(canBeNull = false)
    private String _description;
    @DatabaseField(canBeNull = false)
    private String _front;
    @DatabaseField(canBeNull = false)
    private String _back;
    /**
     * Stored by constant name, so renaming a CardType constant breaks rows already stored.
     */
    @DatabaseField(canBeNull = false)
    private CardType _type;

    /**
     * No-argument constructor for ORMLite to build instances when reading rows.
     */
    Card() {

    }

    /**
     * Front and back are HTML; the description is the front's plain text, shown under the title
     * in the card lists.
     */
    public Card(final long pk, final String front, final String back, final String abbreviation,
            final String title, final CardType type) {
        // The pk comes from the back end and is never generated.
        _pk = pk;
        _front = front;
        _back = back;
        _abbreviation = abbreviation;
        _title = title;
        _type = type;
        // Images become object replacement characters in the plain text, so they are dropped.
        _description = Html.fromHtml(front).toString().replace("\uFFFC", "").trim();
    }

    public long getId() {
        return _pk;
    }

    String getAbbreviation() {
        return _abbreviation;
    }

    String getTitle() {
        return _title;
    }

    String getDescription() {
        return _description;
    }

    String getFront() {
        return _front;
    }

    String getBack() {
        return _back;
    }

    CardType getType() {
        return _type;
    }
}
