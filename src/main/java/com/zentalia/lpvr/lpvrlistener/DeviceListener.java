package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * What the Bluetooth manager tells of its devices; each method does nothing until overridden.
 */
public class DeviceListener {
    public void onShowPairNotify(BaseDevice device) {
    }

    public void onStartScan() {
    }

    public void onStopScan() {
    }

    public void onFound(BaseDevice device) {
    }

    public void onStateChanged(BaseDevice device) {
    }

    public void onLPVSBTManagerReconnectingStateNotify(boolean isReconnecting) {
    }

    public void onShowOtherAppConnected() {
    }

    public void onLPVSBTManagerOutputModeNotify(int outputMode) {
    }

    public void onDataReceived(byte[] data) {
    }

    public void onDeviceTest() {
    }
}
