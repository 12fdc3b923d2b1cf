package com.zentalia.lpvr.iotlib;

import android.content.Context;

import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;

/**
 * The device's IoT link: the account, the shadow topic it listens on and what it publishes.
 */
public class LPAWSIOTManager {
    private static LPAWSIOTManager mInstance;
    private final Context mContext;
    private final LPAWSIOTAccount mAccount;
    private IotSubscribeCallback mIotSubscribeCallback;

    private LPAWSIOTManager(Context context) {
        mContext = context.getApplicationContext();
        mAccount = new LPAWSIOTAccount(mContext);
    }

    public static synchronized LPAWSIOTManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LPAWSIOTManager(context);
        }
        return mInstance;
    }

    public LPAWSIOTAccount getLPAWSIOTAccount() {
        return mAccount;
    }

    public void setIotSubscribeCallback(IotSubscribeCallback callback) {
        mIotSubscribeCallback = callback;
    }

    public void setDestination(double latitude, double longitude) {
    }

    public void callPhoneNumber(String phoneNumber) {
    }
}
