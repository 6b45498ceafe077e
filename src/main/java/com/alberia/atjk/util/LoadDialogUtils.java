/*
 * Wraps one progress dialog that the back key can't dismiss; startLoading sets its text and shows
 * it, and closeDialog hides it only while it is showing.
 */
package com.alberia.atjk.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 请求时显示的加载框
 */
public class LoadDialogUtils {

    private final ProgressDialog dialog;

    public LoadDialogUtils(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void startLoading(String msg) {
        dialog.setMessage(msg);
        dialog.show();
    }

    public void closeDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
