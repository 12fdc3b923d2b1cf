// Stand-in for React Native's DeviceEventManagerModule: its emitter delivers events to the host.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
