package com.welmenia.phone.android.retrofit.entities;

/**
 * A contract letter: its text, which letter it is (api_letter_middle or api_letter_end), the
 * recipients and whether it also goes to the community and as a copy to the user.
 */
public class UserEvaluation {
    /**
     * Every field name is a JSON key of the request body, so renaming one changes what the back
     * end receives.
     */
    private final String token;
    private final String letter;
    private final String letter_type;
    private final String recipients;
    private final boolean post_to_community;
    private final boolean send_copy;

    public UserEvaluation(String token, String letter, String letterType, String recipients, boolean postToCommunity, boolean sendCopy) {
        this.token = token;
        this.letter = letter;
        this.letter_type = letterType;
        this.recipients = recipients;
        this.post_to_community = postToCommunity;
        this.send_copy = sendCopy;
    }
}
