/*
 * Declares the asynchronous POST for a password change, answered with a GeneralResponse.
 */
package com.welmenia.phone.android.retrofit.requests;

import com.welmenia.phone.android.retrofit.entities.UserPassword;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Changes the user's password.
 */
public interface PasswordPost {
    /**
     * Path values choose the endpoint and lang the query parameter; whether the old password
     * matched is learned only through callback.
     */
    @Headers("Accept: application/json")
    @POST("/{version}/{resource}/{action}")
    void change(@Path("version") String version,
                @Path("resource") String resource,
                @Path("action") String action,
                @Query("lang") String lang,
                @Body UserPassword body,
                Callback<GeneralResponse> callback);
}
