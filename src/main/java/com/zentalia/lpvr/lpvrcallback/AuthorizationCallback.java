/*
 * Authorization outcome, with one method each for cancel, success and error.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AuthorizationCallback {
    void onCancel();

    void onSuccess();

    void onError(Exception e);
}
