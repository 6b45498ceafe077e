package com.alberia.atjk.ui.me;

import com.alberia.atjk.ui.base.BaseAct;

/**
 * 资料保存后的引导页
 */
public class Guide3Act extends BaseAct {
}
