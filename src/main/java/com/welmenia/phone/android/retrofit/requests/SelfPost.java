/*
 * Declares the asynchronous POST that sends only the token and gets back the account as a
 * LoginSuccess.
 */
package com.welmenia.phone.android.retrofit.requests;

import com.welmenia.phone.android.retrofit.entities.Token;
import com.welmenia.phone.android.retrofit.entities.LoginSuccess;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Asks for the current user's account and permissions.
 */
public interface SelfPost {
    /**
     * Path values choose the endpoint and lang the query; callback receives the user's session
     * codes and permissions.
     */
    @Headers("Accept: application/json")
    @POST("/{version}/{resource}/{action}")
    void get(@Path("version") String version,
             @Path("resource") String resource,
             @Path("action") String action,
             @Query("lang") String lang,
             @Body Token body,
             Callback<LoginSuccess> callback);
}
