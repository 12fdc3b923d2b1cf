/*
 * Bridges a native Bluetooth device manager to React Native: JS calls scanning, connection,
 * device-info and FM-frequency methods here, and results go back through callbacks or device
 * events. The constructor gets the manager from LPAVSManager and registers two local broadcast
 * receivers and a DeviceListener; these turn native notifications into events emitted only while a
 * Catalyst instance is active. Found devices are kept in bleDevices so later connect-by-address
 * calls can find them, and mPairDevice holds the last device offered for pairing. When a connected
 * state is seen, the OTA bridge's listener is registered, with 500 ms retries until that bridge
 * exists.
 */
package com.solvovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DeviceOutputTypeCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.HexUtil;
import com.solvovo.feedback.FeedBackRNManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LPAVSBTManagerRN：提供RN上行接口方法
 */
public class LPAVSBTManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String TAG = "LPAVSBTManagerRN";
    private ReactApplicationContext mReactContext;
    /**
     * Bound to the main looper, so posted runnables (the GPS dialog and OTA registration retries)
     * run on the UI thread whatever thread the callback arrived on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final LPAVSManager lpavsManager;
    private LPAVSBTManager lpavsbtManager;
    /**
     * Copy-on-write list, so onFound can iterate it while JS-thread calls clear it or search it
     * without a ConcurrentModificationException. scan() empties it and onFound adds to it, one
     * entry per address.
     */
    private CopyOnWriteArrayList<BaseDevice> bleDevices = new CopyOnWriteArrayList<>();
    /**
     * Static handle set by each constructor call, so it points to the most recently built module
     * and stays null until one is built.
     */
    private static LPAVSBTManagerRN mInstance;
    /**
     * Cache refreshed only by the JS getDeviceInformation call. The static getter returns null
     * until that call has run with a manager that supplies data.
     */
    private static DeviceInformation mDeviceInformation;
    //设置FM参数
    private static final byte[] SET_FM = {(byte) 0x00, 0x70, 0x06, 0x00, 0x20, (byte) 0x80, 0x02, 0x00, 0x00, 0x00};
    /**
     * Sent unchanged by getFM. Unlike SET_FM, no code writes into this array.
     */
    private static final byte[] GET_FM = {(byte) 0x00, 0x70, 0x04, 0x00, 0x21, (byte) 0x80, 0x00, 0x00};
    //自动调频
    private static final byte[] AUTO_FM = {(byte) 0x00, 0x70, 0x04, 0x00, 0x22, (byte) 0x80, 0x00, 0x00};

    /**
     * Set by onShowPairNotify and read by connectByPeripheralNotify, so a pair notification must
     * arrive before that call can do anything.
     */
    private BaseDevice mPairDevice;

    /**
     * Listener registration happens once here. Calling registeBTManagerListener again would add a
     * second pair of receivers and a second DeviceListener registration.
     */
    public LPAVSBTManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance(reactContext);
        mInstance = this;
        registeBTManagerListener();
    }

    public static DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }

    public static LPAVSBTManagerRN getInstance() {
        return mInstance;
    }

    /**
     * 这里注册监听器
     */
    public void registeBTManagerListener() {
        //获取本地广播实例
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentalia.LPVSBTManagerStateChangeNotify");
        filter.setPriority(Integer.MAX_VALUE);
        // Priority has no effect on LocalBroadcastManager delivery. Each receiver instance is
        // anonymous and never kept, so it cannot be unregistered later.
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new BtStateChangeReceiver(), filter);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.zentalia.LPVSBTManagerBLEPassNotify");
        filter1.setPriority(Integer.MAX_VALUE);
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new BlePassReceiver(), filter1);
        // The manager is fetched only here. Every method that checks it for null therefore depends
        // on getBtManager having returned a value at construction time.
        lpavsbtManager = lpavsManager.getBtManager();
        lpavsbtManager.registerListener(mDeviceListener);
    }

    @Override
    public String getName() {
        return "LPAVSBTManagerRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exposed to JS as lp_ble_state.*. The numbers are the same ones sent in
        // LPVSBTManagerStateChangeNotify events, which is how the receiver's checks of 0 and 6
        // line up with connected and connect_timeout.
        final Map<String, Object> constants = new HashMap<>();
        Map<String, Object> bleStates = new HashMap<>();
        bleStates.put("lp_ble_state_connected", 0);
        bleStates.put("lp_ble_state_not_connected", 1);
        bleStates.put("lp_ble_state_connecting", 2);
        bleStates.put("lp_ble_state_invalid", 3);
        bleStates.put("lp_ble_state_nobt", 4);
        bleStates.put("lp_ble_state_bt_unpower", 5);
        bleStates.put("lp_ble_state_connect_timeout", 6);
        constants.put("lp_ble_state", bleStates);
        return constants;
    }

    @UiThread
    @ReactMethod
    public void getDeviceInformation(Callback callback) {
        WritableNativeMap writableMap = new WritableNativeMap();
        // Each call re-reads the manager and overwrites the static cache, which may also set it
        // back to null.
        mDeviceInformation = (lpavsbtManager != null) ? lpavsbtManager.getDeviceInformation() : null;
        if (mDeviceInformation != null) {
            writableMap.putString("DeviceName", mDeviceInformation.getDeviceName());
            writableMap.putString("MainVersion", mDeviceInformation.getMainVersion());
            writableMap.putString("SubVersion", mDeviceInformation.getSubVersion());
            // A DSP version of exactly "0.0" is reported as "Unknow"; any other string passes
            // through as it is.
            writableMap.putString("dsp", ("0.0".equals(mDeviceInformation.getDsp()) ? "Unknow" : mDeviceInformation.getDsp()));
            writableMap.putString("fm", mDeviceInformation.getFm());
        } else {
            writableMap.putString("DeviceName", "");
            writableMap.putString("MainVersion", "Unknow");
            writableMap.putString("SubVersion", "Unknow");
            writableMap.putString("dsp", "Unknow");
            writableMap.putString("fm", "none");
        }

        // Error-first convention: a null first argument signals success, and the map is always the
        // second argument, filled with placeholders when there is no info.
        callback.invoke(null, writableMap);
    }


    @ReactMethod
    public void getState(Callback callback) {
        if (lpavsbtManager != null) {
            Log.i("getLpBleState", lpavsbtManager.getState() + "");
            // The OTA listener is registered whenever JS asks for the state while connected.
            if (lpavsbtManager.getState() == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
                registeOTAManagerListener();
            }
            // getState() is read separately for the log, the check and the reply, so the reported
            // value can differ from the one checked if the state changes in between.
            callback.invoke(lpavsbtManager.getState());
        } else {
            // With no manager, JS gets 1, the value exported as lp_ble_state_not_connected.
            callback.invoke(1);
        }
    }

    @ReactMethod
    public void connectByPeripheralNotify() {
        // Does nothing unless a pair notification has already stored a device.
        if (lpavsbtManager != null && mPairDevice != null) {
            Log.i(TAG, "connectByPeripheralNotify: "+mPairDevice.getName());
            lpavsbtManager.connectByPeripheralNotify(mPairDevice);
        }
    }

    /**
     * 通过蓝牙地址连接
     *
     * @param uuid
     */
    @ReactMethod
    public void connectPeripheralWithUUID(String uuid) {
        if (lpavsbtManager != null) {
            // Matches on address, not name. Only devices recorded by onFound since the last scan()
            // can match, and an unknown address does nothing.
            for (int i = 0; i < bleDevices.size(); i++) {
                if (bleDevices.get(i).getAddress().equals(uuid)) {
                    Log.i(TAG, "connectPeripheralWithUUID: "+uuid);
                    // Shows the connect prompt for the device rather than connecting directly.
                    // Because onFound keeps one entry per address, this fires at most once.
                    lpavsbtManager.showConnectNotify(bleDevices.get(i));
                }
            }
        }
    }

    @ReactMethod
    public void disconnect() {
        if (lpavsbtManager != null) {
            lpavsbtManager.disconnect();
        }
    }

    @ReactMethod
    public void reTry() {
        if (lpavsbtManager != null) {
            lpavsbtManager.reTry();
        }
    }

    //scan
    @ReactMethod
    public void scan() {
        // The list is cleared even when the manager is null, so an earlier scan's devices are
        // forgotten either way.
        bleDevices.clear();
        if (lpavsbtManager != null) {
            lpavsbtManager.startScan();
            System.out.println("scan....");

        }
    }

    @ReactMethod
    public void stopScan() {
        if (lpavsbtManager != null) {
            lpavsbtManager.stopScan();
            System.out.println("stopScan....");
        }
    }


    /**
     * 发送状态state 给RN
     */
    private void sendEvent(String evenName, int ble_state) {
        // Events are dropped, not queued, when there is no active Catalyst instance, for example
        // before JS has loaded or after teardown.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            Logger.log(TAG, "send BLE state ==== " + ble_state);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(evenName, ble_state);
        }


    }

    private void sendMessageNoteNotify(WritableNativeMap writableMap) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSMessageNoteNotify", writableMap);
        }
    }

    /**
     * 蓝牙状态监听类
     */
    class BtStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zentalia.LPVSBTManagerStateChangeNotify".equals(intent.getAction())) {
                // -1 is both the default for a missing extra and the sentinel for "ignore".
                // Intents without the state extra are dropped before any event is sent.
                int btState = intent.getIntExtra("com.zentalia.lpvr.blelib.manager.BT_STATE", -1);
                if (btState == -1) return;
                Logger.log(TAG, "received BLE state ==== " + btState);

                // Connected (0) triggers OTA listener registration before the state event is
                // emitted to JS.
                if (btState == 0) {
                    registeOTAManagerListener();
                }
                else if (btState == 6) {
                    // Timeout (6) sends a feedback report when the feedback bridge exists. It is
                    // skipped silently otherwise, and the event is still emitted.
                    if (FeedBackRNManager.getInstance() != null) {
                        FeedBackRNManager.getInstance().sendFeedback("ble连接超时...", "user@mail.example", "ble连接超时");
                    }
                }

                sendEvent("LPVSBTManagerStateChangeNotify", btState);
            }
        }
    }

    @Override
    public void onHostResume() {
        if (lpavsbtManager != null) {
            sendEvent("LPVSBTManagerStateChangeNotify", lpavsbtManager.getState());
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    /**
     * DeviceListener callback
     */
    private DeviceListener mDeviceListener = new DeviceListener() {


        @Override
        public void onShowPairNotify(final BaseDevice device) {
            if (device == null) {
                return;
            }
            if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                // The device is stored only when JS can be told about it, so a pair notification
                // that arrives with no active instance leaves the previous mPairDevice in place.
                mPairDevice = device;
                WritableNativeMap map = new WritableNativeMap();
                map.putString("name", device.getName());
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LPVSBTManagerShowPairNotify", map);
            }
        }

        @Override
        public void onStartScan() {
            Log.i("bleState", "[BLE] StartScan");
            WritableNativeMap map = new WritableNativeMap();
            map.putString("type", "normal");
            map.putString("message", "[BLE] StartScan");
            sendMessageNoteNotify(map);
        }

        @Override
        public void onStopScan() {
            Log.i("bleState", "[BLE] StopScan");
            WritableNativeMap map = new WritableNativeMap();
            map.putString("type", "normal");
            map.putString("message", "[BLE] StopScan");
            sendMessageNoteNotify(map);
        }

        @Override
        public void onFound(BaseDevice device) {
            if (device == null) {
                return;
            }
            Log.i("--- onFound", device.getName() + " : " + device.getAddress());
            // Devices with a null or empty name are neither stored nor reported, so
            // connectPeripheralWithUUID can never reach them.
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }
            Log.i("onFound", device.getName() + " : " + device.getAddress());
            if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {

                // A linear duplicate check by address keeps each device to one list entry and one
                // discover event per scan.
                for (BaseDevice baseDevice : bleDevices) {
                    if (TextUtils.equals(baseDevice.getAddress(), device.getAddress())) {
                        return;
                    }
                }
                // Storing happens only inside the active-instance check, so devices found while JS
                // is unavailable are not remembered and will be reported on a later find.
                bleDevices.add(device);
                WritableNativeMap map = new WritableNativeMap();
                map.putString("name", device.getName());
                map.putString("identifier", device.getAddress());
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LPVSBTManagerDiscoverPeripheralsNotify", map);
            }

        }

        @Override
        public void onStateChanged(BaseDevice device) {

            if (device == null) {
                return;
            }
            // Connected is checked before connecting. Any device that is neither is reported as a
            // warning, which includes an ordinary disconnect.
            if (device.isConnected()) {
                WritableNativeMap map = new WritableNativeMap();
                map.putString("type", "normal");
                map.putString("message", "[BLE] Connected");
                sendMessageNoteNotify(map);

            } else if (device.isConnecting()) {
                WritableNativeMap map = new WritableNativeMap();
                map.putString("type", "normal");
                map.putString("message", "[BLE] Connecting");
                sendMessageNoteNotify(map);
            } else {
                WritableNativeMap map = new WritableNativeMap();
                map.putString("type", "warning");
                map.putString("message", "[BLE] Connect Error");
                sendMessageNoteNotify(map);
            }

        }

        @Override
        public void onLPVSBTManagerReconnectingStateNotify(boolean isReconnecting) {
            //重连时若GPS未开启则提示用户
            if (isReconnecting) {
                // GPS is checked only when reconnecting starts; the end of reconnection (false)
                // skips the check but is still emitted.
                boolean gpsOpen = lpavsbtManager.checkGPSIsOpen();
                if (!gpsOpen) {
                    // The dialog is posted to the main looper because this callback may run off
                    // the UI thread. It relies on MainActivity.getInstance() being non-null when
                    // the runnable runs.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.getInstance().showGpsDialog();
                        }
                    });
                }
            }
            if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LPVSBTManagerReconnectingStateNotify", isReconnecting);
            }
        }

        @Override
        public void onShowOtherAppConnected() {
            if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                // The payload is a fixed 0, so JS receives the event only as a signal.
                int data = 0;
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LPVSBTManagerShowOtherAppConnectedNotify", data);
            }
        }

        @Override
        public void onLPVSBTManagerOutputModeNotify(int outputMode) {
            // The superclass handling runs first; the raw output mode is then forwarded to JS
            // unchanged.
            super.onLPVSBTManagerOutputModeNotify(outputMode);
            if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LPVSBTManagerOutputModeChangeNotify", outputMode);
            }
        }
    };


    private void registeOTAManagerListener() {
        // Retries every 500 ms with no limit until the OTA bridge has been built, since it may be
        // created after this module. A connect broadcast followed by a getState call can therefore
        // queue more than one pending registration.
        if (LPAVSOTAManagerRN.getInstance() == null) {
            //延时500ms 注册监听
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeOTAManagerListener();
                }
            }, 500);
        } else {
            LPAVSOTAManagerRN.getInstance().registeOTAManagerListener();
        }
    }


    private class BlePassReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is not checked here; this receiver is registered only for the BLE pass
            // action, and it reads the pass-through payload from the intent extra.
            final byte[] data = intent.getByteArrayExtra("com.zentalia.lpvr.blelib.manager.BLE_PASS");
            Logger.log(TAG, "FMReceiver:  data = " + (data != null ? data.length : "null"));

            try {
                // Only 12-byte payloads are parsed; other lengths and a missing extra are logged
                // and ignored.
                if (data != null && data.length == 12) {
                    Logger.log(TAG, "onReceive: " + HexUtil.encodeHexStr(data, false));
                    int decimal = data[11] & 0xFF;
                    int fmFreq = data[10] & 0xFF;
                    // Little-endian 16-bit value from bytes 4 (low) and 5 (high). For example,
                    // byte 4 = 0x21 and byte 5 = 0x80 give 0x8021.
                    int command = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
                    Logger.log(TAG, "onReceive: command--> " + command);
                    if (0x8021 == command || 0x8022 == command) {
                        //回传频点
                        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                            // Byte 11 goes before the dot and byte 10 after it, each unsigned. For
                            // example, byte 11 = 98 and byte 10 = 3 emit "98.3".
                            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("LPVSFMChange", ("" + decimal + "." + fmFreq));
                        }
                    }

                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * 获取当前输出类型
     *
     * @param callback
     */
    @ReactMethod
    public void getDeviceOutputType(Callback callback) {
        // Every path invokes the callback exactly once, with 0 standing in for both a failed query
        // and a missing manager.
        if (lpavsbtManager != null) {
            lpavsbtManager.getDeviceOutputType(new DeviceOutputTypeCallback() {
                @Override
                public void onSuccess(int currType) {
                    callback.invoke(currType);
                }

                @Override
                public void onError() {
                    callback.invoke(0);
                }
            });
        } else {
            callback.invoke(0);
        }
    }

    /**
     * 获取当前频点
     */
    @ReactMethod
    public void getFM() {
        // Sends the request only; any answer reaches JS through BlePassReceiver as an LPVSFMChange
        // event, not through a return value.
        if (lpavsbtManager != null) {
            Logger.log(TAG, "getFM: " + Arrays.toString(GET_FM));
            lpavsbtManager.sendData(GET_FM);
        }
    }

    /**
     * 设置fm频点
     *
     * @param fm
     */
    @ReactMethod
    public void changeFM(String fm) {
        Logger.log(TAG, "changeFM:  fm: " + fm);
        if (lpavsbtManager != null) {
            try {
                // Expects "int.int". Input without a dot throws ArrayIndexOutOfBounds and a
                // non-number throws NumberFormatException. Both are caught below, so nothing is
                // sent or emitted.
                String[] split = fm.split("\\.");
                int decimal = Integer.parseInt(split[0]);
                int fmFreq = Integer.parseInt(split[1]);
                // The text after the dot goes to byte 8 and the text before it to byte 9, each
                // truncated to its low 8 bits. "98.3" sets byte 8 = 3 and byte 9 = 98. The shared
                // static array keeps these bytes until the next changeFM call.
                SET_FM[8] = (byte) fmFreq;
                SET_FM[9] = (byte) decimal;
                lpavsbtManager.sendData(SET_FM);

                Logger.log(TAG, "SET_FM: " + Arrays.toString(SET_FM));
                //回传频点
                if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                    // The emitted value is rebuilt from the parsed ints, not the cast bytes, so
                    // "098.3" is echoed as "98.3". Values above 255 echo unchanged even though the
                    // sent byte wrapped.
                    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("LPVSFMChange", (decimal + "." + fmFreq));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 自动调频
     */
    @ReactMethod
    public void autoFM() {
        // Like getFM, this only sends the request; the resulting frequency arrives as an
        // LPVSFMChange event from BlePassReceiver.
        if (lpavsbtManager != null) {
            Logger.log(TAG, "autoFM: " + Arrays.toString(AUTO_FM));
            lpavsbtManager.sendData(AUTO_FM);
        }
    }


}
