package com.welmenia.phone.android.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welmenia.phone.android.Log;
import com.welmenia.phone.android.MainActivity;
import com.welmenia.phone.android.R;
import com.welmenia.phone.android.community.CommunityFragment;
import com.welmenia.phone.android.retrofit.entities.GeneralResponse;
import com.urbanairship.push.PushManager;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The intent receiver handed to the push service. A push is shown as the app's own notification
 * (the service's builder is switched off); one that carries a url opens the community page at it.
 */
public class PushReceiver extends BroadcastReceiver {

	/**
	 * The push payload's key for the community page url.
	 */
	private static final String EXTRA_URL = "url";

	// 1 to 3 are the audiobook and reminder notifications.
	private static final int NOTIFICATION_ID_PUSH = 4;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			// A missing or empty alert falls back to the fixed push text.
			String alert = intent.getStringExtra(PushManager.EXTRA_ALERT);
			BootReceiver.postNotification(context, NOTIFICATION_ID_PUSH, context.getString(R.string.notification_push_title),
					TextUtils.isEmpty(alert) ? context.getString(R.string.notification_push_content) : alert,
					PendingIntent.getActivity(context, NOTIFICATION_ID_PUSH, getOpenIntent(context, intent),
							PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			// Starting from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, which getOpenIntent
			// sets.
			context.startActivity(getOpenIntent(context, intent));
		}
	}

	private static Intent getOpenIntent(Context context, Intent push) {
		// CLEAR_TASK drops whatever screens were open, so MainActivity starts fresh.
		Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		String url = push.getStringExtra(EXTRA_URL);
		// Without a url, MainActivity opens as usual.
		if (url != null)
			intent.putExtra(CommunityFragment.EXTRA_KEY_URL, url);
		return intent;
	}

	/**
	 * Tells the back end this device's push id, so that pushes for the signed-in user reach it.
	 * Nothing is sent before login or before the push service has an id.
	 */
	public static void registerPush(Context context) {
		String token = MainActivity.getUserToken(context);
		String apid = PushManager.shared().getAPID();
		if (token == null || apid == null)
			return;
		// The Callback form sends the request asynchronously, so this returns before the back end
		// answers.
		new RestAdapter.Builder().setEndpoint(context.getString(R.string.api_url)).build().create(DeviceTokenPut.class)
				.add(context.getString(R.string.api_version_1), context.getString(R.string.api_resource_users),
						context.getString(R.string.api_action_add_device_token), MainActivity.getLanguageCode(),
						new DeviceToken(token, apid), new Callback<GeneralResponse>() {
							@Override
							public void success(GeneralResponse generalResponse, Response response) {
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								// Sent again the next time push is turned on.
								Log.w("Could not register the device token: " + retrofitError.getMessage());
							}
						});
	}

	private interface DeviceTokenPut {
		@Headers("Accept: application/json")
		@PUT("/{version}/{resource}/{action}")
		void add(@Path("version") String version, @Path("resource") String resource, @Path("action") String action,
				@Query("lang") String lang, @Body DeviceToken body, Callback<GeneralResponse> callback);
	}

	private static class DeviceToken {
		final String token;
		/**
		 * Field names are the keys of the JSON body, so device_token must keep its spelling.
		 */
		final String device_token;

		DeviceToken(String token, String deviceToken) {
			this.token = token;
			device_token = deviceToken;
		}
	}
}
