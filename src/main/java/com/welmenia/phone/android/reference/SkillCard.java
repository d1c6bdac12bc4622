package com.welmenia.phone.android.reference;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A card of one skill type, stored in skill_cards; _skillType_id links it to its SkillTypeCard.
 */
@DatabaseTable(tableName = "skill_cards")
public class SkillCard extends Card {

    /**
     * Column name ORMLite gives the foreign field _skillType: the field name plus "_id". Queries
     * by skill type use this name, so it must change whenever the field is renamed.
     */
    static final String FIELD_SKILL_TYPE = "_skillType_id";

    /**
     * Only the skill type's id is stored in this row. A card read back holds a SkillTypeCard with
     * just that id filled in until it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private SkillTypeCard _skillType;

    /**
     * No-argument constructor for ORMLite to build instances when reading rows.
     */
    SkillCard() {

    }

    public SkillCard(final long pk, final String front, final String back,
            final String abbreviation, final String title, final SkillTypeCard skillType) {
        super(pk, front, back, abbreviation, title, CardType.CARD_TYPE_SKILL);
        _skillType = skillType;
    }
}
