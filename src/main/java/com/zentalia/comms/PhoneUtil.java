/*
 * Answers or ends the current phone call and chooses the API by platform release: TelecomManager
 * on newer releases, and on older ones a binder fetched through reflection on ServiceManager and
 * wrapped as PhoneService. Each method first checks a permission against the application context.
 * If the permission is missing, it asks the current activity for it and returns without acting.
 * Exceptions in the reflection path are logged and not rethrown.
 */
package com.zentalia.comms;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.telecom.TelecomManager;
import android.util.Log;

import com.telephony.call.aidl.PhoneService;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.app.BaseCoreApplication;

import java.lang.reflect.Method;

public class PhoneUtil {

    private static final String TAG = PhoneUtil.class.getSimpleName();
    @TargetApi(Build.VERSION_CODES.O)
    private static void requestPermissions(String permission) {
        ActivityCompat.requestPermissions(BaseCoreApplication.mInstance.getCurrentActivity(), new String[]{permission}, 0);
    }


    /**
     * Release P and newer use TelecomManager.endCall under ANSWER_PHONE_CALLS, while older
     * releases use the reflected phone binder under CALL_PHONE.
     */
    public static void endCall() {
        Log.i(TAG, "endCall Build.VERSION.SDK_INT == " + Build.VERSION.SDK_INT);
        Context ctx = BaseCoreApplication.mInstance.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // 9.0+
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                Logger.warning(TAG, "没有权限： android.permission.ANSWER_PHONE_CALLS");
                requestPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
                // This call is not ended now, even if the user later grants the permission.
                return;
            }
            TelecomManager telecomManager = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) {
                Logger.warning(TAG, "TelecomManager == null");
                return;
            }
            telecomManager.endCall();

        } else {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Logger.warning(TAG, "没有权限： android.permission.CALL_PHONE");
                requestPermissions(Manifest.permission.CALL_PHONE);
                return;
            }

            // Older releases: reach the hidden telephony binder through ServiceManager
            try {
                // getService is looked up and invoked statically with the name "phone", and
                // asInterface turns the returned IBinder into a PhoneService proxy. A failure in
                // the lookup, the invocation or the remote call lands in the catch.
                Method method = Class.forName("android.os.ServiceManager").getMethod("getService",
                        String.class);
                method.setAccessible(true);
               IBinder binder = (IBinder) method.invoke(null, "phone");
               PhoneService.Stub.asInterface(binder).endCall();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warning(TAG, e.getMessage());
            }
        }
    }

    /**
     * The cut-over here is release O, one release earlier than in endCall, and newer releases
     * answer with acceptRingingCall.
     */
    public static void acceptCall() {
        Log.i(TAG, "acceptCall Build.VERSION.SDK_INT == " + Build.VERSION.SDK_INT);
        Context ctx = BaseCoreApplication.mInstance.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0+
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                Logger.warning(TAG, "没有权限： android.permission.ANSWER_PHONE_CALLS");
                requestPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
                return;
            }
            TelecomManager telecomManager = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) {
                Log.e(TAG, "TelecomManager == null");
                return;
            }
            telecomManager.acceptRingingCall();
        } else {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.MODIFY_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.warning(TAG, "没有权限： android.permission.MODIFY_PHONE_STATE");
                requestPermissions(Manifest.permission.MODIFY_PHONE_STATE);
                return;
            }
            // Older releases: reach the hidden telephony binder through ServiceManager
            try {
                Method method = Class.forName("android.os.ServiceManager").getMethod("getService",
                        String.class);
                method.setAccessible(true);
                IBinder binder = (IBinder) method.invoke(null, "phone");
                PhoneService.Stub.asInterface(binder).answerRingingCall();
            } catch (Exception e) {
                e.printStackTrace();
                // String.valueOf turns a null message into the text "null", so Log.d always
                // receives a non-null string.
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
    }
}
