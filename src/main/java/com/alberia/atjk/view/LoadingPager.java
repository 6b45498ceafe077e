/*
 * A frame holding a centred progress spinner that starts hidden; startLoading and stopLoading only
 * switch its visibility, and GONE frees its layout space.
 */
package com.alberia.atjk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 加载中的进度视图
 */
public class LoadingPager extends FrameLayout {

    public LoadingPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setVisibility(GONE);
    }

    public void startLoading() {
        setVisibility(VISIBLE);
    }

    public void stopLoading() {
        setVisibility(GONE);
    }
}
