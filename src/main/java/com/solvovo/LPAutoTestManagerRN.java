/*
 * Test helpers exposed to JavaScript. It builds a device identifier from build properties and
 * keeps an MQTT server address in the library's shared preferences, with a fixed fallback. It also
 * reports test-run flags and holds a switch that gates native certificate-failure alerts. The
 * static instance lets native code reach showCertFailAlert, which does nothing until JS has called
 * startCertificate(true).
 */
package com.solvovo;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zentalia.lpvr.utils.AvsUtil;

class LPAutoTestManagerRN extends ReactContextBaseJavaModule {
    public static final String TEST_IP = "test_ip";
    private static LPAutoTestManagerRN mInstance;
    private final ReactApplicationContext reactContext;
    /**
     * Read only by getRunServer; the start methods below set these flags to false.
     */
    private boolean OTAStart;
    private boolean AVSMusicCertificateStart;
    private boolean isShow;

    LPAutoTestManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        mInstance = this;
    }


    public static LPAutoTestManagerRN getInstance(){
        return mInstance;
    }


    public static String getPhoneID(){
        // The first operand is a String, so every later term is appended as text. The result is
        // DISPLAY followed by one digit for each of 13 property lengths modulo 10, and spaces are
        // then stripped. For example, a BOARD of length 12 contributes the digit 2.
        String uuid = Build.DISPLAY + Build.BOARD.length() % 10 +
                +Build.BRAND.length() % 10
                +Build.CPU_ABI.length() % 10
                +Build.DEVICE.length() % 10
                +Build.DISPLAY.length() % 10
                +Build.HOST.length() % 10
                +Build.ID.length() % 10
                +Build.MANUFACTURER.length() % 10
                +Build.MODEL.length() % 10
                +Build.PRODUCT.length() % 10
                +Build.TAGS.length() % 10
                +Build.TYPE.length() % 10
                +Build.USER.length() % 10;

        return uuid.replace(" ", "");
    }

    @ReactMethod
    public void getPhoneUUID(Callback callback){
        if(null != callback) {
            callback.invoke(getPhoneID());
        }
    }

    @ReactMethod
    public void setMqttServerAddress(String address){
        // TextUtils.isEmpty rejects both null and an empty string, so such input never overwrites
        // the stored address. apply writes to storage asynchronously.
        if(!TextUtils.isEmpty(address)) {
            SharedPreferences preferences = AvsUtil.getPreferences(reactContext);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(TEST_IP, address);
            edit.apply();

            Toast.makeText(reactContext, "地址改变： "+address, Toast.LENGTH_SHORT).show();
        }
    }


    @ReactMethod
    public void getMqttServerAddress(Callback callback){
        if(null != callback) {
            callback.invoke(getIp());
        }
    }


    private  String getIp() {

        SharedPreferences preferences = AvsUtil.getPreferences(reactContext);
        String test = "203.0.113.145";
        // The fixed fallback is used only when the key is absent; any stored value, even an empty
        // one, takes its place.
        if(preferences.contains(TEST_IP)) {
            test = preferences.getString(TEST_IP, "");
        }
        return test;
    }

    @ReactMethod
    public void getRunServer(Callback callback){
        if(null != callback) {
            // OTAStart is checked first, so code 1 takes precedence over code 2 when both flags
            // are set.
            if(OTAStart) {
                // ota
                callback.invoke(1);
            }else if(AVSMusicCertificateStart) {
                // 证书
                callback.invoke(2);
            }else{
                callback.invoke(0);
            }
        }
    }

    @ReactMethod
    public void startOTATest(Callback callback){
        Toast.makeText(reactContext, "暂不支持", Toast.LENGTH_SHORT).show();
        OTAStart = false;
        if(null != callback) {
            callback.invoke(OTAStart);
        }
    }

    @ReactMethod
    public void startAVSMusicCertificateTest(Callback callback){
        Toast.makeText(reactContext, "暂不支持", Toast.LENGTH_SHORT).show();
        AVSMusicCertificateStart = false;
        if(null != callback) {
            callback.invoke(AVSMusicCertificateStart);
        }
    }

    @ReactMethod
    public void startCertificate(boolean isShow){
        // Only this flag controls whether showCertFailAlert shows anything.
        this.isShow = isShow;
    }

    @ReactMethod
    public void getCertificateState(Callback callback){
        callback.invoke(isShow);
    }

    /**
     * Callable from any thread. The dialog is posted to the main looper because views must be
     * created on the UI thread, and it uses whatever Activity is current when the post runs.
     */
    public void showCertFailAlert(final String message){
        if(!isShow) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(reactContext.getCurrentActivity())
                        .setTitle("Cert Fail")
                        .setMessage(message)
                        .create().show();
            }
        });
    }

    @Override
    public String getName() { return "LPAutoTestManagerRN";}

}
