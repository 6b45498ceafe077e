/*
 * Adds a value text view after the children given in layout XML.
 */
package com.alberia.atjk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一行资料：左边是布局里给出的标签，右边是当前值
 */
public class CommonItemView extends LinearLayout {

    private TextView tvRight;

    public CommonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvRight = new TextView(getContext());
        addView(tvRight);
    }

    public void setRightText(String text) {
        tvRight.setText(text);
    }
}
