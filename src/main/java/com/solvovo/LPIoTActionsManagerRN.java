/*
 * A React Native native module that connects JavaScript to an IoT manager singleton and to
 * external navigation apps. Calls from JS for destination and phone actions go to the manager when
 * it exists. Calls for navigation build Android intents for a maps app, a web route link, Waze or
 * a store page. The constructor registers a subscription callback that turns the manager's
 * notifications into bridge maps and arrays and emits them to JS under fixed event names. A
 * main-thread handler shared by the private helpers delays the later intents of the Google Maps
 * launch sequence.
 */
package com.solvovo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.LPAWSIOTAccount;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LPIoTActionsManagerRN extends ReactContextBaseJavaModule {
    
    private static final String TAG = "LPIoTActionsManagerRN";

    /**
     * Used for every intent launch, package query and event emission; it is the application
     * context given by React Native, so activities are started with FLAG_ACTIVITY_NEW_TASK.
     */
    private ReactApplicationContext                     mReactContext;
    private LPAVSManager                                lpavsManager;
    private LPAWSIOTManager                             mLPAWSIOTManager;
    private LPAWSIOTAccount                             mLPAWSIOTAccount;
    /**
     * Bound to the main looper, so the delayed intent launches run on the UI thread in the order
     * they were posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * If getInstance returns null, the account stays null and no subscription callback is
     * registered, so no events reach JS and the methods guarded by a null check do nothing.
     */
    public LPIoTActionsManagerRN(ReactApplicationContext reactContext){
        super(reactContext);
        mReactContext = reactContext;
        mLPAWSIOTManager = LPAWSIOTManager.getInstance(mReactContext);
        if (mLPAWSIOTManager != null) {
            mLPAWSIOTAccount = mLPAWSIOTManager.getLPAWSIOTAccount();
            mLPAWSIOTManager.setIotSubscribeCallback(mIotSubscribeCallback);

        }
    }

    @Override
    public String getName() {
        // JS looks up the module by this string, so changing TAG renames the module on the JS
        // side.
        return TAG;
    }

    @ReactMethod
    public void setDestination(String latitudeDestination, String longitudeDestination){
        if (mLPAWSIOTManager != null) {
            // Parsing happens only inside the null check; a non-numeric string throws
            // NumberFormatException, and a null string throws NullPointerException, back into the
            // bridge call.
            mLPAWSIOTManager.setDestination(Double.parseDouble(latitudeDestination),Double.parseDouble(longitudeDestination));
        }
    }

    @ReactMethod
    public void navigation(int way, String placeName, Double latitude, Double longitude){
        switch (way) {
            case 1:
                Logger.error(TAG, "latitudeInDegrees = " + latitude + " longitudeInDegrees = " + longitude+"\n"+"isAvilible = "+isAvilible(mReactContext, "com.google.android.apps.maps"));
                // A location of exactly 0,0 counts as "no coordinates": for example, way 1 with
                // 0.0, 0.0 opens a route to placeName even when Google Maps is installed.
                if(isAvilible(mReactContext, "com.google.android.apps.maps")&&(latitude != 0 || longitude != 0)){
                    startNaviGoogle(latitude,longitude);
                }else{
                    navigationPlace(placeName);
                }
                break;
            case 2:
                navigateToLatitude(latitude,longitude);
                break;
            default:
                break;
        }
    }

    /**
     * Collects the name of every package the PackageManager returns and checks membership. A null
     * list leaves the name list empty, so the result is false.
     */
    private static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    @ReactMethod
    public void checkMap(int way,Callback callback){
        if(way == 1){
            callback.invoke(0);
        }else {
            final PackageManager packageManager = mReactContext.getApplicationContext().getPackageManager();
            if (packageManager.getLaunchIntentForPackage("com.waze") != null) {
                callback.invoke(0);
            } else {
                callback.invoke(1);
            }
        }
    }

    /**
     * Opens a driving-directions URL with ACTION_VIEW. Only UnsupportedEncodingException is
     * caught, so a failing startActivity reaches the caller.
     */
    private void navigationPlace(String placeName){
        try {
            // URLEncoder with UTF-8 keeps spaces and symbols inside the query value: for example,
            // "Main St & 5th" becomes "Main+St+%26+5th".
            String link = "https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(placeName, "utf-8") + "&travelmode=driving";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.error(TAG, "navigationPlace  fail.");
        }
    }

    /**
     * Targets the Maps activity explicitly by component. The follow-up sequence is scheduled only
     * after startActivity returns. A failed launch is logged, and nothing further is posted.
     */
    private void startNaviGoogle(Double latitude, Double longitude) {
        ComponentName componentName = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.maps:?act=17")).setComponent(componentName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mReactContext.getApplicationContext().startActivity(intent);
            stopNavigation(componentName,latitude,longitude);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "startNaviGoogle error = " + e.getMessage());
        }
    }

    /**
     * After 2 seconds this sends a second intent to the same component. It then asks
     * handleNavigation to start turn-by-turn navigation 3 seconds later, so the navigation intent
     * fires about 5 seconds after the first launch.
     */
    private void stopNavigation(ComponentName componentName,Double latitude, Double longitude){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String mode2 = "google.maps:?act=9";//这里具体看google地图其它模式
                Intent intent = new Intent();
                Uri navigationUri = Uri.parse(mode2);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setComponent(componentName);
                intent.setData(navigationUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    Logger.debug(TAG, "stopNavigation...");
                    mReactContext.getApplicationContext().startActivity(intent);
                    // Concatenation uses Double.toString, so the query always has a dot decimal:
                    // 37.5 and -122.1 give "google.navigation:q=37.5,-122.1".
                    String latLongString = "google.navigation:q=" + latitude + "," + longitude;
                    Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(latLongString)).setComponent(componentName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Only schedules the launch; an error in the later startActivity is caught and
                    // logged inside handleNavigation, not by this try block.
                    handleNavigation(navigationIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "stopNavigation error = " + e.getMessage());
                }
            }
        }, 2000);//延时2s执行
    }

    /**
     * Starts the given intent after a 3-second delay on the main thread. Exceptions are logged and
     * not reported to JS.
     */
    private void handleNavigation(Intent intent){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "handleNavigation...");
                    mReactContext.getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "handleNavigation error = " + e.getMessage());
                }
            }
        }, 3000);
    }

    /**
     * Uses the presence of a Waze launch intent as the install check. If the check passes it opens
     * the Waze deep link; otherwise it opens the Waze store page so the user can install it.
     */
    private void navigateToLatitude(double latitude,double longitudeInDegrees) {
        final PackageManager packageManager = mReactContext.getApplicationContext().getPackageManager();
        if(packageManager.getLaunchIntentForPackage("com.waze")!=null){
            // %f writes six decimal places using the default locale's number formatting.
            String yourCustomApp = String.format(Locale.getDefault(), "https://waze.com/ul?ll=%f,%f&navigate=yes", latitude, longitudeInDegrees);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(yourCustomApp));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        }else{
            Intent intent = new Intent();
            intent.addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
            mReactContext.getApplicationContext().startActivity(intent);
        }
    }

    @ReactMethod
    public void callPhoneNumber(String phoneNumber){
        if (mLPAWSIOTManager != null) {
            Logger.debug(TAG, "LPIoTActionsManagerRN  callPhoneNumber: "+phoneNumber);
            mLPAWSIOTManager.callPhoneNumber(phoneNumber);
        }
    }
    
    @ReactMethod
    public void getContactStatus(Callback successCallback){
        successCallback.invoke(1);
    }
    
    @ReactMethod
    public void getLocationStatus(Callback successCallback){
        successCallback.invoke(1);
    }

    /**
     * Registered with the manager in the constructor. Each override converts its payload to bridge
     * types and chooses an event name by which sendEvent overload it calls.
     */
    IotSubscribeCallback mIotSubscribeCallback =new IotSubscribeCallback() {

        @Override
        public void onSelected(String item) {
            Logger.debug(TAG, "LPIoTActionsManagerRN  onSelected: "+item);
            // "NEXT" and "PREVIOUS" go out as strings on LPAVSPlacesNextPageActionNotify. Any
            // other item is parsed as an index for LPAVSPlacesSelectActionNotify, so "2" emits 2,
            // and a non-numeric or null item throws NumberFormatException.
            if(TextUtils.equals("NEXT",item)){
                sendEvent(item);
            }else if(TextUtils.equals("PREVIOUS",item)){
                sendEvent(item);
            }else{
                sendEvent(Integer.parseInt(item));
            }

        }

        @Override
        public void onLPAVSSetDestinationNotify(DestinationBean dstBean) {
            WritableNativeMap writableMap = new WritableNativeMap();
            WritableNativeMap writableMap2 = new WritableNativeMap();
            DestinationBean.CoordinateBean coordinate = dstBean.getCoordinate();
            double la = coordinate.getLatitudeInDegrees();
            writableMap2.putDouble("longitudeInDegrees", coordinate.getLongitudeInDegrees());
            writableMap2.putDouble("latitudeInDegrees", la);

            writableMap.putMap("coordinate",writableMap2);
            writableMap.putString("singleLineDisplayAddress", dstBean.getSingleLineDisplayAddress());
            sendEvent("LPAVSSetDestinationNotify",writableMap);
        }

        @Override
        public void onNovemberListMessageCome(NovemberBean         nb) {
            if (nb == null) {
                return;
            }
            WritableNativeMap writableMap = new WritableNativeMap();
            writableMap.putString("navigateValue", nb.getNavigateValue());
            WritableNativeArray list1 = new WritableNativeArray();
            for (SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean p : nb.getPlaceList()) {
                WritableNativeMap placeList = new WritableNativeMap();
                String placeLocation = p.getPlaceLocation();
                // Both null and "" become "0,0", so JS always receives a coordinate string. This
                // matches the 0,0 meaning "no coordinates" in navigation.
                if(TextUtils.isEmpty(placeLocation)){
                    placeList.putString("placeLocation","0,0");
                }else{
                    placeList.putString("placeLocation",placeLocation);
                }
                placeList.putString("duration",p.getDuration());
                placeList.putString("distance",p.getDistance());
                placeList.putString("placeAddress",p.getPlaceAddress());
                placeList.putString("placeId",p.getPlaceId());
                placeList.putString("placeName",p.getPlaceName());
                list1.pushMap(placeList);
            }
            writableMap.putArray("placeList", list1);
            Logger.debug(TAG, "placeList: "+writableMap.toString());
            sendEvent(writableMap);
        }
        
        @Override
        public void onContactsListMessageCome(List<ContactBean> list) {
            WritableNativeMap contactName = null;
            WritableNativeArray array = new WritableNativeArray();
            for (ContactBean item : list) {
                contactName = new WritableNativeMap();
                contactName.putString("contactName",item.getContactName());
                contactName.putString("contactPhoneNumber",item.getContactPhoneNumber());
                array.pushMap(contactName);
            }
            Logger.debug(TAG, "callList: "+array.toString());
            sendEvent(array,"LPAVSContactsListNotify");
        }
    };

    /**
     * Every sendEvent overload emits only while a JS instance is active. Otherwise the event is
     * dropped without queuing or logging.
     */
    private void sendEvent(WritableNativeArray array,String key) {
        if(mReactContext!=null&&mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(key, array);
        }
    }

    /**
     * The only overload whose event name is chosen by the caller; it is used for destination
     * notifications.
     */
    private void sendEvent(String key,WritableNativeMap params) {
        if(mReactContext!=null&&mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(key, params);
        }
    }

    /**
     * Fixed event name for the place list payload.
     */
    private void sendEvent(WritableNativeMap params) {
        if(mReactContext!=null&&mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSGooglePlacesListNotify", params);
        }
    }

    /**
     * Used for numeric selections. Java picks this overload over sendEvent(String) because the
     * argument is an int.
     */
    private void sendEvent(int item) {
        if(mReactContext!=null&&mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSPlacesSelectActionNotify", item);
        }
    }

    /**
     * Used for the NEXT and PREVIOUS strings, which share one event name; JS tells them apart by
     * the payload value.
     */
    private void sendEvent(String item) {
        if(mReactContext!=null&&mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSPlacesNextPageActionNotify", item);
        }
    }

}
