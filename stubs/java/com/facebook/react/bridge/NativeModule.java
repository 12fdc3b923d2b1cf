// Stand-in for React Native's NativeModule: the JavaScript side finds a module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
