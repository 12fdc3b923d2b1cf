/*
 * Result of a query: the current output type as an int, or a bare error.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface DeviceOutputTypeCallback {
    void onSuccess(int currType);

    void onError();
}
