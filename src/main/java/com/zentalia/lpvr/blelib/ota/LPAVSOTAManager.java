package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

/**
 * Firmware update of the car kit, the flow that all chips share; the subclasses hold the transfer to
 * their chip. Progress stages: 0 download, 1 upgrade, 2 reboot. Errors: 0 connect timeout, 1 download,
 * 2 upgrade, 3 reboot timeout, 4 disconnected.
 */
public abstract class LPAVSOTAManager {
    protected final Context mContext;
    protected final LPAVSBTManager mBtManager;
    private LPAVSOTAManagerCallback mCallback;
    protected boolean mUpgrading;

    protected LPAVSOTAManager(Context context, LPAVSBTManager btManager) {
        mContext = context;
        mBtManager = btManager;
    }

    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
        mCallback = callback;
    }

    public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback() {
        return mCallback;
    }

    public boolean isUpgrading() {
        return mUpgrading;
    }

    public void check(CheckOTACallback callback) {
        callback.onError(new IllegalStateException("no OTA server"));
    }

    public void start() {
    }

    public void stop() {
        mUpgrading = false;
    }

    public void deviceDisconnect() {
    }

    public void deviceinfoReceived(DeviceInformation deviceInformation) {
    }

    public void onReceive(byte[] data) {
    }

    public void onReceivedDspOtaData(byte[] data) {
    }
}
