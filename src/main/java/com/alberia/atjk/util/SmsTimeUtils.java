/*
 * Keeps one process-wide end time for the code-request wait: check sets or keeps it, and
 * startCountdown disables a button and updates its text each second until that time.
 */
package com.alberia.atjk.util;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.widget.TextView;

import com.alberia.atjk.R;

/**
 * 短信验证码倒计时：倒计时期间按钮显示剩余秒数且不能再点
 */
public class SmsTimeUtils {

    private static final long COUNTDOWN_MILLIS = 60 * 1000;
    /** When the running countdown ends, in SystemClock.elapsedRealtime() time. */
    private static long endTime;

    /**
     * Starts a new countdown period, or with resume true keeps the one still running.
     */
    public static void check(boolean resume) {
        // A first call finds endTime 0, already passed, so it starts a new period even with resume
        // true; resume only keeps a period still in progress.
        if (!resume || SystemClock.elapsedRealtime() >= endTime) {
            endTime = SystemClock.elapsedRealtime() + COUNTDOWN_MILLIS;
        }
    }

    public static void startCountdown(final TextView tv) {
        long remaining = endTime - SystemClock.elapsedRealtime();
        // With nothing running the button is left as it is.
        if (remaining <= 0) {
            return;
        }
        tv.setEnabled(false);
        new CountDownTimer(remaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 59 400 ms left shows 60, and a tick never shows 0.
                tv.setText(tv.getContext().getString(R.string.login_code_countdown, (int) Math.ceil(millisUntilFinished / 1000.0)));
            }

            @Override
            public void onFinish() {
                tv.setText(R.string.login_get_code);
                tv.setEnabled(true);
            }
        }.start();
    }
}
