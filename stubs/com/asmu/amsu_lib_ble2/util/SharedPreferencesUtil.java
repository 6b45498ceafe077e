/*
 * Stand-in for the wearable library's SharedPreferencesUtil (the library is not served): strings
 * kept in the app's SharedPreferences file "amsu_ble".
 */
package com.asmu.amsu_lib_ble2.util;

import android.content.Context;

public class SharedPreferencesUtil {

    private static Context context;

    public static void init(Context context) {
        SharedPreferencesUtil.context = context.getApplicationContext();
    }

    public static void putStringValueFromSP(String key, String value) {
        context.getSharedPreferences("amsu_ble", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
