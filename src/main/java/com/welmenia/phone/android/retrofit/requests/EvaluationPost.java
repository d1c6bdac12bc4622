/*
 * Declares an asynchronous POST that sends a UserEvaluation and passes the back end's
 * GeneralResponse to a callback.
 */
package com.welmenia.phone.android.retrofit.requests;

import com.welmenia.phone.android.retrofit.entities.UserEvaluation;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Sends a contract letter.
 */
public interface EvaluationPost {
    /**
     * Path values pick the endpoint and lang is sent as a query parameter; with a void return the
     * answer comes only through callback.
     */
    @Headers("Accept: application/json")
    @POST("/{version}/{resource}/{action}")
    void submit(@Path("version") String version,
                @Path("resource") String resource,
                @Path("action") String action,
                @Query("lang") String lang,
                @Body UserEvaluation body,
                Callback<GeneralResponse> callback);
}
