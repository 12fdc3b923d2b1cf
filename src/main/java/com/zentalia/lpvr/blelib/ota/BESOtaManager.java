package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

public class BESOtaManager extends LPAVSOTAManager {
    public BESOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }
}
