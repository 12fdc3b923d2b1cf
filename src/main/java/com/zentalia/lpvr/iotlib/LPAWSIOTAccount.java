/*
 * Each account action builds a JSON body from name/value pairs and posts it to the configured base
 * URL plus the action name. It parses the answer on OkHttp's thread and delivers the result to the
 * callback on the main thread. Sign-in and sign-out also run a hook before the callback. The hook
 * stores or clears the token and username and starts or stops the link through LPAWSIOTManager, so
 * callers see the new state once success arrives. Signed-in state is decided only by whether a
 * token is stored.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The IoT account over the vendor's account API (the IOT_ACCOUNT_URL setting): each call posts JSON to
 * an action of the API and answers through its callback on the main thread: onSuccess for code "0",
 * onFailure(message) for a refusal, onFailure(exception) when the server cannot be reached. Signing in
 * keeps the session token and the account (iot_username in the default preferences).
 */
public class LPAWSIOTAccount {
    public static final String IOT_ACCOUNT_URL = "iot_account_url";
    private static final String DEFAULT_IOT_ACCOUNT_URL = "https://api.vendor.example/apiv1/iot/account";
    static final String IOT_TOKEN = "iot_token";
    static final String IOT_USERNAME = "iot_username";
    public static final int STATE_SIGNED_IN = 0;
    public static final int STATE_SIGNED_OUT = 1;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final Context mContext;
    private final LPAWSIOTManager mManager;
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    LPAWSIOTAccount(Context context, LPAWSIOTManager manager) {
        mContext = context;
        mManager = manager;
    }

    private interface Success {
        void onSuccess(ResponseEntity responseEntity);
    }

    /**
     * Sends one action. fields must alternate name and value, so their count must be even:
     * ("account", a, "password", p) becomes {"account":a,"password":p}.
     */
    private void post(String action, final IotCloudCallback callback, final Success onSuccess, Object... fields) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                body.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // A JSON error is reported on the caller's own thread, before any request is sent, not
            // through the handler.
            callback.onFailure(e);
            return;
        }
        // The base URL is read again for each call, so a changed setting applies to the next
        // request. Action "signin" goes to base + "/signin".
        String url = AvsUtil.getPreferences(mContext).getString(IOT_ACCOUNT_URL, DEFAULT_IOT_ACCOUNT_URL) + "/" + action;
        Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on OkHttp's thread, and only the result is posted to
                // the main thread.
                final ResponseEntity entity = GsonCore.fromJson(response.body().string(), ResponseEntity.class);
                response.close();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An answer that does not parse counts as a failure rather than a refusal.
                        if (entity == null) {
                            callback.onFailure(new IOException("bad answer"));
                        } else if (!"0".equals(entity.getCode())) {
                            callback.onFailure(entity.getMessage());
                        } else {
                            // The hook runs before the callback, so stored state is already
                            // updated when the caller hears of success.
                            if (onSuccess != null) {
                                onSuccess.onSuccess(entity);
                            }
                            callback.onSuccess(entity);
                        }
                    }
                });
            }
        });
    }

    public void iotSignUp(String account, String password, String nickName, IotCloudCallback callback) {
        post("signup", callback, null, "account", account, "password", password, "nickname", nickName);
    }

    public void iotConfirmSignup(String account, String code, IotCloudCallback callback) {
        post("confirm", callback, null, "account", account, "code", code);
    }

    public void iotResendConfirmCode(String account, IotCloudCallback callback) {
        post("resend", callback, null, "account", account);
    }

    public void iotForgetPassword(String account, IotCloudCallback callback) {
        post("forgot", callback, null, "account", account);
    }

    public void iotConfirmForgetPassword(String account, String code, String newPassword, IotCloudCallback callback) {
        post("reset", callback, null, "account", account, "code", code, "password", newPassword);
    }

    public void iotSignIn(final String account, String password, IotCloudCallback callback) {
        post("signin", callback, new Success() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                ResponseEntity.ResultBean result = responseEntity.getResult();
                // The server's username is preferred. An empty or missing one falls back to the
                // account that was typed.
                String username = result == null || TextUtils.isEmpty(result.getUsername()) ? account : result.getUsername();
                // With no result, an empty token is stored, which getAccountState reads as signed
                // out even though sign-in succeeded.
                AvsUtil.getPreferences(mContext).edit().putString(IOT_TOKEN, result == null ? "" : result.getToken()).apply();
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(IOT_USERNAME, username).apply();
                // Starts the IoT link for this username right after sign-in.
                mManager.connect(username);
            }
        }, "account", account, "password", password);
    }

    public void iotSignout(IotCloudCallback callback) {
        post("signout", callback, new Success() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                AvsUtil.getPreferences(mContext).edit().remove(IOT_TOKEN).apply();
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(IOT_USERNAME).apply();
                mManager.disconnect();
            }
        }, "token", token());
    }

    public void iotLookupMember(String account, String password, IotCloudCallback callback) {
        post("lookup", callback, null, "account", account, "password", password);
    }

    public void iotEnabledSkill(boolean enable, IotCloudCallback callback) {
        post("skill", callback, null, "token", token(), "enable", enable);
    }

    private String token() {
        return AvsUtil.getPreferences(mContext).getString(IOT_TOKEN, "");
    }

    public int getAccountState() {
        // Only the token matters here. A username left in preferences does not make the account
        // count as signed in.
        return TextUtils.isEmpty(token()) ? STATE_SIGNED_OUT : STATE_SIGNED_IN;
    }

    /** The signed-in account, or null. */
    String getUsername() {
        // The username is returned only while a token exists, so a stored name without a token
        // yields null.
        return getAccountState() == STATE_SIGNED_IN
                ? PreferenceManager.getDefaultSharedPreferences(mContext).getString(IOT_USERNAME, null) : null;
    }
}
