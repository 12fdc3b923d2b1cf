/*
 * Registers the app's native modules with React Native: createNativeModules builds a new instance
 * of each listed module for the given context. MainApplication's host pairs this package with the
 * test package.
 */
package com.solvovo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.solvovo.feedback.FeedBackRNManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules.
 */
public class LPReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module gets the same context. Arrays.asList returns a fixed-size list, so nothing
        // can be added to it once it is returned.
        return Arrays.<NativeModule>asList(
                new LPAVSManagerRN(reactContext),
                new LPAVSPlayerRN(reactContext),
                new LPAlexaAccountRN(reactContext),
                new LPAVSBTManagerRN(reactContext),
                new LPAVSOTAManagerRN(reactContext),
                new LPAVSCommsManagerRN(reactContext),
                new LPIotAccountRN(reactContext),
                new LPIoTActionsManagerRN(reactContext),
                new LPAutoTestManagerRN(reactContext),
                new FeedBackRNManager(reactContext));
    }
}
