package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

public class BKOtaManager extends LPAVSOTAManager {
    public BKOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }
}
