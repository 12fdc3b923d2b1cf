/*
 * Drives Bluetooth OTA checks and upgrades for automated tests, and reports each step to
 * JavaScript as device events. enableTestOTA starts an OtaAutoTestThread, which reaches this
 * module through the static getInstance and calls check, start, getResult and testReconnect with
 * result callbacks. check and start go through the LPAVSOTAManager held by the Bluetooth manager.
 * start installs a temporary OTA listener that reports progress and restores the earlier listener
 * when the upgrade ends. The final upgrade outcome goes to the callback that getResult stored in
 * resultCallback. testReconnect polls the connection state every 1.5 s until it connects or gives
 * up.
 */
package com.solvovo.test;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙OTA测试相关方法
 */
public class LPBTOTATestRN extends ReactContextBaseJavaModule {

    private static final String TAG = "LPBTOTATestRN";
    private final ReactApplicationContext mReactContext;
    private final LPAVSBTManager mBtManager;
    /**
     * Waiting getResult callback, filled by getResult and cleared once the upgrade listener
     * reports success or failure.
     */
    private OtaResultCallback resultCallback;
    /**
     * Counts reconnect polls in progress; zero means no reconnect loop is running.
     */
    private int reconnectTime = 0;
    /**
     * Reconnect polls are posted here, so they run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private OtaAutoTestThread otaAutoTestThread;
    /**
     * Set by the constructor, so getInstance returns null until React Native has built this
     * module.
     */
    private static LPBTOTATestRN mInstance;

    public static LPBTOTATestRN getInstance(){
        return mInstance;
    }

    LPBTOTATestRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mInstance = this;
        this.mReactContext = reactContext;
        this.mBtManager = LPAVSManager.getInstance(mReactContext).getBtManager();
    }

    private static final String TEST_NOTIFY_OTA_CHECK_START = "test_notify_ota_check_start";
    private static final String TEST_NOTIFY_OTA_CHECK_RESULT = "test_notify_ota_check_result";
    private static final String TEST_NOTIFY_OTA_UPGRADING_START = "test_notify_ota_upgrading_start";
    private static final String TEST_NOTIFY_OTA_UPGRADING_PROGRESS = "test_notify_ota_upgrading_progress";
    private static final String TEST_NOTIFY_OTA_UPGRADING_END = "test_notify_ota_upgrading_end";

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("TEST_NOTIFY_OTA_CHECK_START", TEST_NOTIFY_OTA_CHECK_START);
        constants.put("TEST_NOTIFY_OTA_CHECK_RESULT", TEST_NOTIFY_OTA_CHECK_RESULT);
        constants.put("TEST_NOTIFY_OTA_UPGRADING_START", TEST_NOTIFY_OTA_UPGRADING_START);
        constants.put("TEST_NOTIFY_OTA_UPGRADING_PROGRESS", TEST_NOTIFY_OTA_UPGRADING_PROGRESS);
        constants.put("TEST_NOTIFY_OTA_UPGRADING_END", TEST_NOTIFY_OTA_UPGRADING_END);
        return constants;
    }

    /**
     * Events are dropped without error when the React context has no active catalyst instance, for
     * example before JS has loaded or after teardown.
     */
    private void sendEvent(String eventName, Object params) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        Log.i("sendEvent", "eventName: " + eventName + "  -->  " + params);
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Lazily creates and starts the test thread. Enabling succeeds (true) only if the thread is
     * already connected; otherwise it asks the thread to connect and reports false, so the caller
     * has to call again. Disabling, or a thread that is no longer alive, always reports false.
     */
    @ReactMethod
    public void enableTestOTA(boolean enable, final Callback callback) {

        if (otaAutoTestThread == null) {
            otaAutoTestThread = new OtaAutoTestThread(mReactContext);
            otaAutoTestThread.start();
        }
        if (otaAutoTestThread.isAlive()) {
            if (enable) {
                if (otaAutoTestThread.isConnected()) {
                    otaAutoTestThread.enableTest();
                    callback.invoke(true);
                } else {
                    otaAutoTestThread.connect();
                    callback.invoke(false);
                }
                return;
            }
            otaAutoTestThread.disableTest();
        }
        callback.invoke(false);
    }

    /**
     * Reports to both the callback and JS. Callback code 1 means up to date, 0 means an upgrade is
     * available, and 2 means an error. The CHECK_RESULT event carries state with the same values,
     * plus an information map for state 0 or an error field for state 2: 1 when the check failed,
     * 0 when no OTA manager exists.
     */
    public void check(OtaResultCallback callback) {
        sendEvent(TEST_NOTIFY_OTA_CHECK_START, 0);
        LPAVSOTAManager lpavsotaManager = mBtManager.getLpavsotaManager();
        if (lpavsotaManager != null) {
            lpavsotaManager.check(new CheckOTACallback() {
                @Override
                public void onSuccess(OtaNotifyEntity entity) {
                    WritableMap otaChecResultkMap = new WritableNativeMap();
                    // A successful check with a null entity means the firmware is already current.
                    if (entity == null) {
                        Logger.info(TAG, "[TEST OTA check]  Version up to date, no upgrade required");
                        otaChecResultkMap.putInt("state", 1);
                        if (callback != null) {
                            Log.i(TAG, "push --->  check:  1");
                            callback.result(1, "[TEST OTA check]  Version up to date, no upgrade required");
                        }
                    } else {
                        Logger.info(TAG, "[TEST OTA check]  onSuccess:  " + entity.toString());

                        WritableMap entityMap = new WritableNativeMap();

                        entityMap.putString("type", entity.getType());
                        entityMap.putString("mainVersion", entity.getMainVersion());
                        entityMap.putString("subVersion", entity.getSubVersion());
                        entityMap.putString("newMainVersion", entity.getNewMainVersion());
                        entityMap.putString("newSubVersion", entity.getNewSubVersion());
                        entityMap.putString("releaseDate", entity.getReleaseDate());
                        entityMap.putBoolean("reboot", entity.isReboot());

                        WritableMap releaseNoteMap = new WritableNativeMap();
                        OtaEntity.ReleaseNoteBean releaseNote = entity.getReleaseNote();
                        // Without release notes, an empty releaseNote map is still sent so JS
                        // always finds the key.
                        if (releaseNote != null) {
                            releaseNoteMap.putString("zh-Hans", releaseNote.getZhHans());
                            releaseNoteMap.putString("en", releaseNote.getEn());
                        }
                        entityMap.putMap("releaseNote", releaseNoteMap);
                        otaChecResultkMap.putInt("state", 0);
                        otaChecResultkMap.putMap("information", entityMap);

                        if (callback != null) {
                            Log.i(TAG, "push --->  check:  0");
                            callback.result(0, "[TEST OTA check]  onSuccess need upgrading");
                        }
                    }
                    sendEvent(TEST_NOTIFY_OTA_CHECK_RESULT, otaChecResultkMap);

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "[TEST OTA check] onError: " + e.getMessage());
                    WritableMap acError = new WritableNativeMap();
                    acError.putInt("state", 2);
                    acError.putInt("error", 1);
                    sendEvent(TEST_NOTIFY_OTA_CHECK_RESULT, acError);
                    if (callback != null) {
                        Log.i(TAG, "push --->  check:  2  err");
                        callback.result(2, "[TEST OTA check] onError: " + e.getMessage());
                    }
                }
            });

        } else {
            Logger.info(TAG, "[TEST OTA check]  mLpavsotaManager == null");
            WritableMap acError = new WritableNativeMap();
            acError = new WritableNativeMap();
            acError.putInt("state", 2);
            acError.putInt("error", 0);
            sendEvent(TEST_NOTIFY_OTA_CHECK_RESULT, acError);
            if (callback != null) {
                Log.i(TAG, "push --->  check:  2");
                callback.result(2, "[TEST OTA check] onError: " + "mLpavsotaManager == null");
            }
        }
    }

    /**
     * The callback passed here only confirms that the upgrade was started. The final success or
     * failure goes to resultCallback, which getResult has to have stored beforehand.
     */
    public void start(OtaResultCallback callback) {
        LPAVSOTAManager lpavsotaManager = mBtManager.getLpavsotaManager();
        if (lpavsotaManager != null) {
            // Saved so that both terminal callbacks can put the manager's earlier listener back
            // once this test upgrade ends.
            LPAVSOTAManagerCallback previousCallback = lpavsotaManager.getLPAVSOTAManagerCallback();
            lpavsotaManager.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
                @Override
                public void lpavsOTAUpgrading(int schedule, float progress) {
                    float total;
                    // Combines two phases into one 0..1 figure: schedule 0 fills the first 20% and
                    // any other schedule fills the remaining 80%. Progress 0.5 gives 0.1 in phase
                    // 0 and 0.2 + 0.4 = 0.6 afterwards.
                    if (schedule == 0) {
                        total = progress * 0.2f;
                    } else {
                        total = 0.2f + progress * 0.8f;
                    }
                    sendEvent(TEST_NOTIFY_OTA_UPGRADING_PROGRESS, total);
                }

                @Override
                public void lpavsOTAUpgradeSuccess() {
                    lpavsotaManager.setLPAVSOTAManagerCallback(previousCallback);
                    if (resultCallback != null) {
                        resultCallback.result(0, "OTA upgrade success");
                        resultCallback = null;
                    }
                    sendEvent(TEST_NOTIFY_OTA_UPGRADING_END, 0);
                }

                @Override
                public void lpavsOTAUpgradeFailedError(int i) {
                    lpavsotaManager.setLPAVSOTAManagerCallback(previousCallback);
                    if (resultCallback != null) {
                        resultCallback.result(1, "OTA upgrade failed: " + i);
                        resultCallback = null;
                    }
                    sendEvent(TEST_NOTIFY_OTA_UPGRADING_END, 1);
                }

                @Override
                public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaMessageEntity) {

                }
            });
            lpavsotaManager.start();
            callback.result(0, "[TEST OTA start] start upgrading");
            sendEvent(TEST_NOTIFY_OTA_UPGRADING_START, 0);
        } else {
            // The END event with 1 is sent here too, so JS sees the upgrade as failed without a
            // START event.
            callback.result(1, "[TEST OTA start] error mLpavsotaManager == null");
            sendEvent(TEST_NOTIFY_OTA_UPGRADING_END, 1);
        }
    }

    /**
     * Only one caller may wait at a time. A second call while one is pending clears the stored
     * callback and answers the new caller with an error, so neither caller receives the upgrade
     * outcome.
     */
    void getResult(OtaResultCallback callback) {
        if (resultCallback != null) {
            resultCallback = null;
            callback.result(1, "Error ");
        } else {
            this.resultCallback = callback;
        }
    }

    /**
     * Ignored while a loop is already running, so overlapping calls do not start a second polling
     * chain.
     */
    void testReconnect(OtaResultCallback callback) {
        if (reconnectTime != 0) return;
        reconnect(callback);
    }

    private void reconnect(OtaResultCallback callback) {
        reconnectTime++;
        handler.postDelayed(() -> {
            // The mask wraps 32 to 0. The loop therefore polls the state 31 times, with counts 1
            // to 31, and on the 32nd firing (about 48 s after the first call) reports a timeout.
            // The counter is left at 0, so a new testReconnect can start.
            reconnectTime &= 0x1F;
            if (reconnectTime == 0) {
                callback.result(1, "reconnect timeout");
                return;
            }
            if (getState()) {
                // Resetting to zero ends the loop and allows the next testReconnect.
                reconnectTime = 0;
                callback.result(0, "reconnect success");
            } else {
                reconnect(callback);
            }
        }, 1500);
    }

    private boolean getState() {
        if (mBtManager != null) {
            Log.i(TAG, "BT state: " + mBtManager.getState());
            // A null manager counts as not connected.
            return mBtManager.getState() == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED;
        }
        return false;
    }

    private static final int RE_CONNECT_TIMEOUT = 31;

    @Override
    public String getName() {
        return TAG;
    }

}
