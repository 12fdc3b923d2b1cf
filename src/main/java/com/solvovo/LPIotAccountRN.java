/*
 * Exposes the account calls of the IoT cloud library to React Native JavaScript: signup, email
 * confirmation, code resend, forgotten and reset password, sign-in, sign-out, login-state query,
 * member lookup and skill enabling. The constructor fetches the account object from the manager
 * singleton once. Every bridge method checks that object first and, if it is null, answers at once
 * with status 1. Otherwise, every bridge method except getLPLoginState starts an asynchronous
 * library call and turns its outcome into a map with a numeric status and usually a message, which
 * is handed to the JavaScript callback. getConstants publishes the numeric codes that JavaScript
 * compares these statuses against.
 */
package com.solvovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.LPAWSIOTAccount;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

import java.util.HashMap;
import java.util.Map;

public class LPIotAccountRN extends ReactContextBaseJavaModule {

    private ReactApplicationContext mReactContext;
    private LPAVSManager lpavsManager;
    private LPAWSIOTManager mLPAWSIOTManager;
    /**
     * Assigned only in the constructor and never changed afterwards. When it is null, every bridge
     * method fails fast with status 1 and never reaches the library.
     */
    private LPAWSIOTAccount mLPAWSIOTAccount;


    public LPIotAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        //监听IOT账户状态变化广播
        IntentFilter mStateFilter = new IntentFilter();
        // This action string must match the one the library broadcasts. The receiver is registered
        // with LocalBroadcastManager, so only broadcasts sent through that same in-process manager
        // reach it.
        mStateFilter.addAction("com.zentalia.LPIOTAccountStateChangeNotify");
        mStateFilter.setPriority(Integer.MAX_VALUE);
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new AccountStateReceiver(), mStateFilter);

        // getInstance may return null; the account field then stays null and every bridge call
        // reports failure.
        mLPAWSIOTManager = LPAWSIOTManager.getInstance(mReactContext);
        if (null != mLPAWSIOTManager) {
            mLPAWSIOTAccount = mLPAWSIOTManager.getLPAWSIOTAccount();
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches the module under this exact name through NativeModules, so renaming
        // it breaks every JS caller.
        return "LPIotAccountRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        // JavaScript reads these five nested code maps when the module loads. Each value must
        // equal the status the matching bridge method writes: lp_iot_user_confirm_result gives 0
        // for exist, 2 for unverified and 3 for request fail, just as
        // LPIoTConfirmationUserWithEmail sets them.
        Map<String, Object> constants = new HashMap<String, Object>();
        Map<String, Object> result_iot_auth = new HashMap<String, Object>();
        result_iot_auth.put("lp_iot_auth_success", 0);
        result_iot_auth.put("lp_iot_auth_fail", 1);
        Map<String, Object> result_iot_logout = new HashMap<String, Object>();
        result_iot_logout.put("lp_iot_logout_success", 0);
        result_iot_logout.put("lp_iot_logout_fail", 1);
        Map<String, Object> result_iot_token_check = new HashMap<String, Object>();
        result_iot_token_check.put("lp_iot_token_success", 0);
        result_iot_token_check.put("lp_iot_token_failed", 1);
        Map<String, Object> result_iot_request = new HashMap<String, Object>();
        result_iot_request.put("lp_iot_request_success", 0);
        result_iot_request.put("lp_iot_request_fail", 1);
        result_iot_request.put("lp_iot_request_parameter_empty", 2);
        result_iot_request.put("lp_iot_request_result_error", 3);
        Map<String, Object> result_iot_user_confirm = new HashMap<String, Object>();
        result_iot_user_confirm.put("lp_iot_user_exist", 0);
        result_iot_user_confirm.put("lp_iot_user_inexistence", 1);
        result_iot_user_confirm.put("lp_iot_user_unverified", 2);
        result_iot_user_confirm.put("lp_iot_user_request_fail", 3);
        constants.put("lp_iot_auth_result", result_iot_auth);
        constants.put("lp_iot_logout_result", result_iot_logout);
        constants.put("lp_iot_tokencheck_result", result_iot_token_check);
        constants.put("lp_iot_request_result", result_iot_request);
        constants.put("lp_iot_user_confirm_result", result_iot_user_confirm);
        return constants;
    }

    //*********************************************************************************************
    // 设备端注册
    @ReactMethod
    public void LPIoTSignup(String account, String nikeName, String password, final Callback callback) {
        // The anonymous callback below captures and fills this one map per call. React Native lets
        // a Callback be invoked only once, so only one of the three outcomes may reach it.
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }
        // The library takes the password before the nickname, which is the reverse of this
        // method's parameter order.
        mLPAWSIOTAccount.iotSignUp(account, password, nikeName, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                // Success sets status 0 and no message.
                result.putInt("status", 0);
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                // An exception failure gives status 1, with the exception text appended to a fixed
                // prefix.
                result.putInt("status", 1);
                result.putString("message", "Request failure： " + exception.getMessage());
                callback.invoke(result);
            }

            // A failure described as text gives status 3 and passes the library's message through
            // unchanged.
            @Override
            public void onFailure(String message) {
                result.putInt("status", 3);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    // 设备端注册 -- 确认邮箱验证码
    @ReactMethod
    public void LPIoTConfirmEmailAddress(String account, String confirmCode, final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }
        // Sends the account together with the code the user typed. Statuses are 0, 1 and 3, the
        // same as in signup.
        mLPAWSIOTAccount.iotConfirmSignup(account, confirmCode, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                result.putInt("status", 1);
                result.putString("message", "Request failure! " + exception.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                result.putInt("status", 3);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    // 设备端注册 -- 重发验证码
    @ReactMethod
    public void LPIoTResendConfirmationCode(String account, final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }
        // Needs only the account. Statuses are 0 on success, 1 for an exception and 3 for a text
        // failure.
        mLPAWSIOTAccount.iotResendConfirmCode(account, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                result.putInt("status", 1);
                result.putString("message", "Request failure! " + exception.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                result.putInt("status", 3);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    //设备端忘记密码
    @ReactMethod
    public void LPIoTSendForgetPasswordToEmail(String account, final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }
        // Starts the password-recovery flow for the account, with the same 0, 1 and 3 status
        // mapping.
        mLPAWSIOTAccount.iotForgetPassword(account, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                result.putInt("status", 1);
                result.putString("message", "Request failure! " + exception.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                result.putInt("status", 3);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    // 设备端重置密码
    @ReactMethod
    public void LPIoTSendResetPassword(String account, String confirmCode, String newPassword, final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }

        // Takes the confirmation code and the new password in one call; on success only status 0
        // is set, with no message.
        mLPAWSIOTAccount.iotConfirmForgetPassword(account, confirmCode, newPassword, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                result.putInt("status", 1);
                result.putString("message", "Request failure! " + exception.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                result.putInt("status", 3);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    //iot登录
    @ReactMethod
    public void LPIoTLogin(final String account, final String password, final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }
        mLPAWSIOTAccount.iotSignIn(account, password, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                // Starts at 2 so that a null response entity still yields a status distinct from
                // success 0 and from the failure codes 1 and 3.
                int code = 2;

                // The typed account is the fallback; a non-empty username in the response result
                // replaces it.
                String username = account;
                String message = "";
                if (responseEntity != null) {
                    if (responseEntity.getResult() != null && !TextUtils.isEmpty(responseEntity.getResult().getUsername())) {
                        username = responseEntity.getResult().getUsername();
                    }
                    if (!TextUtils.isEmpty(responseEntity.getMessage()))
                        message = responseEntity.getMessage();
                    // The status is the server's own code parsed from its string form. A
                    // non-numeric code makes parseInt throw NumberFormatException inside this
                    // callback.
                    code = Integer.parseInt(responseEntity.getCode());
                }
                result.putInt("status", code);
                result.putString("message", message);
                // The token fields are filled with empty strings, and the password echoed back is
                // the one passed in, not a value from the response.
                WritableNativeMap userInfo = new WritableNativeMap();
                userInfo.putString("token", "");
                userInfo.putString("lastupdate", "");
                userInfo.putString("refreshToken", "");
                userInfo.putString("account", username);
                userInfo.putString("password", password);
                result.putMap("userInfo", userInfo);
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                result.putInt("status", 1);
                result.putString("message", "Request failure! " + exception.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                result.putInt("status", 3);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    // IOT登出
    @ReactMethod
    public void LPLogout(final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }
        mLPAWSIOTAccount.iotSignout(new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                result.putInt("status", 0);
                result.putString("message", "success");
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                result.putInt("status", 1);
                result.putString("message", "Request failure! " + exception.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                // Unlike the other methods, a text failure here reports status 1, the value of
                // lp_iot_logout_fail, not 3.
                result.putInt("status", 1);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    // 获得IOT登录状态
    @ReactMethod
    public void getLPLoginState(final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "failure!");
            callback.invoke(result);
            return;
        }
        // Every state but signed in reports status 1.
        int iotAccountState = mLPAWSIOTAccount.getAccountState();
        if (iotAccountState == LPAWSIOTAccount.STATE_SIGNED_IN) {
            result.putInt("status", 0);
            result.putString("message", "success");
            WritableNativeMap userInfo = new WritableNativeMap();
            userInfo.putString("token", "");
            userInfo.putString("lastupdate", "");
            userInfo.putString("refreshToken", "");
            // The account comes from the default SharedPreferences key iot_username; if the key is
            // absent, the account is an empty string. The password is always empty here, unlike in
            // the login reply.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mReactContext);
            String iot_username = sharedPrefs.getString("iot_username", "");
            userInfo.putString("account", iot_username);
            userInfo.putString("password", "");
            result.putMap("userInfo", userInfo);
            callback.invoke(result);
        } else {
            result.putInt("status", 1);
            result.putString("message", "failure!");
            callback.invoke(result);
        }
    }

    //*********************************************************************************************
    // 检查邮箱是否注册
    @ReactMethod
    public void LPIoTConfirmationUserWithEmail(String account, String password, final Callback callback) {
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount) {
            result.putInt("status", 1);
            result.putString("message", "Request failure： mLPAWSIOTAccount == null");
            callback.invoke(result);
            return;
        }
        mLPAWSIOTAccount.iotLookupMember(account, password, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                // Maps the user status string to a code: CONFIRMED gives 0, UNCONFIRMED gives 2,
                // and any other value or a missing result gives 3. Only 0 and 2 carry the email
                // and username.
                if (responseEntity != null && responseEntity.getResult() != null) {
                    if (TextUtils.equals("CONFIRMED", responseEntity.getResult().getUserStatus())) {
                        result.putInt("status", 0);
                        result.putString("email", responseEntity.getResult().getEmail());
                        result.putString("username", responseEntity.getResult().getUsername());
                        callback.invoke(result);
                    } else if (TextUtils.equals("UNCONFIRMED", responseEntity.getResult().getUserStatus())) {
                        result.putInt("status", 2);
                        result.putString("email", responseEntity.getResult().getEmail());
                        result.putString("username", responseEntity.getResult().getUsername());
                        callback.invoke(result);
                    } else {
                        result.putInt("status", 3);
                        result.putString("message", "Request failure: Unknown state");
                        callback.invoke(result);
                    }
                } else {
                    result.putInt("status", 3);
                    result.putString("message", "Request failure: responseEntity == null ");
                    callback.invoke(result);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // Here an exception maps to 3 and a text failure to 1, the reverse of the other
                // methods. A null exception is also tolerated and leaves the message suffix empty.
                result.putInt("status", 3);
                result.putString("message", "network error： " + (exception != null ? exception.getMessage() : ""));
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                result.putInt("status", 1);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    @ReactMethod
    public void iotEnabledSkill(boolean enable, final Callback callback){
        final WritableNativeMap result = new WritableNativeMap();
        if (null == mLPAWSIOTAccount){
            result.putInt("status", 1);
            result.putString("message", "Request failure!");
            callback.invoke(result);
            return;
        }
        // Status 0, 1 and 2 stand for success, an exception and a text failure. Each outcome is
        // also logged under the enableSkill tag.
        mLPAWSIOTAccount.iotEnabledSkill(enable, new IotCloudCallback() {
            @Override
            public void onSuccess(ResponseEntity responseEntity) {
                Log.i("enableSkill", "onSuccess  0 ");
                result.putInt("status", 0);
                result.putString("message", "Success");
                callback.invoke(result);
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e("enableSkill", "onFailure  1 " + exception.getMessage());
                result.putInt("status", 1);
                result.putString("message", exception.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onFailure(String message) {
                Log.e("enableSkill", "onFailure  2  : " + message);
                result.putInt("status", 2);
                result.putString("message", message);
                callback.invoke(result);
            }
        });
    }

    //*********************************************************************************************
    //发送RN事件
    private void sendEvent(int accountState) {
        // Emitting needs a live JavaScript runtime. Before one is attached, or after teardown, the
        // event is dropped without raising an error.
        if (null == mReactContext || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        // JavaScript listeners subscribe to this event name through the device event emitter and
        // receive the integer state as the payload.
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LPVSAccountStateChangeNotify", accountState);
    }

    //内部类：账户状态监听者
    class AccountStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the account-state action is handled; the state extra defaults to -1 when the
            // intent does not carry it.
            if ("com.zentalia.LPIOTAccountStateChangeNotify".equals(intent.getAction())) {
                intent.getIntExtra("com.zentalia.lpvr.iotlib.ACCOUNT_STATE", -1);
            }
        }
    }

}
