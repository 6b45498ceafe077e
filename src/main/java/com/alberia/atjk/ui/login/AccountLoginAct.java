package com.alberia.atjk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alberia.atjk.R;
import com.alberia.atjk.ui.base.BaseAct;

/**
 * 账号入口：注册、找回密码
 */
public class AccountLoginAct extends BaseAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_account_login);
        findViewById(R.id.tv_to_register).setOnClickListener(this);
        findViewById(R.id.tv_to_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Class<?> target = v.getId() == R.id.tv_to_register ? RegisterAct.class : ResetPwdAct.class;
        startActivity(new Intent(this, target));
    }
}
