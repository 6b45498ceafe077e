/*
 * Lets the user grant another account, given by phone number, access to their data: it checks the
 * field and posts the phone to the author-add endpoint. The server's errDesc message is toasted on
 * every parsed reply. Only when ret equals 200 does the screen return RESULT_OK and close, so the
 * caller knows a grant was added. Network errors and unparseable replies show the generic network
 * error and leave the screen open for another try.
 */
package com.alberia.atjk.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alberia.atjk.R;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;
import com.alberia.atjk.ui.base.BaseAct;
import com.alberia.atjk.util.AppToastUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 授权他人查看我的数据
 */
public class AuthorizationAct extends BaseAct {

    private EditText etPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_authorization);
        topbarView = findViewById(R.id.topbar);
        etPhone = findViewById(R.id.et_phone);
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString().trim();
                // The phone is trimmed, so spaces alone count as empty and trigger the same
                // message the login screen uses.
                if (TextUtils.isEmpty(phone)) {
                    AppToastUtil.showShortToast(AuthorizationAct.this, getString(R.string.login_phone_null));
                } else {
                    doRequestAdd(phone);
                }
            }
        });
    }

    private void doRequestAdd(String phone) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.AUTHOR_ADD_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // Shown before ret is checked, so the user sees the server's text on both
                    // success and refusal.
                    AppToastUtil.showShortToast(AuthorizationAct.this, obj.optString("errDesc"));
                    if (obj.optInt("ret") == HttpConstants.serverRequestOK) {
                        // An empty Intent; the caller gets only the result code.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(AuthorizationAct.this, getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(AuthorizationAct.this, getString(R.string.network_error));
            }
        });
    }
}
