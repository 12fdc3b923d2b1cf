// Stand-in for the car kit (a device): on Robolectric's Bluetooth shadows it advertises with the vendor's
// manufacturer data, accepts GATT connections to its classic and BLE addresses, sees each write of the
// phone and answers in the kit's framing (00 80 len len cmd 80 ...): set-device-info with 08 status 0,
// get-device-info with 06 and its JSON, the FM requests (00 70 ...) with its frequency, an empty write with
// its output type. It keeps what it was set to and can send its unsolicited packets.
package com.solvovo.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.lpvr.blelib.ble.BleConfig;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CarKit {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mName;
    private final String mAddress;
    private final int mVendorId;
    private final BluetoothDevice mClassic;
    private final BluetoothDevice mLe;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final List<byte[]> mPackets = new ArrayList<>();
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private org.robolectric.shadows.ShadowBluetoothSocket mSocket;
    private BluetoothSocket mPendingSocket;
    /** A connection the phone asked for while the kit was off: it is made when the kit comes on. */
    private BluetoothGatt mPendingGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mNotify;
    private boolean mOn;
    private boolean mAnswering = true;
    /** A kit that is not replying takes the link but answers no request. */
    public boolean replying = true;
    private int mFmFreq = 7;
    private int mFmDecimal = 88;
    private int mOutputType = 1;
    public final JSONObject info = new JSONObject();

    /** A kit whose classic address is address; its BLE address ends one higher. */
    public CarKit(String name, String address, int vendorId) {
        mName = name;
        mAddress = address;
        mVendorId = vendorId;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mClassic = adapter.getRemoteDevice(address);
        int last = Integer.parseInt(address.substring(address.length() - 1), 16) + 1;
        mLe = adapter.getRemoteDevice(address.substring(0, address.length() - 1) + Integer.toHexString(last & 0xF).toUpperCase());
        KitSocketShadow.sSockets = (device, socket) -> {
            if ((device.equals(mClassic) || device.equals(mLe)) && mAnswering) {
                if (mOn) {
                    attach(socket);
                } else {
                    mPendingSocket = socket;
                }
            }
        };
        for (BluetoothDevice device : new BluetoothDevice[]{mClassic, mLe}) {
            shadowOf(device).setName(name);
            shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        }
        try {
            info.put("name", name).put("mainVersion", "3.1").put("subVersion", "2").put("dsp", "0.0")
                    .put("fm", "1.0").put("project", "btsmart").put("hardware", "actions")
                    .put("uuid", "0123456789abcdef01234567").put("profile", "NEAR_FIELD");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<byte[]> packets() {
        return mPackets;
    }

    public String fm() {
        return mFmDecimal + "." + mFmFreq;
    }

    /** Switches the kit on (it advertises, to a scan that runs now and to later ones) or off (it drops its link). */
    public void power(boolean on) {
        mOn = on;
        if (on && mPendingGatt != null) {
            onGattConnection(mPendingGatt);
        }
        if (on && mPendingSocket != null) {
            attach(mPendingSocket);
            mPendingSocket = null;
        }
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (on) {
            ScanResult result = scanResult();
            scanner.addScanResult(result);
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                boolean matches = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
                if (matches && scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        } else if (mGatt != null) {
            shadowOf(mGatt).notifyDisconnection(mGatt.getDevice().getAddress());
            mGatt = null;
        } else if (mSocket != null) {
            try {
                mSocket.getInputStreamFeeder().close();
            } catch (java.io.IOException e) {
                // already closed
            }
            mSocket = null;
        }
    }

    /** Flags, the kit's 16-bit service UUID, the manufacturer data (company, classic address, vendor id), the name. */
    ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 0x01, 0x06});
        long uuid16 = BleConfig.SERVICE_UUID.getMostSignificantBits() >>> 32;
        adv.writeBytes(new byte[]{3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8)});
        adv.writeBytes(new byte[]{13, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF});
        for (String part : mAddress.split(":")) {
            adv.write(Integer.parseInt(part, 16));
        }
        adv.writeBytes(new byte[]{0, 0, (byte) mVendorId, (byte) (mVendorId >> 8)});
        if (mName != null) {
            adv.write(mName.length() + 1);
            adv.write(0x09);
            adv.writeBytes(mName.getBytes());
        }
        return new ScanResult(mLe, ScanRecord.parseFromBytes(adv.toByteArray()), -50, System.nanoTime());
    }

    /** Bonds the kit with the phone (both of its addresses). */
    public void bond() {
        shadowOf(mClassic).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(mLe).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** The kit's audio link (A2DP) comes up: Android tells the app of the connected device. */
    public void a2dpConnected() {
        android.content.Intent intent = new android.content.Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mClassic);
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** A kit that does not answer takes no GATT connection. */
    public void answer(boolean answering) {
        mAnswering = answering;
    }

    private void onGattConnection(BluetoothGatt gatt) {
        if (!mAnswering) {
            return;
        }
        if (!mOn) {
            mPendingGatt = gatt;
            return;
        }
        mPendingGatt = null;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        mGatt = gatt;
        mApp = shadow.getGattCallback();
        mReceived.reset();
        BluetoothGattService service = new BluetoothGattService(BleConfig.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleConfig.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotify = new BluetoothGattCharacteristic(BleConfig.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mNotify.addDescriptor(new BluetoothGattDescriptor(BleConfig.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(mNotify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mNotify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mApp.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mApp.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
                mHandler.post(() -> receive(value));
                mApp.onCharacteristicWrite(g, c, status);
            }
        });
        mHandler.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** Takes the phone's RFCOMM link: what the phone writes is read on a thread of the kit's own. */
    private void attach(BluetoothSocket socket) {
        mSocket = shadowOf(socket);
        mReceived.reset();
        java.io.InputStream in = mSocket.getOutputStreamSink();
        new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    byte[] chunk = Arrays.copyOf(buffer, n);
                    mHandler.post(() -> receive(chunk));
                }
            } catch (java.io.IOException e) {
                // the link is gone
            }
        }, "CarKit-SPP").start();
    }

    /** Sends a packet to the phone: whole over RFCOMM, in notifications of at most 20 bytes over GATT. */
    public void send(byte[] packet) {
        if (mSocket != null) {
            try {
                mSocket.getInputStreamFeeder().write(packet);
                mSocket.getInputStreamFeeder().flush();
            } catch (java.io.IOException e) {
                mSocket = null;
            }
            return;
        }
        if (mGatt == null) {
            return;
        }
        for (int offset = 0; offset < packet.length; offset += 20) {
            mApp.onCharacteristicChanged(mGatt, mNotify, Arrays.copyOfRange(packet, offset, Math.min(packet.length, offset + 20)));
        }
    }

    /** Takes the phone's writes, joined into packets by their length field. */
    private void receive(byte[] chunk) {
        if (chunk.length == 0 && mReceived.size() == 0 && replying) {
            send(frame(0x00, 0x80, 0x20, new byte[]{0, 0, 0, 0, 0, (byte) mOutputType}));
            return;
        }
        mReceived.writeBytes(chunk);
        byte[] data = mReceived.toByteArray();
        while (data.length >= 4 && data.length >= 4 + ((data[2] & 0xFF) | (data[3] & 0xFF) << 8)) {
            int total = 4 + ((data[2] & 0xFF) | (data[3] & 0xFF) << 8);
            handle(Arrays.copyOf(data, total));
            data = Arrays.copyOfRange(data, total, data.length);
        }
        mReceived.reset();
        mReceived.writeBytes(data);
    }

    private void handle(byte[] packet) {
        mPackets.add(packet);
        if (packet.length < 5 || !replying || handleOta(packet)) {
            return;
        }
        int channel = packet[1] & 0xFF;
        int command = packet[4] & 0xFF;
        if (channel == 0x80 && command == 0x07) {
            send(frame(0x00, 0x80, 0x08, new byte[]{0}));
        } else if (channel == 0x80 && command == 0x05) {
            send(frame(0x00, 0x80, 0x06, concat(new byte[4], info.toString().getBytes())));
        } else if (channel == 0x70 && command == 0x20 && packet.length >= 10) {
            mFmFreq = packet[8] & 0xFF;
            mFmDecimal = packet[9] & 0xFF;
        } else if (channel == 0x70 && (command == 0x21 || command == 0x22)) {
            if (command == 0x22) {
                int tenths = (mFmDecimal * 10 + mFmFreq + 2 - 875) % (1080 - 875 + 1) + 875;
                mFmDecimal = tenths / 10;
                mFmFreq = tenths % 10;
            }
            byte[] inner = frame(0x00, 0x70, command, new byte[]{2, 0, 0, 0, (byte) mFmFreq, (byte) mFmDecimal});
            send(concat(new byte[]{0x00, 0x70, (byte) inner.length, 0}, inner));
        }
    }

    /**
     * Takes a firmware update in the framing of its chip (its hardware): Actions A1 80 / A2 80, BES 01 FE,
     * Beken 00 80 with commands 0x33 to 0x35. Each block is acked after 50 ms (the flash write); after the
     * end the kit reboots into the version that the image names in its header (FW|main|sub|).
     */
    private boolean handleOta(byte[] p) {
        int first = p[0] & 0xFF;
        int second = p[1] & 0xFF;
        int code = p[4] & 0xFF;
        if (first == 0xA2 && second == 0x80) {
            if (code == 0x01) {
                mImage.reset();
                send(raw(0xA2, 0x80, 0x01));
            } else if (code == 0x03) {
                send(raw(0xA2, 0x80, 0x04));
                reboot();
            }
        } else if (first == 0xA1 && second == 0x80 && code == 0x02) {
            block(p, 7, raw(0xA1, 0x80, 0x02, p[5], p[6]));
        } else if (first == 0x01 && second == 0xFE) {
            if (code == 0x80) {
                mImage.reset();
                send(raw(0x01, 0xFE, 0x81));
            } else if (code == 0x82) {
                block(p, 7, raw(0x01, 0xFE, 0x83, p[5], p[6]));
            } else if (code == 0x84) {
                send(raw(0x01, 0xFE, 0x85));
                reboot();
            }
        } else if (first == 0x00 && second == 0x80 && code >= 0x33 && code <= 0x35 && p.length >= 6) {
            if (code == 0x33) {
                mImage.reset();
                send(frame(0x00, 0x80, 0x33, new byte[]{0}));
            } else if (code == 0x34) {
                block(p, 8, frame(0x00, 0x80, 0x34, new byte[]{p[6], p[7]}));
            } else {
                send(frame(0x00, 0x80, 0x35, new byte[]{0}));
                send(frame(0x00, 0x80, 0x36, new byte[0]));
                reboot();
            }
        } else {
            return false;
        }
        return true;
    }

    private void block(byte[] packet, int dataOffset, byte[] ack) {
        mImage.write(packet, dataOffset, packet.length - dataOffset);
        mHandler.postDelayed(() -> send(ack), 50);
    }

    /** Drops the link, takes the version of the image, and is back after a second. */
    private void reboot() {
        String[] header = new String(mImage.toByteArray(), 0, Math.min(64, mImage.size())).split("\\|");
        mHandler.post(() -> {
            power(false);
            try {
                info.put("mainVersion", header[1]).put("subVersion", header[2]);
            } catch (org.json.JSONException | ArrayIndexOutOfBoundsException e) {
                throw new IllegalStateException("not a firmware image", e);
            }
            mHandler.postDelayed(() -> power(true), 1000);
        });
    }

    static byte[] raw(int first, int second, int... body) {
        byte[] out = new byte[4 + body.length];
        out[0] = (byte) first;
        out[1] = (byte) second;
        out[2] = (byte) body.length;
        for (int i = 0; i < body.length; i++) {
            out[4 + i] = (byte) body[i];
        }
        return out;
    }

    /**
     * The kit's button asks for Alexa: a trigger (with the ack flag, OPUS or 16 kHz L16), then ms of its
     * microphone's tone in audio frames (FF FF, sequence, 80 or 40 bytes), one notification each.
     */
    public void speak(int ms, boolean opus) {
        send(opus ? new byte[]{4, (byte) 0x80, 2, 0, 6, 32} : new byte[]{4, (byte) 0x80, 1, 0, 6});
        int size = opus ? 80 : 40;
        int frames = ms * 32 / 40;
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[3 + size];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFF;
            frame[2] = (byte) i;
            for (int j = 3; j + 1 < frame.length; j += 2) {
                short sample = (short) (12000 * Math.sin(2 * Math.PI * 440 * (i * 20 + j / 2) / 16000));
                frame[j] = (byte) sample;
                frame[j + 1] = (byte) (sample >> 8);
            }
            mHandler.postDelayed(() -> {
                if (mGatt != null) {
                    mApp.onCharacteristicChanged(mGatt, mNotify, frame);
                }
            }, 10 + i * 5 / 4);
        }
    }

    /** The kit says that another app holds it. */
    public void otherAppConnected() {
        send(new byte[]{(byte) 0xEF, (byte) 0x80, 0, 0});
    }

    /** The kit's output mode changes. */
    public void outputMode(int mode) {
        mOutputType = mode;
        send(new byte[]{0x20, (byte) 0x80, 2, 0, 0, (byte) mode});
    }

    static byte[] frame(int channel, int marker, int command, byte[] data) {
        int length = 2 + data.length;
        return concat(new byte[]{(byte) channel, (byte) marker, (byte) length, (byte) (length >> 8), (byte) command, (byte) 0x80}, data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
