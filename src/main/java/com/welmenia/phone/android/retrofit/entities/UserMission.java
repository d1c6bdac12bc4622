package com.welmenia.phone.android.retrofit.entities;

/**
 * A mission statement shared to the community.
 */
public class UserMission {
    /**
     * Field names are the JSON keys the back end reads.
     */
    private final String token;
    private final String mission_statement;

    public UserMission(String token, String missionStatement) {
        this.token = token;
        this.mission_statement = missionStatement;
    }
}
