/*
 * Wraps a Bluetooth device with a replaceable address and an int link state. equals and hashCode
 * both use the address without regard to case, so devices can serve as set or map keys.
 */
package com.zentalia.lpvr.lpvrbean;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

/**
 * A car kit the manager knows: its Bluetooth device, the address it goes by (for a BLE device, the
 * classic address its advertisement names) and its link state. Two devices are equal by address.
 */
public class BaseDevice {
    /**
     * setState accepts any int, so a value outside these three makes isConnected, isConnecting and
     * isIdle all false.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final BluetoothDevice bluetoothDevice;
    private final LPAVSBTManager manager;
    private final boolean le;
    /**
     * Starts as the device's own address. setAddress changes equality and hash, so replace the
     * address before storing the device in a hashed collection.
     */
    private String address;
    private int state = STATE_IDLE;

    public BaseDevice(BluetoothDevice bluetoothDevice, LPAVSBTManager manager, boolean le) {
        this.bluetoothDevice = bluetoothDevice;
        this.manager = manager;
        this.le = le;
        this.address = bluetoothDevice.getAddress();
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isLeDevice() {
        return le;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    @Override
    public boolean equals(Object o) {
        // Case-insensitive, so "aa:bb" equals "AA:BB"; a null address never equals anything, not
        // even the same object.
        return o instanceof BaseDevice && address != null && address.equalsIgnoreCase(((BaseDevice) o).address);
    }

    @Override
    public int hashCode() {
        // Upper-cased so the hash agrees with the case-insensitive equals; a null or empty address
        // hashes to 0.
        return TextUtils.isEmpty(address) ? 0 : address.toUpperCase().hashCode();
    }
}
