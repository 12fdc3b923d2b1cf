/*
 * Runs the Login with Amazon sign-in for Alexa and keeps its tokens in the AvsUtil preferences.
 * logIn records a pending callback, profile and random state, then opens the authorization page.
 * The redirect comes back through onAuthorizationResponse, which checks the state and exchanges
 * the code on a worker thread. requestTokens is the one place that writes tokens, for both the
 * first exchange and later refreshes. getState derives the account state from those preferences
 * alone, and broadcastState publishes it inside the app through LocalBroadcastManager.
 */
package com.zentalia.lpvr.avslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Alexa account (Login with Amazon): logIn opens the authorization page of the device's Alexa
 * profile, whose redirect comes back to AuthorizationActivity; the code is exchanged for tokens at the
 * token endpoint (the LWA_TOKEN_URL setting), kept in the AvsUtil preferences and refreshed when they
 * run out. The state is 0 valid, 1 invalid, 2 not logged in, and every change is broadcast.
 */
public class LPAlexaAccount {
    private static final String TAG = "LPAlexaAccount";
    public static final String ACTION_ACCOUNT_STATE = "com.zentalia.LPVSAccountStateChangeNotify";
    public static final String ACCOUNT_STATE = "com.zentalia.lpvr.avslib.ACCOUNT_STATE";
    /**
     * A preference key, not a URL: its stored value replaces DEFAULT_LWA_TOKEN_URL in
     * requestTokens.
     */
    public static final String LWA_TOKEN_URL = "lwa_token_url";
    private static final String DEFAULT_LWA_TOKEN_URL = "https://api.amazon.com/auth/o2/token";
    private static final String AUTHORIZE_URL = "https://www.amazon.com/ap/oa";
    /**
     * The same value goes into the authorization request and the code exchange, so the two must
     * stay equal for the token endpoint to accept the code.
     */
    public static final String REDIRECT_URI = "amzn-com.solvovo://authorize";
    public static final int STATE_VALID = 0;
    public static final int STATE_INVALID = 1;
    public static final int STATE_NOT_LOGIN = 2;
    /**
     * Preference keys; getState treats an empty or missing REFRESH_TOKEN as not logged in,
     * whatever the other keys hold.
     */
    static final String ACCESS_TOKEN = "avs_access_token";
    static final String REFRESH_TOKEN = "avs_refresh_token";
    public static final String TOKEN_EXPIRES = "avs_token_expires";
    static final String ACCOUNT_INVALID = "avs_account_invalid";

    private final Context mContext;
    private final LPAVSManager mManager;
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set together by logIn and read by onAuthorizationResponse; a second logIn replaces them, so
     * the first login's redirect then fails the state check.
     */
    private AuthorizationCallback mPendingCallback;
    private String mPendingState;
    private AlexaProfile mPendingProfile;

    LPAlexaAccount(Context context, LPAVSManager manager) {
        mContext = context;
        mManager = manager;
    }

    private SharedPreferences preferences() {
        return AvsUtil.getPreferences(mContext);
    }

    /** The device's Alexa profile; before any device, the configuration's first entry. */
    private AlexaProfile profile() {
        AlexaProfile profile = mManager.getAlexaProfile();
        // With no device profile yet, a profile is built from the first configuration entry, so
        // logIn can run before any device is chosen.
        if (profile == null && mManager.getLPDeviceConfiguration() != null && !mManager.getLPDeviceConfiguration().isEmpty()) {
            LPDeviceConfiguration c = mManager.getLPDeviceConfiguration().get(0);
            profile = new AlexaProfile("", c.getClientid(), c.getProductid(), c.getClientsecret(), c.getAmazonid());
        }
        return profile;
    }

