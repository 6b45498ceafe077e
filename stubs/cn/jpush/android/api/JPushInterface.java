/*
 * Stand-in for the push service's client (a service that can't be had here): deleteAlias only
 * records that the alias was dropped.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    public static void deleteAlias(Context context, int sequence) {
        Log.i("JPushInterface", "deleteAlias, sequence " + sequence);
    }
}
