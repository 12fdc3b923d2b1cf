/*
 * Keeps at most one RFCOMM socket in mSocket. connect stops the LE scan, closes the old socket,
 * then connects and runs the read loop on a pooled thread. Every state change is posted to the
 * main handler and first checks that its socket is still mSocket, so results from an earlier
 * attempt are ignored. A non-null mOutput means the link is up. sendData, closeSocket and the
 * socket swaps share the object's lock.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The car kit over classic Bluetooth, for protocol type 3: an RFCOMM link with the SPP UUID whose read
 * loop hands what arrives to onReceivedData; the link is reported as 2562 connecting, 2563 connected and
 * 2561 disconnected.
 */
public class SppManager extends LPAVSBTManager {
    private static final String TAG = "SppManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOutput;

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

    /**
     * When the base class runs out of retries, the attempt is torn down as an explicit disconnect.
     */
    @Override
    protected void onRetryExhausted() {
        disconnect();
    }

    @Override
    public void connect(final BaseDevice device) {
        if (device == null) {
            return;
        }
        stopLeScan();
        // The previous socket is closed before the new attempt, so a read loop still running on it
        // ends and its posted callback finds it no longer current.
        closeSocket();
        beginConnect(device);
        final BluetoothSocket socket;
        try {
            socket = device.getBluetoothDevice().createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            Logger.error(TAG, "no socket: " + e.getMessage());
            device.setState(BaseDevice.STATE_IDLE);
            return;
        }
        // The lock orders this swap against closeSocket and sendData, which run on other threads.
        synchronized (this) {
            mSocket = socket;
        }
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect();
                    synchronized (SppManager.this) {
                        // If disconnect or a newer connect replaced mSocket while connect() was
                        // blocking, this socket's result is dropped: it is neither reported nor
                        // read.
                        if (socket != mSocket) {
                            return;
                        }
                        mOutput = socket.getOutputStream();
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "connect failed: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (socket == mSocket) {
                                closeSocket();
                                device.setState(BaseDevice.STATE_IDLE);
                            }
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (socket == mSocket) {
                            device.setState(BaseDevice.STATE_CONNECTED);
                            onDeviceConnectStateChange(0, 2563);
                        }
                    }
                });
                // The read loop reuses this pooled thread and blocks until the stream ends or
                // fails.
                read(socket);
            }
        });
    }

    private void read(final BluetoothSocket socket) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int n;
            // The loop stops when read returns 0 or -1. Each chunk is copied to its exact length,
            // for example 17 bytes gives a 17-byte array, so reusing the buffer cannot change data
            // already passed on.
            while ((n = in.read(buffer)) > 0) {
                onReceivedData(Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            Logger.debug(TAG, "link closed: " + e.getMessage());
        }
        // A loop ending after disconnect finds mSocket null and reports nothing, so a link loss is
        // reported only once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (socket == mSocket) {
                    closeSocket();
                    linkLost();
                }
            }
        });
    }

    private void linkLost() {
        if (currentDevice != null) {
            currentDevice.setState(BaseDevice.STATE_IDLE);
            onDeviceConnectStateChange(0, 2561);
        }
    }

    @Override
    public void disconnect() {
        // linked is read before closeSocket clears mOutput. An established link is reported as
        // lost, while a pending attempt only returns the device to idle.
        boolean linked = mOutput != null;
        closeSocket();
        if (linked) {
            linkLost();
        } else if (currentDevice != null) {
            currentDevice.setState(BaseDevice.STATE_IDLE);
        }
    }

    /**
     * This method is synchronized so it cannot clear the streams while sendData is writing or
     * connect is swapping the socket.
     */
    private synchronized void closeSocket() {
        close(mSocket);
        mSocket = null;
        mOutput = null;
    }

    private void close(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.debug(TAG, "close: " + e.getMessage());
            }
        }
    }

    @Override
    public synchronized void sendData(byte[] data) {
        // Data sent before the link is up, or after it is down, is dropped without an error.
        if (mOutput == null || data == null) {
            return;
        }
        try {
            mOutput.write(data);
            mOutput.flush();
        } catch (IOException e) {
            Logger.error(TAG, "send failed: " + e.getMessage());
        }
    }
}
