package com.welmenia.phone.android.retrofit.requests;

import com.welmenia.phone.android.retrofit.entities.UserUpdate;
import com.welmenia.phone.android.retrofit.entities.LoginSuccess;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Adds a session code to the account; the answer carries the user with the codes and permissions it grants.
 */
public interface UpdatePut {
    /**
     * Sent as PUT; the answer is the whole user, so codes and permissions can be replaced from it.
     */
    @Headers("Accept: application/json")
    @PUT("/{version}/{resource}/{action}")
    void addSessionId(@Path("version") String version,
                      @Path("resource") String resource,
                      @Path("action") String action,
                      @Query("lang") String lang,
                      @Body UserUpdate body,
                      Callback<LoginSuccess> callback);
}
