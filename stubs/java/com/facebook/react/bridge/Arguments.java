// Stand-in for React Native's Arguments: makes the plain maps that events carry.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
