package com.welmenia.phone.android.retrofit.entities;

/**
 * Body of a request that only identifies the user.
 */
public class Token {
    /**
     * Serialized from the field itself, without a getter; its name is the JSON key.
     */
    private final String token;

    public Token(String token) {
        this.token = token;
    }
}
