package com.zentalia.lpvr.iotlib;

import android.content.Context;

import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

/**
 * The IoT account over the vendor's account API.
 */
public class LPAWSIOTAccount {
    public static final int STATE_SIGNED_IN = 0;
    public static final int STATE_SIGNED_OUT = 1;
    private final Context mContext;

    LPAWSIOTAccount(Context context) {
        mContext = context;
    }

    public void iotSignUp(String account, String password, String nickName, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotConfirmSignup(String account, String code, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotResendConfirmCode(String account, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotForgetPassword(String account, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotConfirmForgetPassword(String account, String code, String newPassword, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotSignIn(String account, String password, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotSignout(IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotLookupMember(String account, String password, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public void iotEnabledSkill(boolean enable, IotCloudCallback callback) {
        callback.onFailure(new IllegalStateException("no account service"));
    }

    public int getAccountState() {
        return STATE_SIGNED_OUT;
    }
}
