package com.zentalia.lpvr.blelib.spp;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * The car kit over classic Bluetooth (RFCOMM with the SPP UUID), for protocol type 3.
 */
public class SppManager extends LPAVSBTManager {
    public SppManager(Context context) {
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
