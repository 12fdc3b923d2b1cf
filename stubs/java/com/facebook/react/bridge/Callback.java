// Stand-in for React Native's Callback: the host that plays the JavaScript side receives the arguments.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
