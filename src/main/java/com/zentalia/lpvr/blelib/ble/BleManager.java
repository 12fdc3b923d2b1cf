package com.zentalia.lpvr.blelib.ble;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * The car kit over BLE (GATT).
 */
public class BleManager extends LPAVSBTManager {
    public BleManager(Context context) {
        super(context);
    }

    @Override
    public void startScan() {
        startLeScan();
    }

    @Override
    public void stopScan() {
        stopLeScan();
    }

    @Override
    protected void onRetryExhausted() {
        disconnect();
    }

    @Override
    public void connect(BaseDevice device) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void sendData(byte[] data) {
    }
}
