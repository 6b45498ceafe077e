/*
 * Stand-in for the maker's base library's DialogHelper (not served): the hint dialog with two
 * buttons, built on material-dialogs.
 */
package com.alberia.amsubaselib.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogHelper {

    /**
     * Shows title and content with a negative and a positive button; the positive one takes the
     * colour colorRes. A null callback leaves its button only closing the dialog.
     */
    public static MaterialDialog showHintDialog3(Context context, String title, String content, String negative, String positive,
                                                 MaterialDialog.SingleButtonCallback onPositive,
                                                 MaterialDialog.SingleButtonCallback onNegative, int colorRes) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .negativeText(negative)
                .positiveText(positive)
                .positiveColorRes(colorRes);
        if (onPositive != null) {
            builder.onPositive(onPositive);
        }
        if (onNegative != null) {
            builder.onNegative(onNegative);
        }
        return builder.show();
    }
}
