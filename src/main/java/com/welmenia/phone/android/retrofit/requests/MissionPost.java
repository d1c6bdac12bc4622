/*
 * Declares the asynchronous POST that shares a UserMission and passes the GeneralResponse to a
 * callback.
 */
package com.welmenia.phone.android.retrofit.requests;

import com.welmenia.phone.android.retrofit.entities.UserMission;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Shares a mission statement with the community.
 */
public interface MissionPost {
    /**
     * Version, resource and action fill the path segments and lang the query string; nothing is
     * returned, so callback carries the result or the failure.
     */
    @Headers("Accept: application/json")
    @POST("/{version}/{resource}/{action}")
    void submit(@Path("version") String version,
                @Path("resource") String resource,
                @Path("action") String action,
                @Query("lang") String lang,
                @Body UserMission body,
                Callback<GeneralResponse> callback);
}
