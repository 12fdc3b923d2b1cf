/*
 * Keeps one Bluetooth audio device linked to the app and runs a request-and-reply handshake with
 * it before marking the link connected. It follows adapter power and A2DP changes through a
 * registered broadcast receiver and a profile proxy. Subclasses supply scanning, connect,
 * disconnect and sendData, and feed incoming bytes back through onReceivedData. That method
 * rebuilds long replies, splits buffers on their length fields and hands each packet to the
 * main-thread handler, which dispatches it to audio decoding, OTA, listeners and the voice
 * manager. The same handler runs the retry and timeout timers, and a bonded device's address saved
 * in shared preferences drives a repeating low-power LE scan for reconnecting.
 */
package com.zentalia.lpvr.blelib.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ble.BleConfig;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.BKOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.CheckMacBean;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrcallback.DeviceOutputTypeCallback;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Registers itself in the constructor as the app's state listener, so onForeground and
 * onBackground below follow the app's visibility. Every state change goes out as a local broadcast
 * through updateState.
 */
public abstract class LPAVSBTManager implements AppStateListener {
    /**
     * Local broadcast action for state changes; the extra under BT_STATE is one of the LpBleState
     * ints.
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSBTManagerStateChangeNotify";
    public static final   String BT_STATE = "com.zentalia.lpvr.blelib.manager.BT_STATE";
    /**
     * Local broadcast action for pass-through payloads from the device; the extra under BLE_PASS
     * holds the bytes after the 4-byte packet header.
     */
    public static final   String ACTION_BLE_PASS = "com.zentalia.LPVSBTManagerBLEPassNotify";
    public static final   String BLE_PASS = "com.zentalia.lpvr.blelib.manager.BLE_PASS";
    protected Context context;
    private BluetoothStateBroadcastReceiver stateReceiver;
    /**
     * Set when the A2DP proxy binds, cleared when it unbinds, and handed back to the adapter by
     * closeProfileProxy.
     */
    private BluetoothA2dp a2dpProfile;

    protected BluetoothAdapter bluetoothAdapter;

    protected LPAVSManager avsManager;
    /**
     * Address of the audio device chosen from the A2DP proxy; reset to "" when the adapter turns
     * off or on BT_DISCONNECTED.
     */
    protected String connectedMac;
    /**
     * The device of the latest connect attempt, set by beginConnect; the handshake, address saving
     * and disconnect handling all read it.
     */
    protected BaseDevice currentDevice;
    /**
     * Devices reported by the current LE scan, cleared at each scan start; onDeviceFound only
     * passes on classic devices that are already in this list.
     */
    private final ArrayList<BaseDevice> scanDevices = new ArrayList<>();
    /**
     * Nothing in this class adds to this list; onDeviceFound reads it to swap an incoming LE
     * device for the matching stored instance before reporting it.
     */
    protected final ArrayList<BaseDevice> leDevices = new ArrayList<>();
    private BluetoothManager bluetoothManager;
    /**
     * A single callback instance, so stopLeScan stops the same scan that startLeScan started.
     */
    private BleScanCallback scanCallback=new BleScanCallback();
    /**
     * Tracks the last A2DP connection broadcast: true on connected or codec change, false on
     * disconnected.
     */
    protected boolean deviceConnected;
    /**
     * Cleared by beginConnect and set when a type-31 packet arrives; on a disconnect it decides
     * between resuming a pending device and trying to reconnect.
     */
    protected boolean handshakeDone;
    /**
     * Picks the alternate trigger acknowledgement for type-4 packets, whatever the trigger mode.
     */
    protected boolean useAltInstruction;
    protected boolean busy;

    /**
     * Set when a peripheral asks to connect while another device is still connecting; the
     * disconnect branch of onDeviceConnectStateChange consumes it.
     */
    protected boolean connectPending;

    /**
     * The device that connectByPeripheralNotify queued behind the connecting one; it is connected
     * after the current link drops.
     */
    protected BaseDevice pendingDevice;
    /**
     * Parsed from the 0x06 reply and reset to null when a handshake starts; getDeviceInformation
     * exposes it only while connected.
     */
    private DeviceInformation deviceInformation;
    protected List<DeviceListener> listeners = new ArrayList<>();
    /**
     * Passed with every audio frame to the voice manager's decoder.
     */
    protected boolean audioFlag;
    /**
     * Shared lock object exposed through getLocker; this class does not lock on it itself.
     */
    private final Object locker = new Object();
    /**
     * Chosen from the reported hardware in initOtaManager; receives OTA packets, disconnect events
     * and device info.
     */
    private LPAVSOTAManager otaManager;

    /**
     * Buffer sized to the declared total length of a device-info reply that spans several chunks.
     */
    private volatile byte[] pendingPacket;
    /**
     * True from the chunk that opened a long reply until the buffer is full; while true, every
     * incoming chunk is copied into pendingPacket.
     */
    protected boolean receivingLargePacket;
    /**
     * Number of bytes already copied into pendingPacket.
     */
    private int bufferOffset;
    /**
     * Timeouts counted since the handshake started; both counters reset to 0 on each new
     * handshake.
     */
    private int setDeviceInfoRetries;
    private int getDeviceInfoRetries;
    /**
     * Message codes for the main-thread handler below.
     */
    public static final int BT_STATE_ON =888;
    public static final int BT_DISCONNECTED =444;
    public static final int RETRY_GET_DEVICEINFO =555;
    public static final int CONNECT_TIMEOUT =999;
    public static final int GET_DEVICE_OUTPUTTYPE =666;
    public static final int RETRY_SET_DEVICEINFO =777;
    /**
     * Preference keys holding the last validated device's classic address and the BLE address
     * derived from it.
     */
    public static final String CAR_RECONNECT_MAC="car_reconnect_mac";
    public static final String CAR_RECONNECT_BLE_MAC="car_reconnect_ble_mac";
    /** Setting: the vendor's pair check, which says whether a kit with a six-character uuid may be used. */
    public static final String PAIR_CHECK_URL = "pair_check_url";
    /**
     * The single pending output-type request; it is cleared when the 0x20 reply arrives or when
     * the 2-second timeout fires.
     */
    private DeviceOutputTypeCallback outputTypeCallback;
    private BluetoothGatt gatt;

    protected boolean reconnecting;
    /**
     * Written only by updateState, so every change is also broadcast.
     */
    private int state = LpBleState.LP_BLE_STATE_NOT_CONNECTED;
    /**
     * Length of the audio header, 40 for L16 and 80 for OPUS, set by triggerAudio; splitPackets
     * uses it to find where one audio frame ends inside a buffer.
     */
    private int headerLength = 40;
    protected boolean scanning;
    /**
     * Set by the app-state callbacks below.
     */
    protected boolean inBackground;
    /**
     * Runs on the main looper, so retries, timeouts and packet dispatch are handled one at a time
     * in posting order.
     */
    protected Handler handler=new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // The counter is raised before the check, so the handshake send plus two retries
                // make three sends; the third 2-second timeout (about 6 s in all) gives up through
                // onRetryExhausted.
                case RETRY_SET_DEVICEINFO:
                    setDeviceInfoRetries++;
                    if (setDeviceInfoRetries>= 3){
                        connectPending = false;
                        onRetryExhausted();
                        return;
                    }
                    sendSetDeviceInfo();
                    break;
                // Posted when the adapter turns on; the state goes to NOBT and the saved bonded
                // device is looked for again.
                case BT_STATE_ON:
                    updateState(LpBleState.LP_BLE_STATE_NOBT);
                    reconnectCarDevice();
                    break;
                // Fired CONNECT_TIMEOUT_MS after beginConnect unless cancelled; a link that
                // already reached CONNECTED is left alone, any other state ends in a timeout state
                // and a disconnect.
                case CONNECT_TIMEOUT:
                    if (getState() == LpBleState.LP_BLE_STATE_CONNECTED){
                        return;
                    }
                    updateState(LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT);
                    disconnect();
                    break;
                // Same three-send limit as the set request above, for the device-info query.
                case RETRY_GET_DEVICEINFO:
                    getDeviceInfoRetries++;
                    if (getDeviceInfoRetries>= 3){
                        connectPending = false;
                        onRetryExhausted();
                        return;
                    }
                    sendGetDeviceInfo();
                    break;

                // Drops the link, marks no Bluetooth device and forgets the selected audio
                // address.
                case BT_DISCONNECTED:
                    updateState(LpBleState.LP_BLE_STATE_NOBT);
                    disconnect();
                    connectedMac = "";

