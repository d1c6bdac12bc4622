package com.welmenia.phone.android.retrofit.entities;

/**
 * The back end's plain answer: a status code, and on failure the error and a message to show.
 */
public class GeneralResponse {
    /**
     * Field names are the JSON keys of the answer; a renamed field stays at its default after
     * parsing.
     */
    public int response_code;
    public String error;
    public String message;
}
