/*
 * Result of sending an event: success with an int code, failure, and completion.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AvsSendEventCallback {
    void success(int code);

    void failure();

    void complete();
}
