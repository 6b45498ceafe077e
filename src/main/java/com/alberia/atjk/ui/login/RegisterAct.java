/*
 * Drives a phone-number sign-up screen. The user types a phone number, asks for an SMS code,
 * enters the code and a password, then submits. onClick sends each tap to one of four places: the
 * password toggle, the code request, the phone-clear button, or the validation in register(). The
 * SMS request stores the server's msgId in a field, and the later register request sends that
 * msgId with the phone, password and code, so the field holds a value only after a code request
 * has succeeded. Both requests go through OkHttpManager callbacks and report their outcome with
 * toasts.
 */
package com.alberia.atjk.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.atjk.R;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;
import com.alberia.atjk.ui.base.BaseAct;
import com.alberia.atjk.util.AppToastUtil;
import com.alberia.atjk.util.CommonUtil;
import com.alberia.atjk.util.LoadDialogUtils;
import com.alberia.atjk.util.SmsTimeUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterAct extends BaseAct implements View.OnClickListener {
    private final String TAG = RegisterAct.class.getSimpleName();
    /**
     * Says what the next tap on the eye icon does: true means the next tap reveals the password,
     * false means it masks it again. It flips after every toggle.
     */
    private boolean isShowPwd = true;
    private TextView tvVerify;
    private ImageView ivEye;
    private EditText etPwd, etVerify, etPhone;
    private ImageView ivQuxiao;
    private LoadDialogUtils loadDialogUtils;
    /**
     * Filled from the errDesc field of a successful SMS-code response and sent as msgId with the
     * register request. It stays null until such a response arrives, and each later successful
     * code request overwrites it.
     */
    private String msgId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_register);
        initView();
        // Created after initView and used only by the SMS-code request, which opens it before
        // sending and closes it in both callbacks.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView() {
        topbarView = findViewById(R.id.topbar);
        ivQuxiao = findViewById(R.id.iv_quxiao);
        ivQuxiao.setOnClickListener(this);
        etPhone = findViewById(R.id.et_phone);

        // Shows the clear button only while the phone field holds non-blank text. Typing "  "
        // leaves it hidden because the trimmed length is 0.
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = etPhone.getText().toString().trim().length();
                ivQuxiao.setVisibility(length > 0 ? View.VISIBLE : View.GONE);
            }
        });
        etVerify = findViewById(R.id.et_verify);
        tvVerify = findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);
        etPwd = findViewById(R.id.et_pwd);
        ivEye = findViewById(R.id.iv_yan);
        ivEye.setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
    }

    /**
     * 显示隐藏密码输入框里的字
     */
    private void switchPwd() {
        // Starting from true, the first tap switches to plain text with the closed-eye drawable
        // and sets the flag to false. The second tap masks the text and shows the open-eye
        // drawable.
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_biyan2));
            // 显示密码
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Puts the cursor back at the end of the text after the transformation method is
            // swapped, so further typing appends.
            etPwd.setSelection(etPwd.getText().toString().length());
        } else {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_yan2));
            //隐藏密码
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setSelection(etPwd.getText().toString().length());
        }
        isShowPwd = !isShowPwd;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_yan:
                switchPwd();
                break;
            case R.id.tv_verify:
                // Only emptiness is checked before requesting a code. A blank field stops here
                // with a toast, and no request or countdown starts.
                String phone = etPhone.getText().toString();

                if (TextUtils.isEmpty(phone)) {
                    AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
                    return;
                }
                doRequestSendMsg(phone);
                // The countdown starts as soon as doRequestSendMsg returns, not inside its
                // callback. It therefore runs whether the server accepts or rejects the code
                // request.
                SmsTimeUtils.check(false);
                SmsTimeUtils.startCountdown(tvVerify);
                break;
            case R.id.iv_quxiao:
                etPhone.setText("");
                break;
            case R.id.tv_register:
                // The keyboard is hidden on every submit tap, including taps where validation then
                // fails.
                CommonUtil.hideSoftKeyboard(this);
                register();
                break;
        }
    }

    /**
     * 注册
     */
    private void register() {
        // All three inputs are trimmed, so a password made only of spaces counts as empty.
        String phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        String code = etVerify.getText().toString().trim();

        // Checks run in order and stop at the first failure with a single toast. The trimmed
        // password must be 6 to 20 characters inclusive: "12345" fails and "123456" passes. The
        // request is sent only when every check passes.
        if (TextUtils.isEmpty(phone)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
        } else if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
        } else if (TextUtils.isEmpty(code)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_code_null));
        } else {
            doRequestRegister(phone, pwd, code);
        }
    }

    // --------------------------------------------------------- 请求的方法 --------------------------------------------------------

    /**
     * 请求注册
     *
     * @param phone
     * @param pwd
     * @param code
     */
    private void doRequestRegister(String phone, String pwd, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);// 手机号
        params.put("userpwd", pwd);// 密码
        params.put("code", code);// 验证码
        // This is still null if no code request has succeeded on this screen.
        params.put("msgId", msgId);// 发送短信成功获取到的msgId
        params.put("mobtype", "2");

        OkHttpManager.getInstance().postByAsyn(HttpConstants.PHONE_REGIST_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    Log.d(TAG, "register callback" + result);

                    // A body that is not JSON throws here and lands in the catch, which shows the
                    // network-error toast. optInt returns 0 when ret is missing.
                    JSONObject obj = new JSONObject(result);
                    int ret = obj.optInt("ret");
                    String errDesc = obj.optString("errDesc");

                    // The server's errDesc is toasted on every parsed reply, success or not. The
                    // screen closes only when ret equals serverRequestOK.
                    AppToastUtil.showShortToast(RegisterAct.this, errDesc);
                    if (ret == HttpConstants.serverRequestOK) {
                        finish();
                    }

                } catch (Exception e) {
                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException exception) {
                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                Log.e(TAG, "register fail:" + exception.toString());
            }
        });
    }

    /**
     * 请求发送短信验证码
     *
     * @param phone
     */
    private void doRequestSendMsg(String phone) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);// 手机号

        // Opened before the request goes out, and closed in both onSuccess and onFailure.
        loadDialogUtils.startLoading("");

        OkHttpManager.getInstance().postByAsyn(HttpConstants.SEND_MSG_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    // Closing the dialog first, inside the try, means it also closes when the
                    // parsing below fails.
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, "doRequestSendMsg:" + result);

                    JSONObject obj = new JSONObject(result);
                    int ret = obj.optInt("ret");
                    String errDesc = obj.optString("errDesc");

                    if (ret == HttpConstants.serverRequestOK) {
                        // On success, errDesc carries the message id instead of readable text. It
                        // is stored in msgId, and a fixed success string is shown in its place.
                        msgId = errDesc;
                        AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.login_verify_code_success));
                    } else {
                        AppToastUtil.showShortToast(RegisterAct.this, errDesc);
                    }

                } catch (Exception e) {
                    AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                    Log.e(TAG, "doRequestSendMsg: fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException exception) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(RegisterAct.this, getString(R.string.network_error));
                Log.e(TAG, "doRequestSendMsg: fail:" + exception.toString());
            }
        });
    }
}