    public void logIn(Activity activity, AuthorizationCallback callback) {
        AlexaProfile profile = profile();
        if (activity == null || profile == null) {
            // callback is called without a null check here and later, so it must not be null.
            callback.onError(new IllegalStateException(activity == null ? "no activity" : "no Alexa profile"));
            return;
        }
        mPendingCallback = callback;
        mPendingProfile = profile;
        // A fresh random state per login; onAuthorizationResponse accepts only a redirect carrying
        // this exact value.
        mPendingState = UUID.randomUUID().toString();
        // The serial is the MAC with its colons removed, e.g. "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF", or "phone" when the profile has no MAC.
        String serial = TextUtils.isEmpty(profile.getMac()) ? "phone" : profile.getMac().replace(":", "");
        // Built by string concatenation, so product ID and serial go into the JSON exactly as they
        // are.
        String scopeData = "{\"alexa:all\":{\"productID\":\"" + profile.getProductId()
                + "\",\"productInstanceAttributes\":{\"deviceSerialNumber\":\"" + serial + "\"}}}";
        Uri uri = Uri.parse(AUTHORIZE_URL).buildUpon().appendQueryParameter("client_id", profile.getClientId())
                .appendQueryParameter("scope", "alexa:all").appendQueryParameter("scope_data", scopeData)
                .appendQueryParameter("response_type", "code").appendQueryParameter("state", mPendingState)
                .appendQueryParameter("redirect_uri", REDIRECT_URI).build();
        // Any activity that handles ACTION_VIEW opens the page; the result arrives only later,
        // through onAuthorizationResponse.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** The redirect of the authorization page: a code to exchange, or the user's refusal. */
    void onAuthorizationResponse(Uri uri) {
        final AuthorizationCallback callback = mPendingCallback;
        final AlexaProfile profile = mPendingProfile;
        // A redirect with no login pending or with a different state is logged and dropped, and
        // the pending login stays open for the right redirect.
        if (callback == null || uri == null || !TextUtils.equals(mPendingState, uri.getQueryParameter("state"))) {
            Logger.warning(TAG, "unexpected authorization response " + uri);
            return;
        }
        // Cleared before any outcome, so a repeated redirect with the same state finds no callback
        // and is ignored.
        mPendingCallback = null;
        final String code = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(code)) {
            // access_denied, the user's refusal, counts as a cancel; any other error text, or no
            // error and no code, goes to onError.
            if ("access_denied".equals(uri.getQueryParameter("error"))) {
                callback.onCancel();
            } else {
                callback.onError(new IOException("authorization failed: " + uri.getQueryParameter("error")));
            }
            return;
        }
        // The token exchange is a blocking network call, so it runs on the pool, and every
        // callback is posted back to the main looper.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    requestTokens(new FormBody.Builder().add("grant_type", "authorization_code").add("code", code)
                            .add("redirect_uri", REDIRECT_URI).add("client_id", profile.getClientId())
                            .add("client_secret", profile.getClientSecret()).build());
                    // Runs after the tokens are committed, so broadcastState already reports
                    // STATE_VALID before the user agent starts and onSuccess is called.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            broadcastState();
                            mManager.getCommsManager().startUserAgent();
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /** Posts a token request and keeps the tokens of a successful answer. */
    private void requestTokens(FormBody body) throws IOException, org.json.JSONException {
        // The token endpoint can be changed through the LWA_TOKEN_URL preference; without it the
        // default endpoint is used.
        String url = preferences().getString(LWA_TOKEN_URL, DEFAULT_LWA_TOKEN_URL);
        try (Response response = mClient.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            // The body is read before the status check so a refusal's exception carries the
            // server's text; try-with-resources closes the response either way.
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("token request refused: " + text);
            }
            JSONObject tokens = new JSONObject(text);
            // A refresh answer without refresh_token keeps the stored one. Expiry is now plus
            // expires_in seconds, 3600 if absent: at t ms with expires_in 3600 it is t +
            // 3,600,000. A success also clears ACCOUNT_INVALID.
            preferences().edit().putString(ACCESS_TOKEN, tokens.getString("access_token"))
                    .putString(REFRESH_TOKEN, tokens.optString("refresh_token", preferences().getString(REFRESH_TOKEN, "")))
                    .putLong(TOKEN_EXPIRES, System.currentTimeMillis() + tokens.optLong("expires_in", 3600) * 1000)
                    .putBoolean(ACCOUNT_INVALID, false).commit();
        }
    }

    /**
     * The access token for AVS, refreshed first when it has run out (call it off the main thread); null
     * when not logged in, or when the refresh is refused, which makes the account invalid.
     */
    public synchronized String getAccessToken() {
        // Not logged in or already invalid gives null at once, with no network call.
        if (getState() != STATE_VALID) {
            return null;
        }
        // A missing expiry reads as 0 and forces a refresh. Because the method is synchronized, a
        // second caller waits and then sees the new expiry instead of refreshing again.
        if (System.currentTimeMillis() >= preferences().getLong(TOKEN_EXPIRES, 0)) {
            AlexaProfile profile = profile();
            try {
                requestTokens(new FormBody.Builder().add("grant_type", "refresh_token")
                        .add("refresh_token", preferences().getString(REFRESH_TOKEN, ""))
                        .add("client_id", profile == null ? "" : profile.getClientId())
                        .add("client_secret", profile == null ? "" : profile.getClientSecret()).build());
            } catch (Exception e) {
                Logger.error(TAG, "refresh failed: " + e.getMessage());
                // The refresh token is kept, so getState now reports STATE_INVALID rather than
                // STATE_NOT_LOGIN until a new login or logOut.
                preferences().edit().putBoolean(ACCOUNT_INVALID, true).commit();
                broadcastState();
                return null;
            }
        }
        return preferences().getString(ACCESS_TOKEN, null);
    }

    public void logOut() {
        // Removing all four keys brings getState back to STATE_NOT_LOGIN, which the broadcast then
        // reports.
        preferences().edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).remove(TOKEN_EXPIRES)
                .remove(ACCOUNT_INVALID).commit();
        broadcastState();
    }

    public int getState() {
        SharedPreferences preferences = preferences();
        if (TextUtils.isEmpty(preferences.getString(REFRESH_TOKEN, null))) {
            return STATE_NOT_LOGIN;
        }
        return preferences.getBoolean(ACCOUNT_INVALID, false) ? STATE_INVALID : STATE_VALID;
    }

    /**
     * Sends whatever getState reads at that moment, on the calling thread; getAccessToken calls it
     * from its caller's thread, not the main one.
     */
    void broadcastState() {
        Intent intent = new Intent(ACTION_ACCOUNT_STATE);
        intent.putExtra(ACCOUNT_STATE, getState());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
