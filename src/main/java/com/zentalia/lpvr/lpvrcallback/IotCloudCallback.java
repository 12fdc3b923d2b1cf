/*
 * Result of a cloud call: a ResponseEntity on success, or failure as an exception or a message.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.ResponseEntity;

public interface IotCloudCallback {
    void onSuccess(ResponseEntity responseEntity);

    void onFailure(Exception exception);

    void onFailure(String message);
}
