/*
 * Shows a short Toast; it must be called on a thread with a Looper.
 */
package com.alberia.atjk.util;

import android.content.Context;
import android.widget.Toast;

public class AppToastUtil {

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
