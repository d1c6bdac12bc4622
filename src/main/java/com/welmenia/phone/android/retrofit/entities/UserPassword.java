package com.welmenia.phone.android.retrofit.entities;

/**
 * A password change; the back end checks the old password.
 */
public class UserPassword {
    /**
     * Field names are the JSON keys; both passwords travel in the body next to the token.
     */
    private final String token;
    private final String old_password;
    private final String new_password;

    public UserPassword(String token, String oldPassword, String newPassword) {
        this.token = token;
        this.old_password = oldPassword;
        this.new_password = newPassword;
    }
}
