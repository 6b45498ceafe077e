/*
 * Builds a full-width white popup list from the given labels, one centred row per label, and
 * reports the clicked row's position, which is the label's index, to the listener. Clicking a row
 * doesn't close the popup, and the caller has to show it.
 */
package com.alberia.atjk.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alberia.atjk.util.CommonUtil;

/**
 * 底部弹出的选项列表，点击一项回调它的位置
 */
public class SelectPicPopupWindow extends PopupWindow {

    public interface OnItemClickInteface {
        void onitemClick(int pos);
    }

    public SelectPicPopupWindow(Activity context, final OnItemClickInteface listener, String... labels) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < labels.length; i++) {
            final int pos = i;
            TextView item = new TextView(context);
            item.setText(labels[i]);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(Color.BLACK);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onitemClick(pos);
                }
            });
            // Each row's height is 48 passed through CommonUtil.dip2px.
            content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtil.dip2px(context, 48)));
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, with a background drawable set, lets the popup take the back key, which
        // closes it.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
