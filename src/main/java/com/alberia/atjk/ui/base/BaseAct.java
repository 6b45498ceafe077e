/*
 * Base for the app's screens; subclasses assign topbarView themselves after setContentView.
 */
package com.alberia.atjk.ui.base;

import android.app.Activity;

import com.alberia.atjk.view.TopbarView;

/**
 * 所有界面的基类
 */
public class BaseAct extends Activity {

    protected TopbarView topbarView;
}
