/*
 * Sets the app up at start-up and holds now-playing data. onCreate reads
 * assets/device_configuration.json with Gson and passes its protocol type, devices and client id
 * to the LPAVSManager singleton. The React host supplies both module packages. PlayerInfoCache
 * turns each RenderPlayerInfo message into a map and also stores that map in Companion, so readers
 * of getCurrentMusicInfo see it.
 */
package com.solvovo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvovo.test.LPTestReactPackage;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * The app: it hands the SDK the device configuration and protocol type of assets/device_configuration.json,
 * and its React packages create every native module.
 */
public class MainApplication extends BaseCoreApplication implements ReactApplication {
    public static final PlayerInfoCache playerInfoCache = new PlayerInfoCache();
    public static final CurrentMusic Companion = new CurrentMusic();

    /**
     * Created once per application. React Native reads getPackages when it builds its instance, so
     * a package added to this list adds its modules.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new LPReactPackage(), new LPTestReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        // super.onCreate must run first: it sets BaseCoreApplication.mInstance, which Logger needs
        // before it can open its file, and it registers the activity callbacks.
        super.onCreate();
        LPAVSManager avsManager = LPAVSManager.getInstance(this);
        // try-with-resources closes the reader. Any failure becomes an IllegalStateException, so
        // start-up stops instead of running unconfigured: a missing asset, bad JSON, an exception
        // from the manager, or an empty asset (fromJson then returns null and the next line
        // throws).
        try (Reader reader = new InputStreamReader(getAssets().open("device_configuration.json"), "UTF-8")) {
            DeviceConfigurationFile file = new Gson().fromJson(reader, DeviceConfigurationFile.class);
            avsManager.setProtocolType(file.protocolType);
            avsManager.setLPDeviceConfiguration(file.devices, file.clientid);
        } catch (Exception e) {
            throw new IllegalStateException("assets/device_configuration.json", e);
        }
    }

    /**
     * Gson fills these fields from the JSON keys of the same names. A missing key leaves null, or
     * 0 for protocolType.
     */
    private static class DeviceConfigurationFile {
        String clientid;
        int protocolType;
        List<LPDeviceConfiguration> devices;
    }

    /** The latest RenderPlayerInfo as the map the JavaScript side shows. */
    public static class PlayerInfoCache {
        private WritableNativeMap mPlayerInfoMap;

        /**
         * The cast throws ClassCastException for any other message type. A message with no content
         * still replaces the cache with an empty map, and a missing art puts a null "art".
         */
        public synchronized void setPlayerInfo(LPAVSMessage message) {
            LPAVSRenderPlayerInfo.ContentBean content = ((LPAVSRenderPlayerInfo) message).getContent();
            WritableNativeMap map = new WritableNativeMap();
            if (content != null) {
                map.putString("title", content.getTitle());
                map.putString("artist", content.getArtist());
                map.putString("art", content.getArt() == null ? null : content.getArt().getUrl());
                map.putString("provider", content.getProvider());
            }
            mPlayerInfoMap = map;
            Companion.setCurrentMusicInfo(map);
        }

        public synchronized WritableNativeMap getPlayerInfoMap() {
            return mPlayerInfoMap;
        }
    }

    /** The music info that getCurrentMusicInfo answers: the latest player info, until it is cleared. */
    public static class CurrentMusic {
        private volatile WritableNativeMap mCurrentMusicInfo;

        public WritableNativeMap getCurrentMusicInfo() {
            return mCurrentMusicInfo;
        }

        public void setCurrentMusicInfo(WritableNativeMap currentMusicInfo) {
            mCurrentMusicInfo = currentMusicInfo;
        }
    }
}
