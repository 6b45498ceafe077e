/*
 * A title bar inflated from v_topbar on the theme colour background. Its back text finishes the
 * hosting activity, and the title is set as text. The right area shows either text or an icon:
 * each setter hides the other and attaches the listener to the whole right_layer.
 */
package com.alberia.atjk.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.atjk.R;

/**
 * 顶部标题栏：返回键、标题、右侧的文字或图标（id 为 right_layer）
 */
public class TopbarView extends LinearLayout {

    private TextView tvBack;
    private TextView tvTitle;
    private View rightLayer;
    private TextView tvRight;
    private ImageView ivRight;

    public TopbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.v_topbar, this, true);
        setBackgroundResource(R.color.main_theme_color);
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        rightLayer = findViewById(R.id.right_layer);
        tvRight = findViewById(R.id.tv_right);
        ivRight = findViewById(R.id.iv_right);
        tvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A context merely wrapped around the activity fails this check, so back then does
                // nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setRightTitle(String title, OnClickListener listener) {
        tvRight.setText(title);
        tvRight.setVisibility(VISIBLE);
        ivRight.setVisibility(GONE);
        // Set on the layer rather than the text, so the whole right area is clickable; a later
        // call replaces this listener.
        rightLayer.setOnClickListener(listener);
    }

    public void setRightIcon(int resId, OnClickListener listener) {
        ivRight.setImageResource(resId);
        ivRight.setVisibility(VISIBLE);
        tvRight.setVisibility(GONE);
        rightLayer.setOnClickListener(listener);
    }

    public void isShowBack(boolean show) {
        // INVISIBLE keeps the back view's space, so the title stays where it is.
        tvBack.setVisibility(show ? VISIBLE : INVISIBLE);
    }
}
