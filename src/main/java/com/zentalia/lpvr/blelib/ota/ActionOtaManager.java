package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

public class ActionOtaManager extends LPAVSOTAManager {
    public ActionOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }
}
