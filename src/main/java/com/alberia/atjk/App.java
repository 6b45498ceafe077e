/*
 * Stores the application Context in a static field when the process starts, then hands the
 * application to the BLE service proxy and the library's preferences helper.
 */
package com.alberia.atjk;

import android.app.Application;
import android.content.Context;

import com.asmu.amsu_lib_ble2.BleServiceProxy;
import com.asmu.amsu_lib_ble2.util.SharedPreferencesUtil;

/**
 * 应用入口，保存全局 Context，并交给手环的库
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        BleServiceProxy.getInstance().init(this);
        SharedPreferencesUtil.init(this);
    }

    /**
     * Null until onCreate has run; OkHttpManager reads it each time it opens its cookie store.
     */
    public static Context getContext() {
        return context;
    }
}
