/*
 * Drives the car kit link over BLE GATT for the base Bluetooth manager. connect opens a GATT
 * client, and the callback, posted to handler, discovers the service, takes its write
 * characteristic and enables notifications before reporting connected. Outgoing data passes
 * through a queue that writeNext drains one chunk at a time, each onCharacteristicWrite releasing
 * the next. mGatt is the shared marker of the current link: closeGatt clears it first, and every
 * callback for a different gatt is ignored.
 */
package com.zentalia.lpvr.blelib.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The car kit over BLE: scans with startLeScan, connects with GATT, discovers BleConfig's service,
 * turns its notifications on and reports the link as 2562 connecting, 2563 connected and 2561
 * disconnected. Requests are written in MTU-sized chunks; notifications go to onReceivedData.
 */
public class BleManager extends LPAVSBTManager {
    private static final String TAG = "BleManager";
    /**
     * 23 is the default BLE ATT MTU; 3 bytes go to the ATT header, so each chunk carries 20 bytes.
     */
    private static final int DEFAULT_MTU = 23;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * True once GATT reports connected; disconnected (2561) is reported only for a link that
     * reached this point.
     */
    private boolean mLinked;
    /**
     * Only one characteristic write may be outstanding; this flag, guarded by mWriteQueue, blocks
     * the next write until onCharacteristicWrite.
     */
    private boolean mWriting;
    private final ArrayDeque<byte[]> mWriteQueue = new ArrayDeque<>();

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

    /** Keeps each kit the BLE scan finds among leDevices, which the base manager reports from. */
    @Override
    protected synchronized void onDeviceFound(BaseDevice device) {
        // A device found again is not added a second time, as the list check uses contains.
        if (device != null && device.isLeDevice() && !leDevices.contains(device)) {
            leDevices.add(device);
        }
        super.onDeviceFound(device);
    }

    @Override
    protected void onRetryExhausted() {
        disconnect();
    }

    @Override
    public void connect(BaseDevice device) {
        if (device == null) {
            return;
        }
        // Scanning stops and any earlier GATT is closed before the new connection, so only one
        // link exists and callbacks from the old one fail the gatt == mGatt check.
        stopLeScan();
        closeGatt();
        beginConnect(device);
        Logger.debug(TAG, "connectGatt " + device.getAddress());
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        mGatt = device.getBluetoothDevice().connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    @Override
    public void disconnect() {
        // Read before closeGatt resets mLinked, so a link that never connected is closed without a
        // disconnected report.
        boolean linked = mLinked;
        closeGatt();
        if (currentDevice != null) {
            currentDevice.setState(BaseDevice.STATE_IDLE);
            if (linked) {
                onDeviceConnectStateChange(0, 2561);
            }
        }
    }

    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        // The fields are cleared before disconnect and close, so callbacks still arriving for the
        // old gatt are ignored and queued chunks are not written to it.
        mGatt = null;
        mLinked = false;
        mWriteCharacteristic = null;
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mWriting = false;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void sendData(byte[] data) {
        if (data == null) {
            return;
        }
        // Example: 45 bytes are queued as 20, 20 and 5. With do-while, an empty array still queues
        // one empty chunk.
        int chunk = DEFAULT_MTU - 3;
        synchronized (mWriteQueue) {
            int offset = 0;
            do {
                mWriteQueue.add(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chunk)));
                offset += chunk;
            } while (offset < data.length);
        }
        writeNext();
    }

    private void writeNext() {
        byte[] next;
        // Snapshots, so a closeGatt on another thread cannot null them between the check and the
        // write.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        synchronized (mWriteQueue) {
            if (mWriting || gatt == null || characteristic == null || mWriteQueue.isEmpty()) {
                return;
            }
            next = mWriteQueue.poll();
            mWriting = true;
        }
        characteristic.setValue(next);
        // On a refused write the flag is released but the chunk already taken from the queue is
        // not put back; the next write waits for another sendData or write callback.
        if (!gatt.writeCharacteristic(characteristic)) {
            Logger.error(TAG, "write failed");
            synchronized (mWriteQueue) {
                mWriting = false;
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // GATT callbacks come on a binder thread; posting to handler keeps state changes on
            // one thread with connect and disconnect.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mLinked = true;
                        // Connected is not reported yet; that waits for the service check in
                        // onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        boolean linked = mLinked;
                        closeGatt();
                        if (currentDevice != null) {
                            currentDevice.setState(BaseDevice.STATE_IDLE);
                        }
                        if (linked) {
                            // The GATT status is passed on as the reason for the disconnect.
                            onDeviceConnectStateChange(status, 2561);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(BleConfig.SERVICE_UUID);
                    BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(BleConfig.NOTIFY_UUID);
                    mWriteCharacteristic = service == null ? null : service.getCharacteristic(BleConfig.WRITE_UUID);
                    // A device without the service or either characteristic is dropped; since
                    // mLinked is already true, disconnect reports 2561.
                    if (notify == null || mWriteCharacteristic == null || !gatt.setCharacteristicNotification(notify, true)) {
                        Logger.error(TAG, "no car kit service");
                        disconnect();
                        return;
                    }
                    BluetoothGattDescriptor descriptor = notify.getDescriptor(BleConfig.CLIENT_CONFIG_UUID);
                    // The descriptor write tells the peer to send notifications; without the
                    // descriptor, notifications are only enabled locally.
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                    currentDevice.setState(BaseDevice.STATE_CONNECTED);
                    onDeviceConnectStateChange(0, 2563);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs whatever the status, so a failed chunk does not stall the queue.
            synchronized (mWriteQueue) {
                mWriting = false;
            }
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (gatt == mGatt) {
                onReceivedData(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };
}
