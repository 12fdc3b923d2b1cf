/*
 * Result of an OTA check: an OtaNotifyEntity on success, otherwise the exception.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

public interface CheckOTACallback {
    void onSuccess(OtaNotifyEntity otaNotifyEntity);

    void onError(Exception error);
}
