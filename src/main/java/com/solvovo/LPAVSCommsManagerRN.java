/*
 * Bridges an Android calling manager to React Native JavaScript. The constructor registers a
 * listener on the comms manager, and each call-type callback goes through phoneStateChange. That
 * method records the numeric state and emits a "LPAVSCommsManagerSipUserCallTypeState" event
 * carrying "displayName" and "type". Outbound and inbound callbacks first bring this app's task to
 * the foreground. JavaScript reads the state codes from getConstants, controls the call through
 * methods that forward to the manager when one exists, and can poll the last recorded state with
 * getCallState.
 */
package com.solvovo;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.Logger;
import com.zentalia.comms.LPAVSCallTypeStateListener;
import com.zentalia.lpvr.avslib.LPAVSCommsManager;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.CallEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LPAVSCommsManagerRN extends ReactContextBaseJavaModule {
    // 常量定义
    private static final int lp_avs_call_type_none = 0;        // 无
    private static final int lp_avs_call_type_outbounding = 1; // 有电话呼出状态
    private static final int lp_avs_call_type_inbounding = 2;  // 有电话呼入状态
    private static final int lp_avs_call_type_active = 3;      // 电话接通状态

    private static final String TAG = "LPAVSCommsManagerRN";
    private final LPAVSCommsManager mCommsManager;
    /**
     * Written by the listener callbacks and read by getCallState, so volatile makes the latest
     * write visible across threads. It holds 0 until the first callback arrives.
     */
    private volatile int phoneState = lp_avs_call_type_none;
    private ReactApplicationContext mReactContext;

    LPAVSCommsManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // If the manager lookup yields null, no listener is registered, phoneState stays 0, no
        // events are sent, and every control method below does nothing.
        mCommsManager = LPAVSManager.getInstance(reactContext).getCommsManager();
        if(null != mCommsManager) {
            mCommsManager.setLPAVSCallTypeStateListener(new LPAVSCallTypeStateListener() {
                @Override
                public void onLPAVSCallTypeNone() {
                    // No CallEntity is given for this state, so a single space is sent as the
                    // display name.
                    phoneStateChange(lp_avs_call_type_none, " ");
                }

                @Override
                public void onLPAVSCallTypeOutbounding(CallEntity callEntity) {
                    // The app is raised before the event is emitted, so a dialing call comes to
                    // the front. The active callback does not raise it.
                    setTopApp(reactContext);
                    phoneStateChange(lp_avs_call_type_outbounding, callEntity.getDisplayName());
                }

                @Override
                public void onLPAVSCallTypeInbounding(CallEntity callEntity) {
                    setTopApp(reactContext);
                    phoneStateChange(lp_avs_call_type_inbounding, callEntity.getDisplayName());
                }

                @Override
                public void onLPAVSCallTypeActive(CallEntity callEntity) {
                    phoneStateChange(lp_avs_call_type_active, callEntity.getDisplayName());
                }
            });
        }
    }

    // Brings this app's task to the foreground
    private static void setTopApp(Context context) {
        ActivityManager am = (ActivityManager)context. getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 100 tasks and moves only the first one whose top activity belongs to this
        // package. If none matches, nothing is moved.
        List<ActivityManager.RunningTaskInfo> list_info = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : list_info) {
            if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                am.moveTaskToFront(info.id,1);
                break;
            }
        }
    }

    private void phoneStateChange(int state, String name) {
        // The state is stored before the emit attempt, so getCallState stays current even when
        // sendEvent drops the event.
        phoneState = state;
        WritableMap eventData = Arguments.createMap();
        eventData.putString("displayName", name);
        eventData.putInt("type", state);
        sendEvent(eventData);
    }

    private void sendEvent(WritableMap stateMap) {
        // With no live JavaScript instance the event is discarded without queuing; JavaScript can
        // recover the state through getCallState.
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        Logger.log(TAG, "send BLE state ==== " + stateMap.getInt("type"));
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LPAVSCommsManagerSipUserCallTypeState", stateMap);
    }

    @Override
    public Map<String, Object> getConstants() {
        // Codes are nested under one key, so JavaScript compares an event's "type" with, for
        // example, lp_avs_call_type_state.lp_avs_call_type_active, which is 3.
        Map<String, Object> constants = new HashMap<>();
        WritableMap stateConstants = Arguments.createMap();
        stateConstants.putInt("lp_avs_call_type_none", lp_avs_call_type_none);
        stateConstants.putInt("lp_avs_call_type_outbounding", lp_avs_call_type_outbounding);
        stateConstants.putInt("lp_avs_call_type_inbounding", lp_avs_call_type_inbounding);
        stateConstants.putInt("lp_avs_call_type_active", lp_avs_call_type_active);
        constants.put("lp_avs_call_type_state", stateConstants);
        return constants;
    }


    @ReactMethod
    public void acceptCall() {
        // This null guard, repeated in each control method, turns calls into no-ops when no
        // manager was obtained.
        if(null != mCommsManager) {
            mCommsManager.acceptCall();
        }
    }

    @ReactMethod
    public void stopCall() {
        if(null != mCommsManager) {
            mCommsManager.stopCall();
        }
    }

    @ReactMethod
    public void muteOther() {
        if(null != mCommsManager) {
            mCommsManager.muteOther();
        }
    }

    @ReactMethod
    public void unmuteOther() {
        if(null != mCommsManager) {
            mCommsManager.unmuteOther();
        }
    }

    @ReactMethod
    public void muteSelf() {
        if(null != mCommsManager) {
            mCommsManager.muteSelf();
        }
    }

    @ReactMethod
    public void unmuteSelf() {
        if(null != mCommsManager) {
            mCommsManager.unmuteSelf();
        }
    }

    @ReactMethod
    public void getCallState(Callback resultCallBack) {
        // Returns only the numeric code, without the display name.
        resultCallBack.invoke(phoneState);
    }

    @Override
    public String getName() {
        // TAG doubles as the JavaScript module name, so renaming it changes how JavaScript looks
        // up this module.
        return TAG;
    }
}
