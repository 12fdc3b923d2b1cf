/*
 * Bridges the firmware-update manager obtained from the Bluetooth manager to JavaScript. check,
 * start, stop and getIsUpgrading forward requests to it and answer through callbacks, while the
 * callback methods implemented here turn upgrade progress, success, failure and update-available
 * notices into device events. The update-manager field stays null until registeOTAManagerListener
 * runs, so that call must come first. Before it, check reports state 2 and the other methods do
 * nothing. The state values that check reports line up with the check table exported by
 * getConstants.
 */
package com.solvovo;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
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

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class LPAVSOTAManagerRN extends ReactContextBaseJavaModule implements LPAVSOTAManagerCallback {
    private final static String TAG = "LPAVSOTAManagerRN";
    private LPAVSOTAManager mLpavsotaManager;
    private final LPAVSBTManager mBtManager;
    private final ReactApplicationContext mReactContext;
    /**
     * Set by the constructor, so getInstance returns null until this module is built and
     * afterwards returns the latest instance constructed.
     */
    private static LPAVSOTAManagerRN mInstance;

    public LPAVSOTAManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mBtManager = LPAVSManager.getInstance(mReactContext).getBtManager();
        mInstance = this;
    }

    public static LPAVSOTAManagerRN getInstance() {
        return mInstance;
    }

    /**
     * Not exposed to JS. Re-reads the update manager on every call and assigns it before the null
     * check, so a null result clears a previously stored manager and leaves no callback
     * registered.
     */
    public void registeOTAManagerListener() {
        mLpavsotaManager = mBtManager.getLpavsotaManager();
        if(null != mLpavsotaManager) {
            Log.i(TAG, "registeOTAManagerListener");
            mLpavsotaManager.setLPAVSOTAManagerCallback(this);
        }
    }

    @Override
    public Map<String, Object> getConstants() {//Returns the constant value exported to the js side
        // The state value check puts in its result uses the numbers of
        // lp_avs_upgrading_check_state: 0 new, 1 none, 2 error.
        Map<String, Object> constants = new HashMap<>();

        Map<String, Integer> errorStates = new HashMap<>();
        errorStates.put("lp_avs_upgrading_error_connect_ble_timeout", 0);
        errorStates.put("lp_avs_upgrading_error_download_timeout", 1);
        errorStates.put("lp_avs_upgrading_error_upgrade", 2);
        errorStates.put("lp_avs_upgrading_error_reboot_timeout", 3);
        errorStates.put("lp_avs_upgrading_error_ble_disconnected", 4);

        Map<String, Integer> progressStates = new HashMap<>();
        progressStates.put("lp_avs_upgrading_progress_downing", 0);
        progressStates.put("lp_avs_upgrading_progress_upgrading", 1);
        progressStates.put("lp_avs_upgrading_progress_rebooting", 2);

        Map<String, Integer> checkStates = new HashMap<>();
        checkStates.put("lp_avs_upgrading_check_new", 0);
        checkStates.put("lp_avs_upgrading_check_none", 1);
        checkStates.put("lp_avs_upgrading_check_error", 2);

        constants.put("lp_avs_upgrading_error_state", errorStates);
        constants.put("lp_avs_upgrading_progress_state", progressStates);
        constants.put("lp_avs_upgrading_check_state", checkStates);
        return constants;
    }

    @ReactMethod
    public void check(final Callback callback){
        if (null != mLpavsotaManager) {
            mLpavsotaManager.check(new CheckOTACallback() {
                @Override
                public void onSuccess(OtaNotifyEntity otaNotifyEntity) {
                    // A successful check that returns no entity is reported as no update: state 1
                    // with an empty information map.
                    if(null == otaNotifyEntity) {
                        Logger.debug(TAG, "[OTA check]  onSuccess  otaNotifyEntity == null");
                        WritableNativeMap information = new WritableNativeMap();
                        // none
                        WritableNativeMap retMapNone= new WritableNativeMap();
                        retMapNone.putInt("state", 1);
                        retMapNone.putMap("information", information);
                        callback.invoke(retMapNone);
                        return;
                    }
                    Logger.info(TAG, "[OTA check]  onSuccess:  "+otaNotifyEntity.toString());
                    WritableNativeMap information = new WritableNativeMap();
                    information.putString("type", otaNotifyEntity.getType());
                    information.putString("mainVersion", otaNotifyEntity.getMainVersion());
                    information.putString("subVersion", otaNotifyEntity.getSubVersion());
                    information.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
                    information.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
                    information.putString("releaseDate", otaNotifyEntity.getReleaseDate());
                    information.putBoolean("reboot", otaNotifyEntity.isReboot());
                    // The releaseNote map is added even when the library has no notes, so JS
                    // always finds that key, possibly with an empty map.
                    WritableNativeMap releaseNoteMap = new WritableNativeMap();
                    OtaEntity.ReleaseNoteBean releaseNote = otaNotifyEntity.getReleaseNote();
                    if(null != releaseNote) {
                        releaseNoteMap.putString("zh-Hans", releaseNote.getZhHans());
                        releaseNoteMap.putString("en", releaseNote.getEn());
                    }
                    information.putMap("releaseNote", releaseNoteMap);

                    WritableNativeMap retMap= new WritableNativeMap();
                    retMap.putInt("state", 0);
                    retMap.putMap("information", information);

                    callback.invoke(retMap);
                }

                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                    Logger.error(TAG, "[OTA check] onError: "+(error != null ? error.getMessage() : ""));
                    WritableNativeMap retMap= new WritableNativeMap();

                    // A message containing Non-existent is treated as no update (state 1) rather
                    // than a failure. Other failures get state 2, with error 1 for an unresolvable
                    // host and error 0 for anything else.
                    if(error.getMessage() != null && error.getMessage().contains("Non-existent")){
                        retMap.putInt("state", 1);
                        retMap.putMap("information", new WritableNativeMap());
                    }else if(error instanceof UnknownHostException) {
                        retMap.putInt("state", 2);
                        retMap.putInt("error", 1);
                    }else {
                        retMap.putInt("state", 2);
                        retMap.putInt("error", 0);
                    }

                    callback.invoke(retMap);
                }
            });
        } else {
            // Without a registered manager the failure carries a text message under information
            // instead of a numeric error code.
            Logger.info(TAG,"[OTA check]  mLpavsotaManager == null");
            WritableNativeMap information = new WritableNativeMap();
            information.putString("error", "mLpavsotaManager == null");
            // error
            WritableNativeMap retMap= new WritableNativeMap();
            retMap.putInt("state", 2);
            retMap.putMap("information", information);
            callback.invoke(retMap);
        }
    }

    @ReactMethod
    public void retry(){

    }

    @ReactMethod
    public void start(){
        if (null != mLpavsotaManager) {
            mLpavsotaManager.start();
        }
    }

    @ReactMethod
    public void stop(){
        if (null != mLpavsotaManager) {
            mLpavsotaManager.stop();
        }
    }

    @ReactMethod
    public void getIsUpgrading(Callback callback){
        // When no manager is registered the callback is never invoked, so a JS caller waiting on
        // it gets no answer.
        if (null != mLpavsotaManager) {
            callback.invoke(mLpavsotaManager.isUpgrading());
        }
    }

    /**
     * Events are dropped while no JS instance is active. The three overloads differ only in
     * payload type.
     */
    private void sendEvent(String eventName, float params) {
        if(null != mReactContext && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    private void sendEvent(String eventName, boolean params) {
        if(null != mReactContext && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    private void sendEvent(String eventName, WritableNativeMap params) {
        if(null != mReactContext && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    // LPAVSOTAManagerCallback
    @Override
    public void lpavsOTAUpgrading(int state, float progress) {
        // the first stage takes 20% of the overall progress, the rest takes 80%
        if(state == 0) {
            // Worked example: progress 0.5 in state 0 emits 0.5 × 0.2 = 0.1.
            sendEvent("LPAVSOTAUpdatingProgressNotify", progress*0.2f);
        }else {
            // Any state other than 0 is treated as the later stage: progress 0.5 emits 0.5 × 0.8 +
            // 0.2 = 0.6, and progress 1 emits 1.0.
            sendEvent("LPAVSOTAUpdatingProgressNotify", progress*0.8f + 0.2f);
        }
    }

    @Override
    public void lpavsOTAUpgradeSuccess() {
        sendEvent("LPAVSOTAUpdateSuccessNotify", true);
    }

    @Override
    public void lpavsOTAUpgradeFailedError(int errorType) {
        // The int argument widens to the float overload, so JS receives errorType as a number.
        sendEvent("LPAVSOTAUpdateFailedErrorNotify", errorType);

    }

    @Override
    public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity) {
        // A null entity produces no event at all, unlike check, which reports a null entity as no
        // update.
        if(null == otaNotifyEntity) {
            return;
        }
        // Same fields as the information map built by check, except that releaseDate is not sent
        // here.
        WritableNativeMap map = new WritableNativeMap();
        map.putString("type", otaNotifyEntity.getType());
        map.putString("mainVersion", otaNotifyEntity.getMainVersion());
        map.putString("subVersion", otaNotifyEntity.getSubVersion());
        map.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
        map.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
        map.putBoolean("reboot", otaNotifyEntity.isReboot());
        WritableNativeMap releaseNoteMap = new WritableNativeMap();
        OtaEntity.ReleaseNoteBean releaseNote = otaNotifyEntity.getReleaseNote();
        if(null != releaseNote) {
            releaseNoteMap.putString("zh-Hans", releaseNote.getZhHans());
            releaseNoteMap.putString("en", releaseNote.getEn());
        }
        map.putMap("releaseNote", releaseNoteMap);

        sendEvent("LPAVSOTAManagerCanUpgradeNotify", map);
    }

    /**
     * This string is the key under which JS finds the module among the React Native native
     * modules.
     */
    @Override
    public String getName() { return "LPAVSOTAManagerRN";}
}