                    break;
                // No 0x20 reply within 2 seconds: the caller gets onError and the callback is
                // dropped, so a late reply is ignored.
                case GET_DEVICE_OUTPUTTYPE:
                    if (outputTypeCallback != null){
                        outputTypeCallback.onError();
                        outputTypeCallback = null;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.debug("", "BluetoothGattCallback : onConnectionStateChange\nstatus: " + status + "\nnewState: " + newState
                    + "\ncurrentThread: " + Thread.currentThread().getId());
            if (gatt == null) {
                handleGattDisconnect(gatt, false);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.disconnect();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handleGattDisconnect(gatt, false);
            }
        }
    };

    /**
     * Protocol type 4 skips all Bluetooth tracking and reports CONNECTED at once. Every other type
     * registers the state receiver; if the adapter is on it also binds the A2DP proxy and starts
     * the reconnect search, otherwise it reports BT_UNPOWER.
     */
    protected LPAVSBTManager(@NonNull Context context) {
        // Keeps the application context, so this long-lived manager holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        avsManager = LPAVSManager.getInstance(this.context);
        // Hooks the manager into the app's foreground and background callbacks.
        BaseCoreApplication.mInstance.setAppStateListener(this);
        // With no Bluetooth service the adapter stays null, and isBleEnable then reports false.
        if (getBluetoothManager() != null) {
            bluetoothAdapter = getBluetoothManager().getAdapter();
        }
        if (avsManager.getProtocolType() == 4) {
            updateState(LpBleState.LP_BLE_STATE_CONNECTED);
        } else {
            // Unregistered only by releaseBtmanager.
            stateReceiver = new BluetoothStateBroadcastReceiver();
            this.context.registerReceiver(stateReceiver, createStateFilter());
            if (!isBleEnable()) {
                updateState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
            }else {
                // bind the A2DP profile proxy to look up the active device
                bluetoothAdapter.getProfileProxy(this.context, profileListener, BluetoothProfile.A2DP);
                // Starts the saved-device scan loop when its conditions hold.
                reconnectCarDevice();
            }
        }

    }

    /**
     * BT_UNPOWER first runs handleGattDisconnect, which ends any reconnect search. Each call
     * broadcasts, even when the state has not changed.
     */
    protected void updateState(int state){
        Logger.debug("", "sdkBleStateChange = " + state);
        if (state == LpBleState.LP_BLE_STATE_BT_UNPOWER){
            handleGattDisconnect(gatt,true);
        }
        this.state = state;
        broadcastState();
    }
    /**
     * Each listener is told on every call, including calls that set the value it already had.
     */
    private synchronized void setReconnectState(boolean state) {
        Logger.debug("", "setReconnectState = " + state);
        this.reconnecting =state;
        for (DeviceListener listener : listeners) {
            listener.onLPVSBTManagerReconnectingStateNotify(this.reconnecting);
        }
    }

    /**
     * Starts the search only if the adapter is on, no search is running, the saved classic address
     * is still bonded and there is no busy device. The bonded check also wipes a saved address
     * that is no longer bonded.
     */
    private synchronized void reconnectCarDevice(){
        Logger.debug("", "reconnectCarDevice: btEnable = " + isBleEnable()+" ReconnectState = "+ reconnecting+" getLocalMac = "+ getLocalMac(false));
        if (isBleEnable() && !reconnecting  && checkLocalMacBonded() && (currentDevice==null||currentDevice.isIdle())) {

            setReconnectState(true);
            scheduleLeScan();

        }
    }

    /**
     * Repeats every 15 s: scan 5 s, stop, wait 10 s, then check again. The loop ends when a check
     * fails, for example after handleGattDisconnect clears the reconnecting flag or once the
     * current device is busy.
     */
    private void scheduleLeScan(){
        Logger.debug("", "leScanTimer: btEnable = " + isBleEnable()+" ReconnectState = "+ reconnecting+" getLocalMac = "+ getLocalMac(false));
        if (isBleEnable() && reconnecting && checkLocalMacBonded() && (currentDevice == null||currentDevice.isIdle())) {
            startLeScan();
            // Each scan is bounded in time here; the nested post below schedules the next check.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLeScan();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduleLeScan();
                        }
                    },10000);
                }
            },5000);

        }
    }
    /**
     * In this class it only clears the reconnect flag, which ends the scan loop at its next check;
     * both parameters are unused here and subclasses may override it.
     */
    protected void handleGattDisconnect(BluetoothGatt gatt,boolean isBTDisabled) {
        setReconnectState(false);
    }

    /**
     * Compares against the saved classic address, ignoring case, so advertised and stored
     * addresses match whatever letter case each uses.
     */
    private boolean isLocalDevice(BaseDevice device) {
        return device != null && !TextUtils.isEmpty(device.getAddress()) && device.getAddress().equalsIgnoreCase(getLocalMac(false));
    }

    /**
     * True only if a saved classic address exists and the adapter reports it bonded. Any other
     * result wipes both saved addresses, so callers also prune stale entries by calling it.
     */
    private boolean checkLocalMacBonded() {
        boolean result = false;
        if (!TextUtils.isEmpty(getLocalMac(false))) {
            BluetoothDevice bluetoothDevice = getAdapter().getRemoteDevice(getLocalMac(false));
            if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                result = true;
            }
        }
        // After this clear, getLocalMac returns "" until saveLocalMacs runs again.
        if (!result){
            clearSavedMacs();
        }
        Logger.debug("", "checkLocalMac result = " + result);
        return result;
    }

    /**
     * Returns "" when the key is absent or was cleared; isBLE picks the derived BLE address key
     * instead of the classic one.
     */
    private String getLocalMac(boolean isBLE) {
        String result="";
        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
        if (isBLE){
            if (preferences.contains(CAR_RECONNECT_BLE_MAC)){
                result = preferences.getString(CAR_RECONNECT_BLE_MAC,"");
            }
        }else {
            if (preferences.contains(CAR_RECONNECT_MAC)){
                result = preferences.getString(CAR_RECONNECT_MAC,"");
            }
        }

        return result;
    }

    /**
     * Created lazily; bluetoothAdapter is also filled in by the constructor when the service
     * exists.
     */
    public BluetoothAdapter getAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = getBluetoothManager().getAdapter();
        }
        return bluetoothAdapter;
    }

    public int getState(){
        return state;
    }

    /**
     * Local broadcasts reach only receivers inside this process.
     */
    private void broadcastState() {
        Intent intent=new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BT_STATE,getState());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Carries the payload that handlePacket stripped from a type-112 packet.
     */
    public void sendBLEPassBroadcast(byte[] values) {
        Intent intent=new Intent();
        intent.setAction(ACTION_BLE_PASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BLE_PASS,values);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public abstract void startScan();

    public abstract void stopScan();

    protected abstract void onRetryExhausted();

    /**
     * Records the chosen audio device, then acts by protocol type: 0 or 1 report NOT_CONNECTED, 2
     * reports CONNECTED and 3 runs it through onDeviceFound. Other types only record the address.
     */
    private void onBluetoothDeviceSelected(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice==null){
            return;
        }

        deviceConnected = true;
        connectedMac = bluetoothDevice.getAddress();

        System.out.println(connectedMac);

        if (avsManager.getProtocolType()== 0 || avsManager.getProtocolType()== 1){
            updateState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);

        }else if (avsManager.getProtocolType()== 3){
            onDeviceFound(new BaseDevice(bluetoothDevice,this,false));

        }else if (avsManager.getProtocolType()== 2){
            updateState(LpBleState.LP_BLE_STATE_CONNECTED);
        }

    }



    /**
     * Only A2DP events matter here. The hidden getActiveDevice is reached by reflection; when
     * nothing is active, the first connected device is made active but is not reported from here.
     */
    private BluetoothProfile.ServiceListener profileListener=new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            System.out.println("onServiceDisconnected");
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            System.out.println("onServiceConnected");
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;

                BluetoothDevice active;
                // Read before the try block so the catch branch can still fall back on this list.
                List<BluetoothDevice> devices=a2dpProfile.getConnectedDevices();
                    try {
                        // Reflection can fail where the method is absent or access is refused; the
                        // catch below then selects the first connected device or reports NOBT.
                        Method getActiveDevice = BluetoothA2dp.class.getDeclaredMethod("getActiveDevice");
                        getActiveDevice.setAccessible(true);
                        active = (BluetoothDevice) getActiveDevice.invoke(a2dpProfile);
                        if (active != null) {
                            onBluetoothDeviceSelected(active);
                        }else {
                            // Only the first connected device is considered.
                            if (devices!=null&&!devices.isEmpty()){
                                BluetoothDevice deviceTmp = devices.get(0);
                                Logger.error("", "active = " + deviceTmp.getName() + "\nmac = " + deviceTmp.getAddress());
                                Method setActiveDevice = BluetoothA2dp.class.getDeclaredMethod("setActiveDevice", BluetoothDevice.class);
                                setActiveDevice.setAccessible(true);
                                setActiveDevice.invoke(a2dpProfile, deviceTmp);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("", e.getMessage());
                        // Fallback after a reflection failure: the first connected device counts
                        // as selected, and with none connected the state becomes NOBT.
                        if (devices!=null&&!devices.isEmpty()){
                            onBluetoothDeviceSelected(devices.get(0));
                        }else {
                            updateState(LpBleState.LP_BLE_STATE_NOBT);
                        }
                    }


            }
        }
    };

    /**
     * Releases the proxy bound in the constructor; skipped when the adapter is absent.
     */
    private void closeProfileProxy() {
        if (bluetoothAdapter!=null)
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
    }

    public abstract void connect(final BaseDevice device);

    public abstract void disconnect();

    private void unregisterStateReceiver() {
        if (stateReceiver != null)
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * Tears down what the constructor set up: the state receiver and the A2DP proxy.
     */
    public void releaseBtmanager() {
        unregisterStateReceiver();
        closeProfileProxy();
    }


    /**
     * Listens for adapter power, adapter connection state, audio becoming noisy and A2DP codec
     * changes.
     */
    private IntentFilter createStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The codec-change action is named by its string; the receiver below treats it as a newly
        // active device.
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED");
        // The priority only orders this receiver among receivers of ordered broadcasts.
        intentFilter.setPriority(Integer.MAX_VALUE);
        return intentFilter;
    }

    /**
     * Turns system Bluetooth broadcasts into state changes, timer messages and device reports.
     */
    public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Logger.error("", "action = " + action);
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                // Adapter power transitions; STATE_TURNING_ON needs no action.
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Logger.debug("blueState",""+blueState);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:

                            break;
                        // Any queued BT_STATE_ON is removed first, so quick toggles lead to a
                        // single reconnect attempt.
                        case BluetoothAdapter.STATE_ON:
                            if (handler.hasMessages(BT_STATE_ON)){
                                handler.removeMessages(BT_STATE_ON);
                            }
                            handler.sendEmptyMessage(BT_STATE_ON);
                            break;
                        // Before power goes, any pending connect is dropped, the subclass is told
                        // through onRetryExhausted, and both classic and LE scans stop.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            connectPending = false;
                            onRetryExhausted();
                            stopScan();
                            stopLeScan();
                            break;
                        // Cancels the connect timeout so it cannot overwrite BT_UNPOWER with a
                        // timeout state.
                        case BluetoothAdapter.STATE_OFF:
                            connectedMac = "";
                            if (handler.hasMessages(CONNECT_TIMEOUT)){
                                handler.removeMessages(CONNECT_TIMEOUT);
                            }
                            updateState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
                            break;
                    }
                    break;
                // A codec change on a device other than the current one is treated as a newly
                // connected audio device and sent through onDeviceFound.
                case "android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED":
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device==null||TextUtils.isEmpty(device.getAddress())){
                        return;
                    }
                    // The current device is ignored, so codec renegotiation on the live link
                    // triggers nothing.
                    if (currentDevice!=null&&device.getAddress().equalsIgnoreCase(currentDevice.getAddress())){
                        return;
                    }
                    Logger.error("", "active = " + device.getName() + "\nmac = " + device.getAddress());
                    deviceConnected=true;
                    onDeviceFound(new BaseDevice(device,LPAVSBTManager.this,false));
                    break;
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    break;
                // Adapter-wide connection changes; only connected and disconnected act.
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    Logger.error("", "" + state);
                    switch (state) {
                        case BluetoothAdapter.STATE_DISCONNECTING:
                            break;
                        // The connected device is reported through onDeviceFound, which may offer
                        // pairing or a connect when it is the saved bonded device.
                        case BluetoothA2dp.STATE_CONNECTED:
                            deviceConnected=true;
                            BluetoothDevice currentDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (currentDevice == null){
                                Logger.debug("", "获取当前连接的蓝牙为空...");
                                return;
                            }
                            onDeviceFound(new BaseDevice(currentDevice,LPAVSBTManager.this,false));
                            break;

                        // Only the flag is cleared here; the link state comes from
                        // onDeviceConnectStateChange.
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            deviceConnected=false;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Runnable that hands its device field, which must be set before run, to
         * onBluetoothDeviceSelected.
         */
        class DeviceSelectTask implements Runnable {

            BluetoothDevice device;

            @Override
            public void run() {
                onBluetoothDeviceSelected(device);
            }
        }

        class DeviceSelectTaskRetry implements Runnable {

            BluetoothDevice device;

            @Override
            public void run() {
                onBluetoothDeviceSelected(device);
            }
        }
    }

    /**
     * First, if the device is the saved bonded one, it goes to showConnectNotify; an LE device is
     * rebuilt as a classic device from its address. Then it is reported to listeners only if it is
     * already known: LE devices in leDevices, classic ones in scanDevices.
     */
    protected synchronized void onDeviceFound(BaseDevice device) {
        if (device == null) {
            return;
        }
        boolean known = false;
        try {
            // The bonded check runs first and can wipe the saved address, which makes
            // isLocalDevice false for every device.
            if (checkLocalMacBonded() && isLocalDevice(device)) {
                // LE entries carry the advertised classic address (see onScanResult), so
                // getRemoteDevice returns the classic device to connect to.
                if (device.isLeDevice()) {
                    BluetoothDevice remoteDevice = getAdapter().getRemoteDevice(device.getAddress());
                    if (remoteDevice != null) {
                        showConnectNotify(new BaseDevice(remoteDevice, this, false));
                    }
                } else {
                    showConnectNotify(device);
                }
            }
            // Matching uses BaseDevice.equals; unknown devices are dropped at the check below.
            if (device.isLeDevice()) {
                for (BaseDevice leDevice : leDevices) {
                    if (leDevice.equals(device)) {
                        known = true;
                        // Listeners get the stored LE instance, not the freshly built one.
                        device = leDevice;
                        break;
                    }
                }
            } else {
                for (BaseDevice scanDevice : scanDevices) {
                    if (scanDevice.equals(device)) {
                        known = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("", "foundDevice error = " + e.getMessage());
            return;
        }
        // Errors above were already logged and returned, so only known devices reach the
        // listeners.
        if (!known) {
            return;
        }
        Logger.debug("", "foundDevice = " + device.getName() + "\nmac = " + device.getAddress());
        for (DeviceListener listener : listeners) {
            listener.onFound(device);
        }
    }

    /**
     * With no device or an idle one, this connects at once. While another device is connecting,
     * the new one is queued, CONNECTING is broadcast and the subclass is told through
     * onRetryExhausted; a request while connected, or for the same device, is ignored.
     */
    public void connectByPeripheralNotify(BaseDevice device) {
        if (device == null) {
            return;
        }
        if (currentDevice != null && !currentDevice.isIdle()) {
            if (currentDevice.isConnecting() && !device.equals(currentDevice)) {
                Logger.debug("", "connectByPeripheralNotify connecting");
                connectPending = true;
                updateState(LpBleState.LP_BLE_STATE_CONNECTING);
                pendingDevice = device;
                onRetryExhausted();
            }
        } else {
            // Idle or no current device: the subclass connects right away.
            Logger.debug("", "connectByPeripheralNotify");
            connect(device);
        }
    }

    /**
     * Needs the adapter on and a device wrapping a BluetoothDevice. Unbonded devices make
     * listeners offer pairing; bonded ones go on to connect.
     */
    public synchronized void showConnectNotify(BaseDevice device) {
        Logger.debug("", "showConnectNotify");
        if (device != null && isBleEnable()) {
            // Bond state decides between prompting to pair and connecting.
            if (device.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                for (DeviceListener listener : listeners) {
                    listener.onShowPairNotify(device);
                }
            } else {
                connectByPeripheralNotify(device);
            }
            return;
        }
        Logger.error("", "" + isBleEnable());
    }

    /**
     * Retry depends on the subclass: a BLE manager scans again and an SPP manager reconnects the
     * current device. Any other subclass does nothing.
     */
    public void reTry() {
        if (this instanceof BleManager) {
            startScan();
        } else if (this instanceof SppManager) {
            connect(currentDevice);
        }
    }

    public boolean isBleEnable() {
        if (bluetoothAdapter==null){
            return false;
        }else {
            return bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Runtime permissions start at Android M, so older releases count as granted.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * GPS provider state on M and later; earlier releases report true.
     */
    public boolean checkGPSIsOpen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            } else {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } else {
            return true;
        }
    }

    /**
     * Request code the activity receives in onActivityResult after the enable dialog.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Asks the system to show its enable dialog; nothing happens when the adapter is already on.
     */
    public void turnOnBlueTooth(Activity activity) {
        if (!isBleEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }



    /**
     * Sends first, then arms one 2-second retry that replaces any pending one. The 0x08 reply, a
     * type-31 packet, another-app notice or a disconnect cancels it.
     */
    private void sendSetDeviceInfo() {
        sendData(InstructionConstants.SET_DEVICE_INFO);
        if (handler.hasMessages(RETRY_SET_DEVICEINFO)){
            handler.removeMessages(RETRY_SET_DEVICEINFO);
        }
        handler.sendEmptyMessageDelayed(RETRY_SET_DEVICEINFO,2000);
    }

    /**
     * Same pattern as the set request; the 0x06 reply header in onReceivedData or a disconnect
     * cancels the retry.
     */
    private void sendGetDeviceInfo() {
        sendData(InstructionConstants.GET_DEVICE_INFO);
        if (handler.hasMessages(RETRY_GET_DEVICEINFO)){
            handler.removeMessages(RETRY_GET_DEVICEINFO);
        }
        handler.sendEmptyMessageDelayed(RETRY_GET_DEVICEINFO,2000);
    }

    /**
     * Three link codes: 2563 starts the handshake, 2561 handles a dropped link and 2562 reports
     * CONNECTING. Listeners are told afterwards except after 2563 and after a resumed pending
     * connect, which both return early.
     */
    public void onDeviceConnectStateChange(int status, int newState) {
        Logger.debug("", "status = " + status + " newState = " + newState);
        // New link: old data and retry counts are dropped before the first set request, so a fresh
        // three-send budget starts.
        if (newState == 2563) {
            pendingPacket = null;
            deviceInformation = null;
            setDeviceInfoRetries = 0;
            getDeviceInfoRetries = 0;
            sendSetDeviceInfo();
            return;

        } else if (newState == 2561) {
            // Link gone: both handshake retries are cancelled so they stop firing.
            if (handler.hasMessages(RETRY_SET_DEVICEINFO)) {
                handler.removeMessages(RETRY_SET_DEVICEINFO);
            }
            if (handler.hasMessages(RETRY_GET_DEVICEINFO)) {
                handler.removeMessages(RETRY_GET_DEVICEINFO);
            }
            // With the adapter off the state is BT_UNPOWER and no reconnect is attempted.
            if (isBleEnable()){
                // The handshake finished earlier, so a queued device is connected now, or
                // NOT_CONNECTED is broadcast after 1 second.
                if (handshakeDone) {
                    if (connectPending) {
                        connectPending = false;
                        connectByPeripheralNotify(pendingDevice);
                        return;
                    }
                    // The delayed broadcast comes after the listener loop at the end of this
                    // method has already seen the disconnect.
                    handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                    }
                }, 1000);
                }else {
                    // Handshake never finished: report NOT_CONNECTED, then try the saved bonded
                    // device by scanning, or else reconnect this device in 3 seconds if it is
                    // bonded.
                    updateState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                    // The bonded check may wipe the saved address first, in which case the
                    // bond-state branch below decides.
                    if (checkLocalMacBonded()&&isLocalDevice(currentDevice)){
                        reconnectCarDevice();

                    }else if (currentDevice.getBluetoothDevice().getBondState()==BluetoothDevice.BOND_BONDED){
                        // The retry is timed by the handler and calls connect even if another
                        // connect began meanwhile.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect(currentDevice);
                            }
                        },3000);

                    }
                }
            }else {
                updateState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
            }
            // An OTA session learns the link is gone.
            if (otaManager != null) {
                otaManager.deviceDisconnect();
            }
        } else if (newState == 2562) {
            // 2562 comes from beginConnect and only moves the state to CONNECTING.
            updateState(LpBleState.LP_BLE_STATE_CONNECTING);
        }
        // Listeners receive the current device, not the state code.
        for (DeviceListener listener : listeners) {
            listener.onStateChanged(currentDevice);
        }

    }

    /**
     * Returns the current device whatever its link state; it may be null.
     */
    public BaseDevice getValidDevice(){
        return currentDevice;
    }

    /**
     * How long beginConnect waits for the link to reach CONNECTED before giving up.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;

    /** A link to the device begins: it is the current device, connecting, and times out unless it is up in time. */
    protected void beginConnect(BaseDevice device) {
        currentDevice = device;
        handshakeDone = false;
        device.setState(BaseDevice.STATE_CONNECTING);
        // Clears an earlier attempt's timer first, so only one timeout is pending and it belongs
        // to this attempt.
        handler.removeMessages(CONNECT_TIMEOUT);
        handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
        // Routes through the common handler so the CONNECTING state and listener calls happen in
        // one place.
        onDeviceConnectStateChange(0, 2562);
    }

    /**
     * Subclasses write the bytes to the link in use; the handshake, acks and pass-through all go
     * through here.
     */
    public abstract void sendData(byte[] data) ;

    /**
     * Returns true when the adapter is already off; otherwise returns what disable reports.
     */
    public boolean turnOffBlueTooth() {
        if (!bluetoothAdapter.isEnabled()) {
            return true;
        }
        return bluetoothAdapter.disable();
    }
    /**
     * Frames the payload as two fixed header bytes, then its length in two little-endian bytes,
     * then the payload. A 3-byte payload gives length bytes 0x03 0x00 and a 7-byte frame; lengths
     * above 65535 keep only the low 16 bits.
     */
    public void BLEPass(byte[] values) {
        System.out.println(Arrays.toString(values));
        byte[] datas = new byte[4+values.length];
        datas[0] = 0x00;
        datas[1] = 0x70;
        // Low byte first; handlePacket strips the same 4-byte header from incoming type-112
        // packets.
        datas[2] = (byte)(values.length & 0xff);
        datas[3] = (byte)((values.length>>8) & 0xff);
        System.arraycopy(values, 0, datas, 4, values.length);
        System.out.println(Arrays.toString(datas));

        sendData(datas);
    }

    /**
     * Logs received bytes as hex, except buffers under 2 bytes, audio frames and one fixed 10-byte
     * packet shape.
     */
    private void logReceivedData(byte[] data) {
        if (data.length < 2) {
            return;
        }
        // Audio frames start with two -1 bytes and are not logged.
        if (data[0] == -1 && data[1] == -1) {
            return;
        }
        if (data.length == 10 && data[0] == 0 &&
                data[1] == -128 && data[4] == 51 && data[5] == -128)
            return;
        Logger.debug("", "ReceivedData = " + HexUtil.encodeHexStr(data));
    }

    /**
     * Synchronized so chunks from the link are handled one at a time. Checks run in order: OTA
     * packets, another-app notice, start of a long reply, accumulation of that reply, and finally
     * splitting. Any exception is logged and that chunk is dropped.
     */
    protected synchronized void onReceivedData(final byte[] data) {
        if (data==null){
            return;
        }
        try {
            // OTA replies are recognised by their first two bytes; they go to the OTA manager on
            // the main thread and skip every step below.
            if (otaManager != null && data.length >= 2 && ((data[0] == -94 || data[0] == -95) &&
                    data[1] == -128 || (data[0] == 1 && data[1] == -2))) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        otaManager.onReceive(data);
                    }
                });
                return;
            }
            logReceivedData(data);
            // Another app holds the device: listeners are told, the set retry is cancelled and the
            // subclass gives up through onRetryExhausted.
            if (data.length >= 2 && data[0] == -17 && data[1] == -128) {
                for (DeviceListener listener : listeners) {
                    listener.onShowOtherAppConnected();
                }
                if (handler.hasMessages(RETRY_SET_DEVICEINFO)){
                    handler.removeMessages(RETRY_SET_DEVICEINFO);
                }
                onRetryExhausted();

                return;
            }
            // Start of a device-info reply: its declared length sits little-endian at bytes 2 and
            // 3.
            if (data.length > 6 && data[0] == 0 && data[1] == -128 && data[4] == 6 && data[5] == -128) {
                bufferOffset = 0;

                // Total size is the declared length plus the 4 header bytes; with bytes 2 and 3
                // equal to 0x2C 0x01 that is 300 + 4 = 304.
                int i = 0x4 + (data[2] & 0xFF | (data[3] & 0xFF) << 8);

                if (handler.hasMessages(RETRY_GET_DEVICEINFO)) {
                    handler.removeMessages(RETRY_GET_DEVICEINFO);
                }
                // Only a chunk shorter than the total opens the buffer; this chunk then falls into
                // the copy below at offset 0.
                if (data.length < i) {
                    receivingLargePacket = true;
                    pendingPacket = new byte[i];
                }
            }
            // Chunks are appended until the buffer is full. With a 304-byte total and two 180-byte
            // chunks, the first copies 180 bytes; the second copies only the remaining 124 and
            // drops its other 56 bytes, then the full buffer is split.
            if (receivingLargePacket && pendingPacket != null) {
                int i = 0;

                // The final chunk is cut to the bytes still missing, so the buffer never
                // overflows.
                if ((bufferOffset + data.length) >= pendingPacket.length) {
                    receivingLargePacket = false;
                    i = pendingPacket.length - bufferOffset;
                } else {
                    i = data.length;
                }

                System.arraycopy(data, 0, pendingPacket, bufferOffset, i);
                bufferOffset += i;

                if (!receivingLargePacket) {
                    // Only a complete buffer is split and dispatched; partial ones wait for the
                    // next chunk.
                    splitPackets(pendingPacket);
                }
                return;
            }
            // Short replies and every other packet go straight to splitting.
            splitPackets(data);
        }catch (Exception e){
            // A malformed chunk is logged together with its bytes.
            e.printStackTrace();
            logError("onReceivedDeviceData error = "+e.getMessage(),data);
        }

    }

    /**
     * Splits a buffer that may hold several packets, then recurses on the rest. An audio frame is
     * headerLength + 3 bytes long: 43 for L16 and 83 for OPUS. Any other packet is its
     * little-endian length at bytes 2 and 3 plus 4 header bytes.
     */
    private void splitPackets(byte[] data){
        // Too short to hold a length field; leftover bytes from a split are dropped here without a
        // log entry.
        if (data.length < 4){
            return;
        }
        // audio frames start with -1,-1 and have a fixed-size header; other packets carry their length at [2..3]
        if (data[0] == -1 && data[1] == -1) {
            // With L16, a 60-byte buffer passes this check because it is longer than 47 bytes, so
            // it may hold a frame plus another packet.
            if (data.length > headerLength + 7) {
                // The next packet starts at headerLength + 3, so its second byte sits at
                // headerLength + 4 and its length at the next two bytes.
                if (data[headerLength + 4] == -128) {
                    int len = data[headerLength + 5] & 0xFF | (data[headerLength + 6] & 0xFF) << 8;
                    // The following packet must be wholly inside the buffer: with L16 and a
                    // 60-byte buffer, 47 + len must be at most 60. The first 43 bytes are handled
                    // and the remaining 17 are split again.
                    if (len>=0&&headerLength + 7 +len<=data.length) {
                        handlePacket(Arrays.copyOfRange(data, 0, headerLength + 3));
                        splitPackets(Arrays.copyOfRange(data, headerLength + 3, data.length));
                    } else {
                        handlePacket(data);
                    }
                }else {
                    // Another audio frame follows directly; split at the frame boundary and
                    // continue.
                    if (data[headerLength + 3] == -1 && data[headerLength + 4]==-1) {
                        handlePacket(Arrays.copyOfRange(data, 0, headerLength + 3));
                        splitPackets(Arrays.copyOfRange(data, headerLength + 3, data.length));
                    } else {
                        handlePacket(data);
                    }
                }
            }else {
                handlePacket(data);
            }
        } else {
            // Example: a 12-byte buffer with length 2 is handled as a 6-byte packet, then the
            // remaining 6 bytes are split.
            int len = (data[2] & 0xFF | (data[3] & 0xFF) << 8);
            if (len + 4 == data.length) {
                handlePacket(data);
            } else if (len + 4 < data.length) {
                // Several packets in one buffer: the first is handled and the rest recurse.
                handlePacket(Arrays.copyOfRange(data, 0, len + 4));
                splitPackets(Arrays.copyOfRange(data, len + 4, data.length));
            } else {
                // The declared length runs past the buffer, so the whole buffer is logged and
                // dropped.
                logError("unpacking error",data);
            }
        }
    }



    /**
     * Each packet is posted to the main handler, so listeners, the voice manager and the OTA
     * manager see packets on the main thread in arrival order. The second byte selects the family:
     * -1 audio, -128 command replies keyed by the first byte, 112 pass-through.
     */
    private void handlePacket(final byte[] data){
        if (data==null||data.length<2){
            logError("handleReceivedData error",data);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (data[1]){
                    // Audio frame: listeners get the raw bytes, the voice manager decodes it with
                    // audioFlag, and each frame is acknowledged while the OTA manager is a
                    // BESOtaManager.
                    case -1:
                        if (data[0] == -1 && data.length > 3) {
                            for (DeviceListener listener : listeners) {
                                listener.onDataReceived(data);
                            }
                            avsManager.decodeAudioData(data, audioFlag);
                            if (getLpavsotaManager() instanceof BESOtaManager) {
                                sendData(InstructionConstants.AUDIO_DATA_ACK);
                            }
                        } else {
                            logError("handleReceivedData error",data);
                        }
                        break;
                    case -128:
                        switch (data[0]){
                            // Type 0 replies need byte 5 equal to -128; byte 4 picks the reply.
                            case 0:
                                if (data.length < 6 || data[5] != -128) {
                                    logError("handleReceivedData error",data);
                                    return;
                                }
                                switch (data[4]) {
                                    // Trigger reply; OPUS is chosen only for an 11-byte packet
                                    // whose byte 10 is 32, otherwise 16 kHz mono L16, and no
                                    // acknowledgement is sent.
                                    case 0x04:
                                        boolean supportOpus = data.length == 11 && data[10] == 32;
                                        triggerAudio(supportOpus ? "OPUS" : "AUDIO_L16_RATE_16000_CHANNELS_1", false, null);
                                        break;
                                    // Reply to the set request: byte 6 equal to 0 moves the
                                    // handshake on to the info query, any other value ends the
                                    // link as invalid.
                                    case 0x08:
                                        if (data.length > 6) {
                                            if (handler.hasMessages(RETRY_SET_DEVICEINFO)) {
                                                handler.removeMessages(RETRY_SET_DEVICEINFO);
                                            }
                                            if (data[6] == (byte) 0) {
                                                sendGetDeviceInfo();
                                            } else {
                                                failConnection();
                                            }
                                        }
                                        break;
                                    // Info reply; an unparsable body re-sends the query, which
                                    // restarts the 2-second timer without resetting the retry
                                    // count.
                                    case 0x06:
                                        deviceInformation = parseDeviceInfo(data);

                                        if (deviceInformation != null) {
                                            checkDeviceConfiguration();
                                        } else {
                                            sendGetDeviceInfo();
                                        }
                                        break;

                                    case 0x20:
                                        //getOutputType
                                        if (data.length >= 12) {
                                            // Output-type reply: byte 11 goes to the waiting
                                            // callback, whose timeout is cancelled.
                                            if (handler.hasMessages(GET_DEVICE_OUTPUTTYPE)) {
                                                handler.removeMessages(GET_DEVICE_OUTPUTTYPE);
                                            }
                                            if (outputTypeCallback != null) {
                                                outputTypeCallback.onSuccess(data[11]);
                                                outputTypeCallback = null;
                                            }
                                        } else {
                                            logError("handleReceivedData error",data);
                                        }
                                        break;
                                    //OTA
                                    case 0x33:
                                    // DSP OTA replies are passed on only while an OTA manager
                                    // exists.
                                    case 0x34:
                                    case 0x35:
                                    case 0x36:
                                        if (otaManager!=null){
                                            otaManager.onReceivedDspOtaData(data);
                                        }
                                        break;
                                }
                                break;
                            // Media control: exactly 5 bytes, with the command at byte 4 passed to
                            // the voice manager.
                            case 16:
                                if (data.length != 5) {
                                    logError("handleReceivedData error",data);
                                    return;
                                }
                                avsManager.musicController(data[4]);
                                break;
                            // Mute state: exactly 6 bytes, muted when byte 5 is 1.
                            case 27:
                                if (data.length != 6) {
                                    logError("handleReceivedData error",data);
                                    return;
                                }
                                avsManager.FWMuteStateChange(data[5] == 1);
                                break;
                            // Device commands of type 1 are acknowledged and not otherwise handled
                            // here.
                            case 1:
                                sendData(InstructionConstants.COMMAND_ACK);
                                break;
                            // Handshake done: the set retry stops and handshakeDone lets the
                            // disconnect branch resume a pending device.
                            case 31:
                                if (handler.hasMessages(RETRY_SET_DEVICEINFO)) {
                                    handler.removeMessages(RETRY_SET_DEVICEINFO);
                                }
                                handshakeDone = true;
                                // The saved addresses are cleared here and written again only by
                                // applyDeviceConfig, so a device that fails validation leaves none
                                // saved.
                                clearSavedMacs();
                                sendData(new byte[]{});
                                break;
                            // Trigger from the device: byte 4 equal to 0x06 asks for an
                            // acknowledgement. The ack bytes are the alternate ones when
                            // useAltInstruction is set, the mode-1 ones when byte 4 is 0x01,
                            // otherwise the default; OPUS needs a 6-byte packet with byte 5 equal
                            // to 32.
                            case 4:
                                if (data.length < 5) {
                                    logError("handleReceivedData error",data);
                                    return;
                                }
                                boolean supportOpus = data.length == 6 && data[5] == 32;
                                triggerAudio(supportOpus ? "OPUS" : "AUDIO_L16_RATE_16000_CHANNELS_1", data[4] == 0x06, useAltInstruction ? InstructionConstants.TRIGGER_ACK_ALT :
                                        (data[4] == 0x01 ? InstructionConstants.TRIGGER_ACK_MODE_1 :
                                                InstructionConstants.TRIGGER_ACK));
                                break;
                            // Type 19 stops the current alert in the voice manager.
                            case 19:
                                avsManager.stopAlert();
                                break;

                            // Output-mode notice; byte 5 goes to every listener.
                            case 32:
                                for (DeviceListener listener : listeners) {
                                    listener.onLPVSBTManagerOutputModeNotify(data[5]);
                                }
                                break;
                            default:
                                logError("handleReceivedData error",data);
                                break;
                        }
                        break;
                    // Pass-through from the device, with the same framing BLEPass builds, since
                    // 0x70 is 112; the 4-byte header is stripped before broadcasting.
                    case 112:
                        if (data[0] == 0&&data.length>4) {
                            sendBLEPassBroadcast(Arrays.copyOfRange(data,4,data.length));
                        }else {
                            logError("handleReceivedData error",data);
                        }
                        break;
                    default:
                        logError("handleReceivedData error",data);
                        break;
                }
            }
        });
    }

    /**
     * Logs the message with the packet bytes in decimal array form.
     */
    private void logError(String error,byte[] data){
        Logger.error("",error+" = "+ Arrays.toString(data));
    }

    /**
     * The header length is set before the trigger so later audio frames are cut at the right size;
     * the format name is compared without regard to case.
     */
    private void triggerAudio(String structureType, boolean needAck, byte[] bArray) {
        if ("OPUS".equalsIgnoreCase(structureType)) {
            headerLength = 80;
        } else {
            headerLength = 40;
        }
        avsManager.trigger(structureType, needAck, bArray);
    }
    /**
     * Runs after a valid info reply. It finds a matching app configuration and picks the OTA
     * manager from the reported hardware. Debug builds are accepted directly; otherwise the
     * reported uuid decides between accepting, asking the server or failing.
     */
    private void checkDeviceConfiguration() {
        String deviceName;
        List<LPDeviceConfiguration> lpDeviceConfigurations = avsManager.getLPDeviceConfiguration();
        Logger.debug("", "DeviceConfigurations = " + GsonCore.toJson(lpDeviceConfigurations));
        // The configuration list must be set by the app; without it this throws instead of failing
        // the link.
        if (lpDeviceConfigurations == null)
            throw new NullPointerException("LPDeviceConfigurations is null, please setLPDeviceConfiguration(List<LPDeviceConfiguration> lpDeviceConfigurations, String clientid) in your application oncreate() method");

        boolean exist = false;
        LPDeviceConfiguration currentConfiguration = null;
        // The first matching entry wins. Three fixed project ids match any device; otherwise the
        // reported project must equal projectid, or when no project is reported the device name
        // must equal the configured name, ignoring case.
        for (LPDeviceConfiguration lpDeviceConfiguration : lpDeviceConfigurations) {
            currentConfiguration = lpDeviceConfiguration;
            String projectid = TextUtils.isEmpty(lpDeviceConfiguration.getProjectid()) ? "" : lpDeviceConfiguration.getProjectid().trim();
            deviceName = TextUtils.isEmpty(lpDeviceConfiguration.getDevicename()) ? "" : lpDeviceConfiguration.getDevicename().trim();
            if (("btsmart".equalsIgnoreCase(projectid) || "btsmartspp".equalsIgnoreCase(projectid) || "smartcharger".equalsIgnoreCase(projectid))||(TextUtils.isEmpty(deviceInformation.getProject()) ? deviceName.equalsIgnoreCase(deviceInformation.getDeviceName()) : deviceInformation.getProject().equalsIgnoreCase(projectid))) {
                exist = true;
                break;
            }

        }

        if (exist) {
            boolean isBLE = this instanceof BleManager;
            // No reported hardware falls back to the "actions" manager for BLE and the BES manager
            // otherwise.
            if (TextUtils.isEmpty(deviceInformation.getHardware())) {
                if (isBLE) {
                    initOtaManager("actions");
                } else {
                    initOtaManager("");
                }

            } else {
                initOtaManager(deviceInformation.getHardware());
            }

            // A debug switch in the voice manager or a debug build version skips uuid validation.
            if (avsManager.isSwitchDebug()||isDebugVersion()) {
                applyDeviceConfig(currentConfiguration,deviceInformation);
                return;
            }


            // Uuid rule: 6 characters go to the server check, 24 are accepted, and empty or any
            // other length fails.
            String uuid = deviceInformation.getUuid();
            if (isBLE) {
                // Versions are compared as strings, character by character: "3.1" is checked by
                // the uuid rule, while "2.9" is accepted without it.
                if ("3.0".compareTo(deviceInformation.getMainVersion()) <= 0) {
                    if (TextUtils.isEmpty(uuid)) {
                        failConnection();
                    } else {
                        if (uuid.length() == 6) {
                            checkMacOnServer(uuid, currentConfiguration, deviceInformation);
                        } else if (uuid.length() == 24) {
                            applyDeviceConfig(currentConfiguration,deviceInformation);
                        } else {
                            failConnection();
                        }
                    }
                } else {
                    applyDeviceConfig(currentConfiguration,deviceInformation);
                }
            } else {
                // Non-BLE links always go through the uuid rule.
                if (TextUtils.isEmpty(uuid)) {
                    failConnection();
                } else {
                    if (uuid.length() == 6) {
                        checkMacOnServer(uuid, currentConfiguration, deviceInformation);
                    } else if (uuid.length() == 24) {
                        applyDeviceConfig(currentConfiguration,deviceInformation);
                    } else {
                        failConnection();
                    }
                }
            }
        } else {
            failConnection();
        }
    }

    private boolean isDebugVersion(){
        boolean isDebugVersion= true;

        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Logger.error("",versionName);
            // Splits on a literal dot; the split argument is a regular expression.
            if (versionName.split("\\.").length==4){
                if (versionName.endsWith(".1")){
                    isDebugVersion = true;
                }else {
                    isDebugVersion = false;
                }
            }else {
                isDebugVersion = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("","getVersionName error = "+e.getMessage());
            isDebugVersion = true;
        }
        return isDebugVersion;
    }

    /**
     * Matches "actions", "" and "beken" without regard to case; any other hardware leaves the
     * previous OTA manager in place.
     */
    private void initOtaManager(final String hardware) {
        Logger.debug("", "hardware === " + hardware);
        if ("actions".equalsIgnoreCase(hardware)) {
            otaManager = new ActionOtaManager(context,this);
        } else if ("".equalsIgnoreCase(hardware)) {
            otaManager = new BESOtaManager(context,this);
        } else if ("beken".equalsIgnoreCase(hardware)) {
            otaManager = new BKOtaManager(context,this);
        }
        // Only a hint to the runtime to collect the manager it may have replaced.
        System.gc();
    }

    /**
     * Asks the pair-check service whether this device and uuid are allowed, on a pool thread, so
     * the outcome calls below run off the main thread. A valid answer accepts the device, and the
     * "test" type also tells listeners. An invalid, non-zero-status or unparsable answer fails the
     * link; an HTTP error or an exception accepts it.
     */
    private void checkMacOnServer(final String uuid, final LPDeviceConfiguration configuration, final DeviceInformation deviceInformation) {
        if (currentDevice == null) return;

        // The HTTP call blocks, so it runs on a pooled thread and not on the handler.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The endpoint comes from preferences with a built-in default. Only the uuid
                    // is URL-encoded; the address, client id and project id go in as they are.
                    String url=AvsUtil.getPreferences(context).getString(PAIR_CHECK_URL, "https://api.vendor.example/apiv1/bt/paircheck")+"?mac="+currentDevice.getAddress()+"&uuid="+ URLEncoder.encode(uuid,"utf-8")+"&clientid="+avsManager.getClientid()+"&projectid="+configuration.getProjectid();
                    Logger.debug("", "checkMac" + "开始: " + url);
                    // Credentials are read from string resources on each request; refresh has
                    // nothing to do.
                    AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
                        @Override
                        public AWSCredentials getCredentials() {
                            return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
                        }

                        @Override
                        public void refresh() {
                        }
                    };
                    // The interceptor signs each request for the execute-api service.
                    AwsInterceptor interceptor = new AwsInterceptor(credentialsProvider, "execute-api", "us-east-1");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .addInterceptor(interceptor)
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    // Blocking call; its exceptions land in the catch below, which accepts the
                    // device.
                    Response response = client.newCall(request).execute();
                    ResponseBody body=response.body();
                    // With no body neither outcome runs, so the connect timeout decides the state.
                    if (body==null){
                        return;
                    }
                    // Only a 2xx response is parsed.
                    if (response.isSuccessful()) {
                        String result = body.string();
                        Logger.debug("", "response === " + result);

                        body.close();
                        CheckMacBean checkMacBean = GsonCore.fromJson(result, CheckMacBean.class);
                        if (checkMacBean == null) {
                            failConnection();
                            return;
                        }
                        // Status 0 means the check answered; the valid flag then decides.
                        if (checkMacBean.getStatus() == 0) {
                            boolean isValid = checkMacBean.isValid();

                            if (isValid) {
                                applyDeviceConfig(configuration,deviceInformation);
                                // A "test" answer is accepted and also reported to listeners.
                                if ("test".equalsIgnoreCase(checkMacBean.getType())) {
                                    for (DeviceListener listener : listeners) {
                                        listener.onDeviceTest();
                                    }
                                }
                            } else {
                                failConnection();
                            }
                        } else {
                            failConnection();
                        }
                    } else {
                        // A non-2xx response still accepts the device.
                        applyDeviceConfig(configuration,deviceInformation);

                        Logger.debug("", "checkMacError : " + body.string()+", responseCode === "+response.code());
                        body.close();
                    }

                } catch (Exception e) {
                    // Network or parse errors accept the device too.
                    e.printStackTrace();
                    applyDeviceConfig(configuration,deviceInformation);

                    Logger.error("", "check mac error = " + e.getMessage());
                }
            }
        });


    }

    /**
     * Final step of a good handshake: it ends any reconnect search, stores the voice profile built
     * from the configuration, saves the device's addresses, cancels the timeout, reports CONNECTED
     * and gives the OTA manager the device info.
     */
    private void applyDeviceConfig(LPDeviceConfiguration configuration , DeviceInformation deviceInformation) {
        // Passing true only matters to subclasses; in this class it clears the reconnect flag.
        handleGattDisconnect(gatt,true);
        if (!TextUtils.isEmpty(deviceInformation.getProfile())) {
            if ("".equalsIgnoreCase(deviceInformation.getProfile())) {
                avsManager.setProfile("FAR_FIELD");
            }
        }

        // Blank configuration fields become "" and the others are trimmed; without a current
        // device the address is "".
        if (configuration != null) {
            AlexaProfile alexaProfile = new AlexaProfile(currentDevice == null ? "" : currentDevice.getAddress(),
                    TextUtils.isEmpty(configuration.getClientid()) ? "" : configuration.getClientid().trim(),
                    TextUtils.isEmpty(configuration.getProductid()) ? "" : configuration.getProductid().trim(),
                    TextUtils.isEmpty(configuration.getClientsecret()) ? "" : configuration.getClientsecret().trim(),
                    TextUtils.isEmpty(configuration.getAmazonid()) ? "" : configuration.getAmazonid().trim());
            avsManager.setAlexaProfile(alexaProfile);
        }

        // Saving here makes this device the reconnect target for later scans.
        saveLocalMacs();

        // Cancelled before the state change, so the timeout cannot replace CONNECTED.
        if (handler.hasMessages(CONNECT_TIMEOUT)){
            handler.removeMessages(CONNECT_TIMEOUT);
        }
        // Listeners learn of the connection through both the broadcast and onStateChanged.
        updateState(LpBleState.LP_BLE_STATE_CONNECTED);
        for (DeviceListener listener : listeners) {
            listener.onStateChanged(currentDevice);
        }
        // The OTA manager uses the info to start any version checks it runs.
        if (otaManager != null) {
            otaManager.deviceinfoReceived(deviceInformation);
        }
    }


    /**
     * Stores the classic address and a BLE address derived from it, for the reconnect scan and
     * isLocalDevice.
     */
    private void saveLocalMacs() {
        if (currentDevice==null){
            return;
        }
        // With a classic address ending in F the BLE address ends in 0, since 15 + 1 = 16 and 16 &
        // 0xF = 0; only the last hex digit changes, with no carry into the one before it.
        String saveLocalBTMac = currentDevice.getAddress();
        Logger.debug("", "saveLocalBTMac = " + saveLocalBTMac);
        String saveLocalBLEMac = "";
        SharedPreferences.Editor editor = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        editor.putString(CAR_RECONNECT_MAC, currentDevice.getAddress());
        if (!TextUtils.isEmpty(saveLocalBTMac)) {
            // the BLE address is the BT address with its last hex digit incremented (F wraps to 0)
            int last = Integer.valueOf(saveLocalBTMac.substring(saveLocalBTMac.length() - 1), 16) + 1;
            // An address ending in 9 becomes one ending in A after the uppercasing below.
            saveLocalBLEMac = new StringBuilder(saveLocalBTMac).deleteCharAt(saveLocalBTMac.length() - 1).append(Integer.toHexString(last & 0xF)).toString();
            if (!TextUtils.isEmpty(saveLocalBLEMac)){
                saveLocalBLEMac = saveLocalBLEMac.toUpperCase();
            }
        }

        Logger.debug("", "saveLocalBLEMac = " + saveLocalBLEMac);
        // apply writes in the background; the in-memory values are visible to reads right away.
        editor.putString(CAR_RECONNECT_BLE_MAC, saveLocalBLEMac);
        editor.apply();
    }

    /**
     * Writes "" rather than removing the keys, which getLocalMac treats the same as absent.
     */
    protected void clearSavedMacs(){
        Logger.error("", "disconnect delete = " + true);
        SharedPreferences.Editor editor = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        editor.putString(CAR_RECONNECT_MAC, "");
        editor.putString(CAR_RECONNECT_BLE_MAC, "");
        editor.apply();
    }
    /**
     * Null until initOtaManager has picked a manager; handlePacket checks its type to decide on
     * audio acks.
     */
    public LPAVSOTAManager getLpavsotaManager() {
        return otaManager;
    }

    /**
     * Marks the device invalid and asks the subclass to drop the link; the timeout is cancelled
     * first so it cannot overwrite INVALID.
     */
    private void failConnection() {
        if (handler.hasMessages(CONNECT_TIMEOUT)){
            handler.removeMessages(CONNECT_TIMEOUT);
        }
        updateState(LpBleState.LP_BLE_STATE_INVALID);
        disconnect();
    }


    /**
     * Device info is exposed only while connected; in every other state this returns null.
     */
    public DeviceInformation getDeviceInformation() {
        if (state == LpBleState.LP_BLE_STATE_CONNECTED) {
            return deviceInformation;
        } else {
            return null;
        }

    }

    /**
     * A new request replaces any earlier callback without telling it. A 2-second timeout is armed
     * before the query is sent, and the 0x20 reply is handled in handlePacket.
     */
    public void getDeviceOutputType(DeviceOutputTypeCallback callback) {
        outputTypeCallback =callback;
        if (handler.hasMessages(GET_DEVICE_OUTPUTTYPE)){
            handler.removeMessages(GET_DEVICE_OUTPUTTYPE);
        }
        handler.sendEmptyMessageDelayed(GET_DEVICE_OUTPUTTYPE,2000);
        sendData(new byte[]{});
    }

    /**
     * The info body is UTF-8 JSON starting after 10 header bytes, so at least 11 bytes are needed;
     * a parse error returns null and the caller re-sends the query.
     */
    private DeviceInformation parseDeviceInfo(byte[] data) {
        if (data != null && data.length >= 11) {
            try {
                StringBuilder sb = new StringBuilder();
                // Bytes 0 to 9 are the packet header and are skipped.
                sb.append(new String(data, 10, data.length - 10, StandardCharsets.UTF_8));
                Logger.debug("", "deviceInfomation = " + sb.toString());
                DeviceInformation deviceInformation = GsonCore.fromJson(sb.toString(), DeviceInformation.class);
                // The address of the current device overrides any address in the JSON.
                if (deviceInformation!=null&&currentDevice!=null){
                    System.out.println(""+connectedMac);
                    deviceInformation.setMac(currentDevice.getAddress());
                }

                return deviceInformation;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Shared lock for code outside this class.
     */
    public Object getLocker() {
        return locker;
    }

    /**
     * Ignores null and duplicates, so each listener is called once per event.
     */
    public void registerListener(DeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing an unknown listener does nothing.
     */
    public void unRegisterListener(DeviceListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Looked up once and cached; it may be null where Bluetooth is unavailable.
     */
    private BluetoothManager getBluetoothManager() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }

    public Context getContext() {
        return context;
    }

    /**
     * True when the system Bluetooth service exists.
     */
    public boolean initialize() {
        if (getBluetoothManager() == null) {
            Logger.debug("", "Unable to initialize BluetoothManager.");
            return false;
        }

        return true;
    }

    /**
     * When idle, runs the bonded check only for its side effect of wiping a saved address that is
     * no longer bonded; the result is discarded.
     */
    @Override
    public void onForeground() {
        inBackground = false;
        if (currentDevice==null||currentDevice.isIdle()){
            checkLocalMacBonded();
        }
    }

    /**
     * Stops the LE scan when the app leaves the foreground.
     */
    @Override
    public void onBackground() {
        inBackground = true;
        stopLeScan();
    }

    /**
     * Starts a low-power LE scan for the configured service UUIDs. Without an adapter, or with it
     * off, nothing happens; without location permission it checks again every second. Listeners
     * hear onStartScan even when no scanner is available.
     */
    protected void startLeScan() {
        if (bluetoothAdapter==null){
            return;
        }

        if (isBleEnable()){
            // The retry keeps posting until permission is granted or the adapter goes off.
            if (!hasLocationPermission()){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLeScan();
                    }
                },1000);
                return;
            }
        }else {
            return;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        Logger.debug("", "StartLeScan");
        scanning = true;

        // Each scan starts with an empty list, so devices seen before are reported again.
        scanDevices.clear();
        // A device already connected is reported first, because its adverts may not appear during
        // the scan.
        if (currentDevice!=null&&currentDevice.isConnected()){
            addScanDevice(currentDevice);
        }
        // One filter per service UUID; a result matching any one of them is delivered.
        List<ScanFilter> scanFilterList=new ArrayList<>();
        for (UUID serviceUuid:BleConfig.getServiceUuids()){
            ScanFilter scanFilter=new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
            scanFilterList.add(scanFilter);
        }

        // Low-power mode fits the 5-second windows of the reconnect loop.
        ScanSettings scanSettings=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        if (bluetoothLeScanner!=null) {
            bluetoothLeScanner.startScan(scanFilterList, scanSettings, scanCallback);
        }

        for (DeviceListener listener : listeners) {
            listener.onStartScan();
        }
    }

    /**
     * Adds and reports a device once per scan; later sightings of an equal device are ignored.
     */
    private void addScanDevice(BaseDevice device) {
        if (device==null){
            return;
        }
        if (!isScanDevice(device)){
            scanDevices.add(device);
            onDeviceFound(device);
        }
    }
    /**
     * A null device counts as known, so it is never added.
     */
    private synchronized boolean isScanDevice(BaseDevice device) {
        if (device==null){
            return true;
        }
        for (BaseDevice baseDevice:scanDevices){
            if (baseDevice!=null&&baseDevice.equals(device)){
                return true;
            }
        }
        return false;

    }
    /**
     * Only acts while a scan is marked running, so repeated calls do nothing and listeners hear
     * onStopScan once per scan.
     */
    protected void stopLeScan() {
        if (!scanning||bluetoothAdapter==null){
            return;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        Logger.debug("", "StopLeScan");
        scanning = false;

        if (bluetoothLeScanner!=null)
        bluetoothLeScanner.stopScan(scanCallback);
        for (DeviceListener listener : listeners) {
            listener.onStopScan();
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Ends the reconnect search, then reports the saved classic device, if there is one, through
     * onDeviceFound; the manager field must be set before run.
     */
    private static class ReconnectEndTask implements Runnable{
        LPAVSBTManager manager;
        @Override
        public void run() {
            // Clearing the flag also stops the scan loop at its next check.
            manager.setReconnectState(false);

            Logger.debug("", "回连结束...local bt mac = "+ manager.getLocalMac(false));

            BaseDevice device=null;
            if (!TextUtils.isEmpty(manager.getLocalMac(false))) {
                BluetoothDevice bluetoothDevice = manager.getAdapter().getRemoteDevice(manager.getLocalMac(false));
                if (bluetoothDevice!=null){
                    device  =new BaseDevice(bluetoothDevice,manager,false);
                }
            }

            if (device!=null){
                manager.onDeviceFound(device);
            }else {
                Logger.debug( "", "get null device..");
            }
        }

    }

    /**
     * State values carried in the BT_STATE extra and returned by getState.
     */
    public class LpBleState {
        public static final int LP_BLE_STATE_CONNECTED = 0;
        public static final int LP_BLE_STATE_NOT_CONNECTED = 1;
        public static final int LP_BLE_STATE_CONNECTING = 2;
        public static final int LP_BLE_STATE_INVALID = 3;
        public static final int LP_BLE_STATE_NOBT = 4;
        public static final int LP_BLE_STATE_BT_UNPOWER = 5;
        public static final int LP_BLE_STATE_CONNECT_TIMEOUT = 6;
    }
    /**
     * Batch results and scan failures only call the base class; single results are parsed below.
     */
    private class BleScanCallback extends ScanCallback{

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

        }
        /**
         * Walks the raw advert as a hex string, one structure at a time, looking for manufacturer
         * data. It reads a classic address from that data, optionally filters on a vendor value
         * from the customer id resource, and adds a device carrying that address to the scan list.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result==null){
                return;
            }
            BluetoothDevice BluetoothDevice = result.getDevice();
            System.out.println("rssi === "+result.getRssi());
            if (BluetoothDevice == null) {
                return;
            }
            ScanRecord scanRecord= result.getScanRecord();
            if (scanRecord==null){
                return;
            }
            byte[] scanRecordBytes = scanRecord.getBytes();
            if (scanRecordBytes==null||scanRecordBytes.length==0){
                return;
            }
            // Parsing works on two hex characters per byte, so all offsets below are doubled.
            String result_package = HexUtil.encodeHexStr(scanRecordBytes,false);
            Logger.error("","receivedPackage = "+result_package);
            if (TextUtils.isEmpty(result_package)){
                return;
            }
            try {
                // walk the advertisement structures (length byte, type byte, data) looking for manufacturer data (0xFF)
                while (result_package.length() > 4) {
                    // A structure of length L takes (L + 1) * 2 hex characters: its length byte
                    // plus L bytes of type and data.
                    int len = Integer.parseInt(result_package.substring(0, 2), 16);
                    System.out.println("len = "+len );
                    if (len <= 0) {
                        return;
                    }

                    // Type FF with at least 10 bytes left: the two bytes after the type are
                    // skipped and the next six are read as the address.
                    if (result_package.substring(2, 4).toUpperCase().equalsIgnoreCase("FF") && result_package.length() >= 20) {
                        Logger.error("", "scan ble result device name = "+BluetoothDevice.getName()+"\n"+"mac = "+result_package.substring(8,20));
                        // The six address bytes as 12 hex characters.
                        String btAddress = result_package.substring(8,20);
                        // The whole manufacturer structure, length byte included.
                        String mfData = result_package.substring(0,(len + 1)*2);
                        System.out.println(mfData);
                        boolean needShow = true;
                        // Splitting on the address leaves the bytes after it as the second part;
                        // with nothing after it the split yields one part and the filter is
                        // skipped.
                        String[] mfDataSplit = mfData.split(btAddress);
                        // The filter applies only when exactly 4 bytes follow the address; other
                        // adverts are shown without it.
                        if (mfDataSplit.length==2&& mfDataSplit[1].length()==8){

                            // An empty resource shows every device; otherwise a device is shown
                            // only if an entry in the comma-separated list matches.
                            String customerId = context.getString(R.string.customer_id);
                            Logger.debug("", "customerId = "+customerId);
                            if (!TextUtils.isEmpty(customerId)){
                                needShow = false;
                                String[] customerIds = customerId.split(",");
                                for (String customerid : customerIds) {
                                    System.out.println(customerid);
                                    // The vendor value is the last two of the four bytes read
                                    // little-endian: a tail of "AABB3412" gives "12" + "34", which
                                    // is 0x1234 = 4660.
                                    int vendorId = Integer.parseInt(mfDataSplit[1].substring(6)+mfDataSplit[1].substring(4,6), 16);
                                    // Entries are parsed as decimal; an entry of 12 or 35 shows
                                    // the device whatever its vendor value. A non-numeric entry
                                    // throws and the whole result is dropped by the catch below.
                                    if (vendorId==Integer.parseInt(customerid)
                                        ||(Integer.parseInt(customerid)==12)
                                        ||(Integer.parseInt(customerid)==35)
                                    ){
                                        needShow = true;
                                        break;
                                    }

                                }
                            }
                        }
                        StringBuilder mac = new StringBuilder(btAddress);
                        // Colons are inserted from the right so earlier indexes stay valid:
                        // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                        mac.insert(10, ":").insert(8, ":").insert(6, ":").insert(4, ":").insert(2, ":");
                        String btMac = mac.toString();

                        Logger.debug("", "btMac = " + btMac + " valid = " + needShow);


                        // The LE device takes the advertised classic address, which lets
                        // onDeviceFound match it with the saved classic address.
                        BaseDevice device = new BaseDevice(BluetoothDevice,LPAVSBTManager.this,true);
                        device.setAddress(btMac);
                        if (needShow) {
                            addScanDevice(device);
                        }
                        // Only the first manufacturer structure is used.
                        break;
                    }
                    // The walk stops when a structure reaches past the end of the advert.
                    if (result_package.length() <= (len + 1)*2) {
                        break;
                    }
                    result_package = result_package.substring((len + 1)*2);
                    System.out.println(result_package);
                }
            }catch (Exception e){
                e.printStackTrace();
                Logger.error("","ble scan error = "+e.getMessage());
            }

        }
    }

}
