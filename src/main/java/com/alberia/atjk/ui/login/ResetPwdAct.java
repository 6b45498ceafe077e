/*
 * Drives a password-reset screen that follows the same flow as sign-up. The user enters a phone
 * number, requests an SMS code, then types the code and a new password and submits. onClick sends
 * each tap to the password toggle, the code request, the phone-clear button, or the validation in
 * register(), which on success calls doRequestRest. The msgId field links the two requests: the
 * SMS response fills it, and the reset request sends it with the phone, password and code. A
 * successful reset hides the keyboard and closes the screen; any other outcome leaves it open with
 * a toast.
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
 * 修改密码界面
 */
public class ResetPwdAct extends BaseAct implements View.OnClickListener {
    private final String TAG = ResetPwdAct.class.getSimpleName();
    /**
     * Starts true, so the first eye tap shows the password as plain text; each tap then inverts
     * it.
     */
    private boolean isShowPwd = true;
    private TextView tvVerify;
    private ImageView ivEye;
    private EditText etPwd, etVerify, etPhone;
    private ImageView ivQuxiao;
    private LoadDialogUtils loadDialogUtils;
    /**
     * Holds the errDesc of the last successful SMS-code reply and is sent with the reset request.
     * It stays null until a code request succeeds here.
     */
    private String msgId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_reset_pwd);
        initView();
        // Built after initView and used only around the SMS-code request.
        loadDialogUtils = new LoadDialogUtils(this);
    }

    private void initView() {
        topbarView = findViewById(R.id.topbar);
        ivQuxiao = findViewById(R.id.iv_quxiao);
        ivQuxiao.setOnClickListener(this);
        etPhone = findViewById(R.id.et_phone);
        // Toggles the clear button on the trimmed phone text. A field of only spaces keeps the
        // button hidden.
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
        // With the flag true, the text is revealed and the closed-eye drawable is set. With it
        // false, the text is masked and the open-eye drawable returns; the flag flips in both
        // cases.
        if (isShowPwd) {
            ivEye.setImageDrawable(getResources().getDrawable(R.drawable.denglu_biyan2));
            //显示密码
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Resets the cursor to the end of the text after the transformation change.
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
                // Only an empty check guards the code request. An empty field toasts and returns
                // before the request and countdown.
                String phone = etPhone.getText().toString();

                if (TextUtils.isEmpty(phone)) {
                    AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
                    return;
                }
                doRequestSendMsg(phone);
                // The countdown begins right after the request call returns, independent of the
                // server's reply.
                SmsTimeUtils.check(false);
                SmsTimeUtils.startCountdown(tvVerify);
                break;
            case R.id.iv_quxiao:
                etPhone.setText("");
                break;
            case R.id.tv_register:
                // The submit button reuses the tv_register id; the keyboard is hidden before
                // validation runs.
                CommonUtil.hideSoftKeyboard(this);
                register();
                break;
        }
    }

    /**
     * 校验输入后重置密码
     */
    private void register() {
        // Values are trimmed before checking, so leading or trailing spaces never count toward the
        // password length.
        String phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        String code = etVerify.getText().toString().trim();

        // The first failing check wins and shows one toast. For example, a 21-character password
        // passes the empty check but fails the 6-to-20 length rule, so no request is made.
        if (TextUtils.isEmpty(phone)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_phone_null));
        } else if (TextUtils.isEmpty(pwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_null));
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            AppToastUtil.showShortToast(this, getString(R.string.login_pwd_length));
        } else if (TextUtils.isEmpty(code)) {
            AppToastUtil.showShortToast(this, getString(R.string.login_code_null));
        } else {
            doRequestRest(phone, pwd, code);
        }
    }

    // --------------------------------------------------------- 请求的方法 --------------------------------------------------------

    /**
     * 请求重置密码
     *
     * @param phone
     * @param pwd
     * @param code
     */
    private void doRequestRest(String phone, String pwd, String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);// 手机号
        params.put("userpwd", pwd);// 密码
        params.put("code", code);// 验证码
        // Null here when no SMS-code reply has succeeded in this screen.
        params.put("msgId", msgId);// 发送短信成功获取到的msgId
        params.put("mobtype", "2");

        OkHttpManager.getInstance().postByAsyn(HttpConstants.PWD_RESET_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    Log.d(TAG, "register callback" + result);

                    // A reply that is not JSON throws and reaches the catch, which toasts the
                    // network error. A missing ret reads as 0 through optInt.
                    JSONObject obj = new JSONObject(result);
                    int ret = obj.optInt("ret");
                    String errDesc = obj.optString("errDesc");

                    // errDesc is toasted before ret is tested, so the user sees the server text on
                    // both success and failure.
                    AppToastUtil.showShortToast(ResetPwdAct.this, errDesc);
                    if (ret == HttpConstants.serverRequestOK) {
                        // The keyboard is hidden again just before finish on a successful reset.
                        CommonUtil.hideSoftKeyboard(ResetPwdAct.this);
                        finish();
                    }

                } catch (Exception e) {
                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                    Log.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException exception) {
                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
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

        // The dialog is shown before sending and closed in both callbacks.
        loadDialogUtils.startLoading("");

        OkHttpManager.getInstance().postByAsyn(HttpConstants.SEND_MSG_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    // Closing first, inside the try, ensures the dialog closes even when the JSON
                    // parse throws.
                    loadDialogUtils.closeDialog();
                    Log.d(TAG, "doRequestSendMsg:" + result);

                    JSONObject obj = new JSONObject(result);
                    int ret = obj.optInt("ret");
                    String errDesc = obj.optString("errDesc");

                    if (ret == HttpConstants.serverRequestOK) {
                        // On success errDesc holds the message id rather than a message, so it is
                        // kept in msgId and a fixed success string is toasted.
                        msgId = errDesc;
                        AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.login_verify_code_success));
                    } else {
                        AppToastUtil.showShortToast(ResetPwdAct.this, errDesc);
                    }

                } catch (Exception e) {
                    AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                    Log.e(TAG, "doRequestSendMsg: fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException exception) {
                loadDialogUtils.closeDialog();
                AppToastUtil.showShortToast(ResetPwdAct.this, getString(R.string.network_error));
                Log.e(TAG, "doRequestSendMsg: fail:" + exception.toString());
            }
        });
    }
}
