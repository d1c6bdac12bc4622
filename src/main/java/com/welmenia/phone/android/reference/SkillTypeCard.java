package com.welmenia.phone.android.reference;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A group of skill cards, stored in skill_type_cards with the columns of Card; it has a title and
 * a number but no faces of its own.
 */
@DatabaseTable(tableName = "skill_type_cards")
public class SkillTypeCard extends Card {

    /**
     * No-argument constructor for ORMLite to build instances when reading rows.
     */
    SkillTypeCard() {

    }

    public SkillTypeCard(final long pk, final String category, final String abbreviation) {
        // The category becomes the title, and both faces are passed as empty strings.
        super(pk, "", "", abbreviation, category, CardType.CARD_TYPE_SKILL_TYPE);
    }
}
