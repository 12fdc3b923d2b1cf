/*
 * Bridges the Alexa account object to JavaScript. login, logout and getState call into the account
 * and report through callbacks. A local broadcast receiver set up in the constructor relays
 * account state changes as LPVSAccountStateChangeNotify events. Login and logout pass their result
 * code as the second callback argument, using the numbers in the exported auth and logout tables.
 */
package com.solvovo;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAlexaAccountRN extends ReactContextBaseJavaModule {
    private ReactApplicationContext mReactContext;
    private LPAVSManager lpavsManager;
    private LPAlexaAccount lpAlexaAccount;
    private LPAVSPlayer mZentaLiaAVSPlayer;

    public LPAlexaAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        {
            // 账号状态变化广播
            IntentFilter filter = new IntentFilter();
            // The same action string is repeated in onReceive, so both places must change
            // together.
            filter.addAction("com.zentalia.LPVSAccountStateChangeNotify");
            filter.setPriority(Integer.MAX_VALUE);
            LocalBroadcastManager.getInstance(mReactContext).registerReceiver(
                    new AccountStateReceiver(), filter);
        }

        lpavsManager = LPAVSManager.getInstance(mReactContext);
        lpAlexaAccount = lpavsManager.getAccount();
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
    }



    class AccountStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            if("com.zentalia.LPVSAccountStateChangeNotify".equals(intent.getAction())) {
                // -1 marks a broadcast without the state extra, and such a broadcast is not
                // forwarded.
                int accountState = intent.getIntExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", -1);
                if(accountState != -1) {
                    sendEvent(accountState);
                }
            }
        }
    }

    @Override
    public Map<String, Object> getConstants() {//导出常值给js端
        // Lets JS name the result codes that login and logout pass to their callbacks, and the
        // account state numbers.
        Map<String, Object> constants = new HashMap<>();

        Map<String, Integer> authResults = new HashMap<>();
        authResults.put("lp_alexa_auth_success", 0);
        authResults.put("lp_alexa_auth_fail", 1);
        authResults.put("lp_alexa_auth_usercancel", 2);

        Map<String, Integer> logoutResults = new HashMap<>();
        logoutResults.put("lp_alexa_logout_success", 0);
        logoutResults.put("lp_alexa_logout_fail", 1);

        Map<String, Integer> accountStates = new HashMap<>();
        accountStates.put("lp_alexa_account_valid", 0);
        accountStates.put("lp_alexa_account_invalid", 1);
        accountStates.put("lp_alexa_account_notlogin", 2);

        constants.put("lp_alexa_auth_result", authResults);
        constants.put("lp_alexa_logout_result", logoutResults);
        constants.put("lp_alexa_account_state", accountStates);

        return constants;
    }

    @ReactMethod
    public void login(final Callback callback){
        // Callback arguments are (null, code): 0 success, 1 failure and 2 user cancel. The first
        // slot is null even on error, and the exception itself is not passed to JS. The current
        // Activity is handed over as is, and it is null when none is attached.
        lpAlexaAccount.logIn(mReactContext.getCurrentActivity(), new AuthorizationCallback() {
            //用户取消授权
            @Override
            public void onCancel() {
                callback.invoke(null, 2);
            }
            //授权成功
            @Override
            public void onSuccess() {
                callback.invoke(null, 0);
            }
            //授权失败
            @Override
            public void onError(Exception e) {
                callback.invoke(null, 1);
            }
        });
    }

    @ReactMethod
    public void logout( final Callback callback){
        // Reports 0 (success) right after logOut returns, without reading any result from it. The
        // music info is cleared after the callback fires.
        lpAlexaAccount.logOut();
        callback.invoke(null, 0);
        // 退出登录后清空当前音乐信息
        MainApplication.Companion.setCurrentMusicInfo(null);
    }

    @ReactMethod
    public void getState(Callback callback){
        callback.invoke(lpAlexaAccount.getState());
    }

    /**
     * Emits only while a JS instance is active, so state changes arriving at other times are lost.
     */
    private void sendEvent( int params) {
        if(null != mReactContext && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSAccountStateChangeNotify", params);
        }
    }

    @Override
    public String getName() { return "LPAlexaAccountRN";}
}
