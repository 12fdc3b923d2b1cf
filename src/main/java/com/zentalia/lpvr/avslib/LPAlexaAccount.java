package com.zentalia.lpvr.avslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.utils.AvsUtil;

/**
 * The Alexa account (Login with Amazon): its tokens live in the AvsUtil preferences; its state is
 * 0 valid, 1 invalid, 2 not logged in, and every change is broadcast.
 */
public class LPAlexaAccount {
    public static final String ACTION_ACCOUNT_STATE = "com.zentalia.LPVSAccountStateChangeNotify";
    public static final String ACCOUNT_STATE = "com.zentalia.lpvr.avslib.ACCOUNT_STATE";
    public static final int STATE_VALID = 0;
    public static final int STATE_INVALID = 1;
    public static final int STATE_NOT_LOGIN = 2;
    static final String ACCESS_TOKEN = "avs_access_token";
    static final String REFRESH_TOKEN = "avs_refresh_token";
    static final String TOKEN_EXPIRES = "avs_token_expires";
    static final String ACCOUNT_INVALID = "avs_account_invalid";

    private final Context mContext;
    private final LPAVSManager mManager;

    LPAlexaAccount(Context context, LPAVSManager manager) {
        mContext = context;
        mManager = manager;
    }

    private SharedPreferences preferences() {
        return AvsUtil.getPreferences(mContext);
    }

    public void logIn(Activity activity, AuthorizationCallback callback) {
        callback.onError(new IllegalStateException("no authorization service"));
    }

    public void logOut() {
        preferences().edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).remove(TOKEN_EXPIRES)
                .remove(ACCOUNT_INVALID).apply();
        broadcastState();
    }

    public int getState() {
        SharedPreferences preferences = preferences();
        if (TextUtils.isEmpty(preferences.getString(REFRESH_TOKEN, null))) {
            return STATE_NOT_LOGIN;
        }
        return preferences.getBoolean(ACCOUNT_INVALID, false) ? STATE_INVALID : STATE_VALID;
    }

    void broadcastState() {
        Intent intent = new Intent(ACTION_ACCOUNT_STATE);
        intent.putExtra(ACCOUNT_STATE, getState());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
