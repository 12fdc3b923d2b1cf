/*
 * OTA upgrade reports: state and float progress while upgrading, success, failure with an int
 * error type, and an available update.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

public interface LPAVSOTAManagerCallback {
    void lpavsOTAUpgrading(int state, float progress);

    void lpavsOTAUpgradeSuccess();

    void lpavsOTAUpgradeFailedError(int errorType);

    void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity);
}
