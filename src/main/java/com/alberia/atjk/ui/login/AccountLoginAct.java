/*
 * Login screen: it checks the phone and password fields, posts them to the login endpoint, and on
 * success saves the returned profile and moves to profile editing. Its other two buttons open
 * registration and password reset. Server responses are JSON with a "ret" code and an "errDesc"
 * field; when ret equals 200, errDesc holds the profile JSON, and otherwise it holds the message
 * shown to the user. OkHttpManager runs the callbacks on the main thread, so they can show toasts
 * and start activities directly.
 */
package com.alberia.atjk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alberia.atjk.R;
import com.alberia.atjk.entity.UserInfoEntity;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;
import com.alberia.atjk.ui.base.BaseAct;
import com.alberia.atjk.util.AppToastUtil;
import com.alberia.atjk.util.UserUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 账号登录，以及注册、找回密码的入口
 */
public class AccountLoginAct extends BaseAct implements View.OnClickListener {

    private EditText etPhone, etPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_account_login);
        etPhone = findViewById(R.id.et_phone);
        etPwd = findViewById(R.id.et_pwd);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_to_register).setOnClickListener(this);
        findViewById(R.id.tv_to_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_login) {
            login();
            return;
        }
        // Any click other than login opens ResetPwdAct unless it came from tv_to_register, so a
        // new clickable view here needs its own branch.
        Class<?> target = v.getId() == R.id.tv_to_register ? RegisterAct.class : ResetPwdAct.class;
        startActivity(new Intent(this, target));
    }

    private void login() {
        // Both inputs are trimmed, so a field of spaces only counts as empty and surrounding
        // spaces are never sent.
        String phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        // The phone is checked first, so an empty phone hides a missing password until it is
        // filled in.
        if (TextUtils.isEmpty(phone)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
        } else if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
        } else {
            doRequestLogin(phone, pwd);
        }
    }

    private void doRequestLogin(String phone, String pwd) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("userpwd", pwd);
        // Sent as the fixed text "2" on every login.
        params.put("mobtype", "2");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.LOGIN_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String errDesc = obj.optString("errDesc");
                    // A body that is not JSON throws and lands in the catch below; if ret is
                    // missing, optInt returns 0, which counts as a failure.
                    if (obj.optInt("ret") == HttpConstants.serverRequestOK) {
                        // On success errDesc holds the user's profile as JSON.
                        UserUtil.saveUser(new Gson().fromJson(errDesc, UserInfoEntity.class));
                        // The login screen is finished after starting profile editing, so Back
                        // does not return here.
                        startActivity(new Intent(AccountLoginAct.this, EditUserInfoAct.class));
                        finish();
                    } else {
                        AppToastUtil.showShortToast(AccountLoginAct.this, errDesc);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(AccountLoginAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(AccountLoginAct.this, getString(R.string.network_error));
            }
        });
    }
}
