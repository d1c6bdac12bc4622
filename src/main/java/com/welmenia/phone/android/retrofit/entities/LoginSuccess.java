package com.welmenia.phone.android.retrofit.entities;

import java.util.Map;
import java.util.Set;

/**
 * The answer to login, register, user info and add session code: the user's token and account.
 */
public class LoginSuccess {
    /**
     * Field names match the JSON keys, so renaming one leaves it unset after parsing.
     */
    public String token;
    public User user;

    public static class User {
        public Set<String> session_codes;
        /**
         * Permission name to "true", or a card group name (cards_summary_id, ...) to its id.
         */
        public Map<String, String> permissions;
        public String accountability_partner;
        public String consultants_email;
        /**
         * 0 is Sunday through 6 Saturday.
         */
        public int first_day_of_week;
        /**
         * Kept as the string the back end sends; nothing here parses it.
         */
        public String created_at;
    }
}
