/*
 * Declares the asynchronous POST shared by login and registration, which differ in the action
 * segment and in which UserLogin constructor built the body.
 */
package com.welmenia.phone.android.retrofit.requests;

import com.welmenia.phone.android.retrofit.entities.UserLogin;
import com.welmenia.phone.android.retrofit.entities.LoginSuccess;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Logs in or registers (api_action_login, api_action_register); both answer the token and the user.
 */
public interface LoginPost {
    /**
     * The three path values choose the endpoint, lang goes in the query, and callback receives the
     * LoginSuccess.
     */
    @Headers("Accept: application/json")
    @POST("/{version}/{resource}/{action}")
    void login(@Path("version") String version,
               @Path("resource") String resource,
               @Path("action") String action,
               @Query("lang") String lang,
               @Body UserLogin body,
               Callback<LoginSuccess> callback);
}
