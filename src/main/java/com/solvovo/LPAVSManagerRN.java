/*
 * Bridges a voice-assistant library to React Native: the constructor registers two listeners on
 * the shared LPAVSManager, and their callbacks turn library events into JavaScript device events
 * through the sendEvent overloads. updateUI flattens each rendered template into a {type, payload}
 * map. The debug listener reports timing notes through sendMessageNoteNotify, using start and stop
 * timestamps kept in fields. It also measures BLE throughput: receivedBleDataLength sums bytes
 * while a delayed message on mHandler closes a one-second window. The @ReactMethod entries let
 * JavaScript play a test sound, query version and speech state, change the assistant locale, and
 * open or locate another app by package name.
 */
package com.solvovo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemsBean;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LPAVSManagerRN extends ReactContextBaseJavaModule {

    private static final String TAG = "LPAVSManagerRN";
    /**
     * The context given to the constructor; it is used for resources, the package manager,
     * starting activities and reaching the JavaScript event emitter.
     */
    private final ReactApplicationContext mReactContext;
    /**
     * Shared library instance from getInstance, so listeners registered here sit on the same
     * object the library's other users see.
     */
    private final LPAVSManager lpavsManager;
    /**
     * Created lazily by getMediaPlayer and reused for every test sound; null until the first play
     * or stop request.
     */
    private MediaPlayer mPlayer;
    /**
     * Wall-clock millis set by the debug listener's start and StopRecord callbacks; both stay 0
     * until those fire, so an early playBegin reports full epoch millis as its deltas.
     */
    private long mStartTime, mStopedTime;
    /**
     * True when no BLE measuring window is open; receivedBleDataLength clears it to open one, and
     * the handler sets it back once the window's count has been reported.
     */
    private boolean canStart = true;
    /**
     * Bytes summed during the current BLE window; it is reset only when a new window opens, not
     * when one is reported.
     */
    private int mCountLen = 0;

    /**
     * The listener fields are initialised before this body runs, even though they are declared
     * further down the class, so both registrations receive non-null objects.
     */
    public LPAVSManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance(reactContext);
        lpavsManager.registerAVSListener(mAVSListener);
        lpavsManager.setAVSDebugListener(mAVSDebugListener);

    }

    // Reports the BLE bytes counted during the one-second measuring window
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the window-closing message posted by receivedBleDataLength is handled; delayed
            // Runnables posted through this handler run directly and never reach this method.
            if (msg.what == 333) {
                String message = "BLE TransPort speed is " + mCountLen + " bytes";
                // The label depends on the one-second total: for example, 100 chunks of 20 bytes
                // give 2000, which is above 1500 and tagged "time", while 60 such chunks give 1200
                // and are tagged "warning".
                String msgType = mCountLen > 1500 ? "time" : "warning";
                WritableNativeMap params = new WritableNativeMap();
                params.putString("type" , msgType);
                params.putString("message", message);
                sendMessageNoteNotify(params);
                // Reopens measuring only after the report, so chunks that arrive between the
                // window's start and this point all fall into one count.
                canStart = true;
            }
        }
    };

    /**
     * Receives the library's content and state callbacks and forwards each one to JavaScript as a
     * named device event.
     */
    AVSListener mAVSListener = new AVSListener() {

        @Override
        public void zentaLiaAVSMessageCome(LPAVSMessage message) {
            updateUI(message);
        }

        @Override
        public void recordMeterLevel(float currentLog) {
            Log.i("recordMeterLevel", "" + currentLog);
            // A float NaN concatenates to the string "NaN", so silent or undefined meter readings
            // are dropped instead of being sent to JavaScript.
            if (TextUtils.equals("NaN", "" + currentLog)) {
                return;
            }

            sendEvent("LPAVSRecordStateNotify", currentLog);
        }

        @Override
        public void zentaLiaAVSSpeechStateChange(int zentaliaAVSSpeechState) {
            // The raw integer state goes out unchanged; JavaScript can compare it with the
            // lp_speech_state constants exported by getConstants.
            sendEvent("LPAVSRecordSpeechStateNotify", zentaliaAVSSpeechState);
        }

        @Override
        public void lpAVSSetDestinationNotify(DestinationBean destinationBean) {
            WritableNativeMap params = new WritableNativeMap();
            WritableNativeMap coordinate = new WritableNativeMap();
            DestinationBean.CoordinateBean coordinateBean = destinationBean.getCoordinate();
            double latitude = coordinateBean.getLatitudeInDegrees();
            double longitude = coordinateBean.getLongitudeInDegrees();

            coordinate.putDouble("longitudeInDegrees", longitude);
            coordinate.putDouble("latitudeInDegrees", latitude);

            params.putMap("coordinate", coordinate);
            params.putString("singleLineDisplayAddress", destinationBean.getSingleLineDisplayAddress());

            sendEvent("LPAVSSetDestinationNotify", params);
        }

        @Override
        public void lpAVSCancelNavigationNotify() {
            // The event carries no data, so the 0 only fills the int overload of sendEvent.
            sendEvent("LPAVSCancelNavigationNotify", 0);
        }

        @Override
        public void lpAvsRecorderModeRecord() {
        }

        @Override
        public void lpAvsRecorderModePlayback() {
        }
    };

    /**
     * Converts one template message into a JavaScript event. Player info goes through the shared
     * cache; every other message is emitted as {type, payload}. A subtype that matches no branch
     * is still emitted, with no type and an empty payload.
     */
    private void updateUI(LPAVSMessage templateBean) {
        if (templateBean == null) {
            return;
        }
        if (templateBean instanceof LPAVSRenderPlayerInfo) {
            // The cache keeps the latest player info so playbackStoped can resend the same music
            // state later without a new message.
            MainApplication.playerInfoCache.setPlayerInfo(templateBean);
            sendEvent("LPAVSMessageMusicUIUpdate", MainApplication.playerInfoCache.getPlayerInfoMap());
        } else {
            WritableNativeMap params = new WritableNativeMap();
            WritableNativeMap payload = new WritableNativeMap();
            if (templateBean instanceof LPAVSLocalSearchListTemplate1) {
                // Each local-search item must carry a destination on its first click action; any
                // missing piece throws, and the catch then drops the whole event instead of
                // sending a partial list.
                try {
                    LPAVSLocalSearchListTemplate1 localSearchListTemplate1 = (LPAVSLocalSearchListTemplate1) templateBean;
                    List<ListItemsBean> listItemsBeans = localSearchListTemplate1.getListItems();
                    params.putString("type", "LPAVSLocalSearchListTemplate1");
                    payload.putString("mainTitle", localSearchListTemplate1.getTitle().getMainTitle());
                    WritableNativeArray listItems = new WritableNativeArray();

                    for (int i = 0; i < listItemsBeans.size(); i++) {
                        ListItemsBean listItems2Bean = listItemsBeans.get(i);
                        String leftTextField2 = listItems2Bean.getLeftTextField();
                        List<ListItemsBean.OnClickActionBean> onClickAction = listItems2Bean.getOnClickAction();
                        // Only the first click action of each item is read, and the output array
                        // below always holds exactly that one directive.
                        LPAVSDirective directive2 = onClickAction.get(0).getDirective();
                        WritableNativeMap directive2Map = new WritableNativeMap();

                        LPAVSDirective.Payload payload2 = directive2.getPayload();
                        WritableNativeMap payload2Map = new WritableNativeMap();

                        DestinationBean destinationBean = payload2.getDestination();
                        WritableNativeMap destinationBeanMap = new WritableNativeMap();
                        String name = destinationBean.getName();
                        String singleLineDisplayAddress = destinationBean.getSingleLineDisplayAddress();
                        String multipleLineDisplayAddress = destinationBean.getMultipleLineDisplayAddress();
                        DestinationBean.CoordinateBean coordinateBean = destinationBean.getCoordinate();
                        WritableNativeMap coordinateBeanMap = new WritableNativeMap();
                        double latitude = coordinateBean.getLatitudeInDegrees();
                        double longitude = coordinateBean.getLongitudeInDegrees();

                        // Rebuilds the nesting as
                        // listItems[i].onClickAction[0].directive.payload.destination, so
                        // JavaScript reads the same path as the library's bean structure.
                        coordinateBeanMap.putDouble("longitudeInDegrees", longitude);
                        coordinateBeanMap.putDouble("latitudeInDegrees", latitude);

                        destinationBeanMap.putString("name", name);
                        destinationBeanMap.putMap("coordinate", coordinateBeanMap);
                        destinationBeanMap.putString("singleLineDisplayAddress", singleLineDisplayAddress);
                        destinationBeanMap.putString("multipleLineDisplayAddress", multipleLineDisplayAddress);

                        payload2Map.putMap("destination", destinationBeanMap);
                        directive2Map.putMap("payload", payload2Map);

                        WritableNativeMap directiveMap = new WritableNativeMap();
                        directiveMap.putMap("directive", directive2Map);

                        WritableNativeArray directiveArray = new WritableNativeArray();
                        directiveArray.pushMap(directiveMap);

                        WritableNativeMap listItemsBeanMap = new WritableNativeMap();
                        listItemsBeanMap.putArray("onClickAction", directiveArray);
                        listItemsBeanMap.putString("leftTextField", leftTextField2);

                        listItems.pushMap(listItemsBeanMap);
                    }
                    payload.putArray("listItems", listItems);
                    Log.w(TAG, "LPAVSLocalSearchListTemplate1  success");
                } catch (Exception e) {
                    Log.w(TAG, "LPAVSLocalSearchListTemplate1  error");
                    e.printStackTrace();
                    // Returning here skips the emit at the end of updateUI, so a failed conversion
                    // sends nothing to JavaScript.
                    return;
                }
            } else if (templateBean instanceof LPAVSWeatherTemplate) {
                LPAVSWeatherTemplate weatherTemplate = (LPAVSWeatherTemplate) templateBean;
                params.putString("type", "LPAVSWeatherTemplate");
                payload.putString("mainTitle", weatherTemplate.getMainTitle());
                payload.putString("subTitle", weatherTemplate.getSubTitle());
                payload.putString("currentWeather", weatherTemplate.getCurrentWeather());
                payload.putString("currentWeatherDesc", weatherTemplate.getCurrentWeatherDesc());
                payload.putString("highTemperature", weatherTemplate.getHighTemperature());
                payload.putString("lowTemperature", weatherTemplate.getLowTemperature());
                WritableNativeMap currentWeatherIcon = new WritableNativeMap();
                // Defaults of "", 0 and 0 are kept when the template has no current icon, so the
                // currentWeatherIcon map always carries all three keys.
                String iconUrl = "";
                int width = 0;
                int height = 0;
                if (weatherTemplate.getCurrentWeatherIcon() != null) {
                    iconUrl = weatherTemplate.getCurrentWeatherIcon().getUrl();
                    width = weatherTemplate.getCurrentWeatherIcon().getWidth();
                    height = weatherTemplate.getCurrentWeatherIcon().getHeight();
                }
                currentWeatherIcon.putString("url", iconUrl);
                currentWeatherIcon.putInt("width", width);
                currentWeatherIcon.putInt("height", height);
                payload.putMap("currentWeatherIcon", currentWeatherIcon);

                WritableNativeArray forecastArray = new WritableNativeArray();

                // Each forecast entry becomes {date, day, highTemperature, lowTemperature, image};
                // the image map adds darkBackgroundUrl next to url, width and height.
                for (LPAVSWeatherForecast weatherForecast : weatherTemplate.getForecastArray()) {
                    WritableNativeMap listItemsBean = new WritableNativeMap();
                    listItemsBean.putString("date", weatherForecast.getDate());
                    listItemsBean.putString("day", weatherForecast.getDay());
                    listItemsBean.putString("highTemperature", weatherForecast.getHighTemperature());
                    listItemsBean.putString("lowTemperature", weatherForecast.getLowTemperature());
                    WritableNativeMap image = new WritableNativeMap();
                    image.putString("url", weatherForecast.getImage().getUrl());
                    image.putString("darkBackgroundUrl", weatherForecast.getImage().getDarkBackgroundUrl());
                    image.putInt("width", weatherForecast.getImage().getWidth());
                    image.putInt("height", weatherForecast.getImage().getHeight());
                    listItemsBean.putMap("image", image);
                    forecastArray.pushMap(listItemsBean);
                }

                payload.putArray("forecastArray", forecastArray);
            } else if (templateBean instanceof LPAVSListTemplate1) {
                LPAVSListTemplate1 listTemplate1 = (LPAVSListTemplate1) templateBean;
                params.putString("type", "LPAVSListTemplate1");
                payload.putString("mainTitle", listTemplate1.getMainTitle());
                payload.putString("subTitle", listTemplate1.getSubTitle());
                WritableNativeArray listItems = new WritableNativeArray();

                // Plain list items keep only their left and right text fields; click actions are
                // not copied for this template.
                for (ListItemsBean listItemsBean : listTemplate1.getListItems()) {
                    WritableNativeMap listItemsBeanMap = new WritableNativeMap();
                    listItemsBeanMap.putString("leftTextField", listItemsBean.getLeftTextField());
                    listItemsBeanMap.putString("rightTextField", listItemsBean.getRightTextField());
                    listItems.pushMap(listItemsBeanMap);
                }
                payload.putArray("listItems", listItems);
            } else if (templateBean instanceof LPAVSBodyTemplate1) {
                LPAVSBodyTemplate1 bodyTemplate1 = (LPAVSBodyTemplate1) templateBean;
                params.putString("type", "LPAVSBodyTemplate1");
                payload.putString("mainTitle", bodyTemplate1.getMainTitle());
                payload.putString("subTitle", bodyTemplate1.getSubTitle());
                payload.putString("textField", bodyTemplate1.getTextField());
            } else if (templateBean instanceof LPAVSBodyTemplate2) {
                LPAVSBodyTemplate2 bodyTemplate2 = (LPAVSBodyTemplate2) templateBean;
                params.putString("type", "LPAVSBodyTemplate2");
                payload.putString("mainTitle", bodyTemplate2.getMainTitle());
                payload.putString("subTitle", bodyTemplate2.getSubTitle());
                payload.putString("textField", bodyTemplate2.getTextField());

                // Unlike the weather icon, this image is read without a null check, so the
                // template must carry an image.
                WritableNativeMap image = new WritableNativeMap();
                image.putString("url", bodyTemplate2.getImage().getUrl());
                image.putInt("width", bodyTemplate2.getImage().getWidth());
                image.putInt("height", bodyTemplate2.getImage().getHeight());
                payload.putMap("image", image);
            }
            // Reached by every non-player branch except a failed local-search conversion, so one
            // UI update event is emitted per message.
            params.putMap("payload", payload);
            sendEvent("LPAVSMessageUIUpdate", params);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }


    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        final Map<String, Object> speechStateMap = new HashMap<>();
        speechStateMap.put("lp_speech_state_idle", 0);
        speechStateMap.put("lp_speech_state_listening", 1);
        speechStateMap.put("lp_speech_state_processing", 2);
        speechStateMap.put("lp_speech_state_speaking", 3);
        speechStateMap.put("lp_speech_state_error", 4);

        final Map<String, Object> localeMap = new HashMap<>();
        localeMap.put("lp_avs_settings_en_US", 0);
        localeMap.put("lp_avs_settings_en_CA", 1);
        localeMap.put("lp_avs_settings_en_GB", 2);
        localeMap.put("lp_avs_settings_en_IN", 3);
        localeMap.put("lp_avs_settings_de_DE", 4);
        localeMap.put("lp_avs_settings_ja_JP", 5);
        localeMap.put("lp_avs_settings_fr_FR", 6);
        localeMap.put("lp_avs_settings_es_MX", 7);
        localeMap.put("lp_avs_settings_es_ES", 8);
        localeMap.put("lp_avs_settings_en_AU", 9);


        constants.put("lp_speech_state",
                speechStateMap);
        constants.put("lp_avs_settings_local", localeMap);
        return constants;
    }

    /**
     * Checks for an app by asking the package manager for its launch intent; a null intent counts
     * as not installed. When gotoApp is true and the intent exists, the app is launched too, so
     * the method both answers and acts.
     */
    private boolean hasInstalledAlexa(boolean gotoApp) {
        Intent currentIntent = mReactContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
        if (currentIntent != null) {
            if (gotoApp) {
                mReactContext.getApplicationContext().startActivity(currentIntent);
            }
            return true;
        } else {
            return false;
        }
    }

    @ReactMethod
    public void setProtocolType(String prototype) {
    }

    /**
     * Polls every 500 ms on the main-thread handler until MainActivity's instance exists, then
     * asks it to check permissions once.
     */
    private void requestPermission() {
        if (MainActivity.getInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPermission();
                }
            }, 500);
        } else {
            MainActivity.getInstance().checkPermissions();
        }
    }

    /**
     * Retries every 500 ms until the BT bridge module's instance exists, then registers its
     * listener; the same polling pattern is used for the OTA module below.
     */
    private void registeBTManagerListener() {
        if (LPAVSBTManagerRN.getInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeBTManagerListener();
                }
            }, 500);
        } else {
            LPAVSBTManagerRN.getInstance().registeBTManagerListener();
        }
    }

    private void registeOTAManagerListener() {
        if (LPAVSOTAManagerRN.getInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeOTAManagerListener();
                }
            }, 500);
        } else {
            LPAVSOTAManagerRN.getInstance().registeOTAManagerListener();
        }
    }

    @ReactMethod
    public void playTestAudio() {

        if (lpavsManager != null) {
            lpavsManager.getPlayer().mute(true);
        }
        playSound();
    }

    @ReactMethod
    public void stopTestAudio() {
        if (lpavsManager != null) {
            lpavsManager.getPlayer().mute(false);
        }
        // Stops only a player that is playing; playSound resets it before the next use, so a
        // stopped player can still be reused.
        if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().stop();
        }
    }

    /**
     * Creates the single MediaPlayer on first use and routes it to the music stream; later calls
     * return the same object.
     */
    private MediaPlayer getMediaPlayer() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        return mPlayer;
    }

    /**
     * Stop and reset return the shared player to its idle state, so a second press restarts the
     * tone from the beginning. Any failure while loading or preparing is logged and swallowed, so
     * JavaScript gets no error and no sound plays.
     */
    private void playSound() {
        getMediaPlayer().stop();
        getMediaPlayer().reset();
        try {
            AssetFileDescriptor fd = mReactContext.getResources().openRawResourceFd(R.raw.angle);
            if (fd != null) {
                getMediaPlayer().setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // prepare runs synchronously, so the descriptor can be closed right after it and
                // before playback starts.
                getMediaPlayer().prepare();
                fd.close();
                getMediaPlayer().start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @ReactMethod
    public void switchDebug() {
        // Always passes true; nothing in this module turns debug mode off again.
        if (lpavsManager != null) {
            lpavsManager.setSwitchDebug(true);
        }
    }

    @ReactMethod
    public void hasInstalledAlexa(Callback callback) {
        // Checks only; with false, the app found is never launched from here.
        callback.invoke(hasInstalledAlexa(false));
    }

    @ReactMethod
    public void getVersion(Callback callback) {
        // Reports the versionName of this app's own package; JavaScript gets the string "Unknown"
        // if the package lookup fails.
        try {
            PackageManager pm = mReactContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(mReactContext.getPackageName(), 0);
            callback.invoke(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            callback.invoke("Unknown");
        }
    }

    /**
     * Passes the integer code straight to the library. The callback gets (null, 0) on success and
     * (null, -1) on failure, in the style of an error-first pair with a status; complete is
     * ignored.
     */
    @ReactMethod
    public void changeLocal(int avsLocal, Callback callback) {
        lpavsManager.updateLPAVSLocal(avsLocal, new AvsSendEventCallback() {
            @Override
            public void success(int i) {
                callback.invoke(null, 0);
            }

            @Override
            public void failure() {
                callback.invoke(null, -1);
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Opens the app's store details page with a VIEW intent; the new-task flag is needed because
     * the intent is started from the application context, not an activity.
     */
    private void showDownload() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri
                .parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app");
        intent.setData(content_url);
        mReactContext.getApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void skipAlexaApp() {
        // The first call only checks; the second call runs the same lookup again and launches the
        // app.
        boolean hasInstalledAlexa = hasInstalledAlexa(false);
        if (hasInstalledAlexa) {
            hasInstalledAlexa(true);
        } else {
            showDownload();
        }
    }

    @ReactMethod
    public void startRecognize() {
        lpavsManager.startRecognize();
    }

    @ReactMethod
    public void getSpeechState(Callback callback) {
        // Reads the current state synchronously from the library and passes the integer as is.
        int state = lpavsManager.getSpeechState();
        callback.invoke(state);
    }

    private void sendMessageNoteNotify(WritableNativeMap message) {
        sendEvent("LPAVSMessageNoteNotify", message);
    }


    /**
     * All three overloads emit only while the React instance is active; events raised before
     * JavaScript is ready or after teardown are dropped silently.
     */
    private void sendEvent(String eventName, int parms) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, parms);
        }
    }

    private void sendEvent(String eventName, WritableNativeMap parms) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, parms);
        }
    }

    private void sendEvent(String eventName, float parms) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, parms);
        }
    }

    /**
     * Turns pipeline milestones into timing notes. The start and stop timestamps it keeps feed the
     * deltas in StopRecord and playBegin, so those reports are meaningful only after start has run
     * for the same request.
     */
    AVSDebugListener mAVSDebugListener = new AVSDebugListener() {

        @Override
        public void start() {
            mStartTime = System.currentTimeMillis();

            WritableNativeMap params = new WritableNativeMap();
            params.putString("type" , "time");
            params.putString("message", "Start to send stream to VAD");
            sendMessageNoteNotify(params);
        }

        @Override
        public void StopRecord(int audioDataLength) {
            mStopedTime = System.currentTimeMillis();

            // Example: start at 1000 ms and stop at 3500 ms give "Receive Stop Capture : 2500".
            String message = "Receive Stop Capture : " + (mStopedTime - mStartTime);
            String message2 = "Recorded Data : " + audioDataLength;

            WritableNativeMap params = new WritableNativeMap();
            WritableNativeMap params2 = new WritableNativeMap();
            WritableNativeMap params3 = new WritableNativeMap();

            params.putString("type", "time");
            params.putString("message", message);

            params2.putString("type", "normal");
            params2.putString("message", "Stop to Record");

            params3.putString("type", "normal");
            params3.putString("message", message2);

            // The three notes go out in a fixed order: elapsed time, then the stop notice, then
            // the recorded byte count.
            sendMessageNoteNotify(params);
            sendMessageNoteNotify(params2);
            sendMessageNoteNotify(params3);
        }

        @Override
        public void playBegin() {
            long start = System.currentTimeMillis();
            // Measured from both stored times: with start at 1000, stop at 3500 and playback at
            // 4200, this reads "Begin play , 3200 , after vad : 700".
            String message = "Begin play , " + (start - mStartTime) + " , after vad : " + (start - mStopedTime);

            WritableNativeMap params = new WritableNativeMap();
            params.putString("type" , "time");
            params.putString("message", message);
            sendMessageNoteNotify(params);
        }

        @Override
        public void recognizeAVS() {

            WritableNativeMap params = new WritableNativeMap();
            params.putString("type" , "normal");
            params.putString("message", "Start AVS Recognize");
            sendMessageNoteNotify(params);

        }

        @Override
        public void complete() {
            WritableNativeMap params = new WritableNativeMap();
            params.putString("type" , "normal");
            params.putString("message", "Complete");
            sendMessageNoteNotify(params);
        }

        @Override
        public void upLoaded(long time) {
        }


        @Override
        public void playbackStoped() {
            // Resends the cached player info, if any, so the music UI shows the last state again
            // after playback stops.
            if (MainApplication.playerInfoCache.getPlayerInfoMap() != null) {
                sendEvent("LPAVSMessageMusicUIUpdate", MainApplication.playerInfoCache.getPlayerInfoMap());
            }
        }

        @Override
        public void decodeData(int duration) {

        }

        @Override
        public void receivedBleDataLength(int length) {
            // Starts a one-second window on the first chunk and sums the bytes received in it
            if (canStart) {
                mCountLen = 0;
                canStart = false;
                // The delayed message is posted only when a window opens, so at most one report is
                // pending at a time.
                mHandler.sendEmptyMessageDelayed(333 , 1000);
            }

            // Every chunk adds to the count, including the one that opened the window.
            mCountLen += length;
        }
    };
}
