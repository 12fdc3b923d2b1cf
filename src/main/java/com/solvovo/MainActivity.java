/*
 * Hosts the React Native screen named solvovo and gates startup on runtime permissions. onCreate
 * shows the splash screen, registers a receiver for location-provider changes, stores the activity
 * in a static field and asks for a permission set that depends on the AVS manager's protocol type.
 * askPermissions stores each request's callback under a fresh request code, and
 * onRequestPermissionsResult posts that callback to the UI thread. A denial finishes the activity,
 * while a grant either initializes hands-free for protocol 4 or leads to the GPS prompt. The GPS
 * dialog, the settings-screen result and the provider receiver share gpsDialogShowing and
 * gpsDialog, which stop the prompt from opening twice and close it once GPS is on.
 */
package com.solvovo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.facebook.react.ReactActivity;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

import org.devio.rn.splashscreen.SplashScreen;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ReactActivity {

    private final String TAG = "MainActivity";
    private LPAVSManager avsManager;
    private static MainActivity instance;
    private LPAVSBTManager btManager;
    private boolean gpsDialogShowing;
    private List<String> permissionList = new ArrayList<>();
    private AlertDialog gpsDialog;
    private GpsStateReceiver gpsStateReceiver;


    @Override
    protected String getMainComponentName() {
        // Must equal the component name that the JavaScript entry point registers with
        // AppRegistry.
        return "solvovo";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards every configuration change as a system-wide broadcast whose action is
        // onConfigurationChanged, with the new Configuration attached as an extra.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        sendBroadcast(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        final int action = ev.getActionMasked();
        // Down, move, up, cancel, second-finger and scroll events reach the views, yet false is
        // returned for them anyway. Every other action is swallowed without being dispatched.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_SCROLL:
                super.dispatchTouchEvent(ev);
                return false;
            default:
                return true;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.setPriority(Integer.MAX_VALUE);
        // Kept in a field so that onDestroy can unregister the same instance.
        registerReceiver( gpsStateReceiver = new GpsStateReceiver() ,filter);
        //初始化manager
        avsManager = LPAVSManager.getInstance(this);
        //activity的实例
        instance = this;
        checkPermissions();

    }

    /**
     * Returns null until the first onCreate and, after that, the most recently created activity.
     */
    public static MainActivity getInstance() {
        return instance;
    }


    /**
     * 检查权限，因为蓝牙和Wi-Fi方式所需要的权限不一样，所以需要根据不同的方式拼装权限组
     */
    public void checkPermissions(){
        // Must be set here before showGpsDialog or onActivityResult runs, since both dereference
        // it.
        btManager = avsManager.getBtManager();
        //协议类型不为0和3时需要录音权限
        if (avsManager.getProtocolType() != 0 && avsManager.getProtocolType() != 3){
            permissionList.add(Manifest.permission.RECORD_AUDIO);
            // Answering calls requires API 28, so older devices skip this permission.
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.P){
                permissionList.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
        }

        //添加公共的必须权限,定位、手机状态和存储权限
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // In every path through askPermissions, the callback runs on the UI thread, either at once
        // or after the system permission dialog returns.
        askPermissions(permissionList, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (!granted){
                    // A denied result finishes the activity, so the rest of setup never runs.
                    finish();
                } else {
                    //协议类型为4时初始化TrulyHandsfree
                    if (avsManager.getProtocolType() == 4){
                        avsManager.initTrulyHandsfree();
                    } else {
                        checkLocationPermission();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG,"Killed by the user!");
        unregisterReceiver(gpsStateReceiver);
        Logger.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the home screen instead of finishing, so this activity and its React context
        // stay alive in the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
            mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(mHomeIntent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The synchronized check of gpsDialogShowing keeps the dialog from opening twice. The flag is
     * cleared only when the settings screen returns with request code 1. If GPS is already on,
     * showGpsDialog shows nothing but the flag stays set, so later calls return early.
     */
    private synchronized void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gpsDialogShowing) {
                    return;
                }
                gpsDialogShowing = true;
                showGpsDialog();
            }
        }
    }

    public void showGpsDialog() {
        if (!btManager.checkGPSIsOpen()) {
            // The dialog cannot be dismissed by touching outside it or pressing back. The negative
            // button only closes it and leaves gpsDialogShowing set.
            gpsDialog = new AlertDialog.Builder(this).setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // onActivityResult matches request code 1 to rerun the check once the
                            // user leaves the location settings.
                            startActivityForResult(mIntent, 1);
                        }
                    }).setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returning from settings clears the flag. If GPS is still off, the prompt reappears, so
        // it repeats until GPS is enabled or the user cancels.
        if (requestCode == 1) {
            gpsDialogShowing = false;
            if (!btManager.checkGPSIsOpen()) {
                checkLocationPermission();
            }
        }
    }

    private boolean isGpsProviderEnabled(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {  // 判断版本是否支持
            return true;
        }
        //获取不到LocationManager时返回false
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null){
            return false;
        }
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    private class GpsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)){
                return;
            }
            Logger.log(TAG, "GPSReceiver action = " +action + " GPS开关状态 = " +btManager.checkGPSIsOpen());
            // Only dismisses the dialog; gpsDialog keeps its reference, and dismissing a dialog
            // that is already closed has no effect.
            if (gpsDialog != null && isGpsProviderEnabled()){
                gpsDialog.dismiss();
            }
        }
    }



    /**
     * A Runnable so that the result can be posted with runOnUiThread. The activity sets granted
     * before posting, and run reads it.
     */
    public static abstract class PermissionCallback implements Runnable {

        private boolean granted;

        @Override
        public void run() {
            this.onResult(this.granted);
        }

        public abstract void onResult(boolean result);

    }

    /**
     * Starts at 16 and rises by one for each askPermissions call that passes the early return.
     * Each code keys one callback in pendingCallbacks.
     */
    private int requestCodeCounter = 16;
    private SparseArray<MainActivity.PermissionCallback> pendingCallbacks = new SparseArray<MainActivity.PermissionCallback>();

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback == null) return;
        // The result follows grantResults[0] alone. For the list checkPermissions builds with
        // protocol type 0, that first entry is ACCESS_FINE_LOCATION.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            callback.granted = true;
        }
        this.runOnUiThread(callback);
    }

    public void askPermissions(List<String> permissionList, PermissionCallback callback) {
        String[] divPermission = null;

        if (callback == null) return;
        // Reset first because the same callback object can be passed in again, and a stale true
        // would otherwise survive.
        callback.granted = false;

        // Below API 23 permissions are granted at install, and an empty or null list needs no
        // request, so both cases report granted at once.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (permissionList == null) || (permissionList.size() == 0))
        {
            callback.granted = true;
            this.runOnUiThread(callback);
            return;
        }

        int requestCode = requestCodeCounter++;
        pendingCallbacks.put(requestCode, callback);

        boolean granted = true;
        for(String permission : permissionList)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // granted ends up true only when every permission in the list is already held; a
                // single missing one leads to a system request.
                granted = granted && (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }

        if (granted)
        {
            callback.granted = true;
            this.runOnUiThread(callback);
        }
        else
        {
            boolean shouldShow = true;
            for(String permission : permissionList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shouldShow = shouldShow && (!shouldShowRequestPermissionRationale(permission));
                }
            }

            // Copies the list into the array form that requestPermissions takes. The answer
            // arrives in onRequestPermissionsResult under requestCode.
            divPermission = new String[permissionList.size()];
            if (!permissionList.isEmpty()) {
                for (int i=0;i<permissionList.size();i++) {
                    divPermission[i] = permissionList.get(i);
                }
            }
            if (shouldShow)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(divPermission, requestCode);
                }
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(divPermission, requestCode);
                }
            }
        }

    }
}
