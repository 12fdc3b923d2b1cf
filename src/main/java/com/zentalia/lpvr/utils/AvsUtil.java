package com.zentalia.lpvr.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences: saved devices, tokens and the addresses that point it at its servers.
 */
public class AvsUtil {
    public static final String PREFERENCES_NAME = "zentalia_avs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
