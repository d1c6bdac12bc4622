package com.welmenia.phone.android.retrofit.entities;

/**
 * A session code to add to the user's account.
 */
public class UserUpdate {
    /**
     * Field names are the JSON keys the back end reads.
     */
    private final String token;
    private final String session_code;

    public UserUpdate(String token, String sessionCode) {
        this.token = token;
        this.session_code = sessionCode;
    }
}
