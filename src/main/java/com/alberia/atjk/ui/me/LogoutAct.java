/*
 * Lets a signed-in user delete their account by SMS code. onCreate shows the stored phone number
 * and wires two clickable views to onClick. Tapping the verify view calls doRequestSendMsg and
 * starts a countdown on that view, and a successful send stores the reply's errDesc in msgId.
 * Tapping the register view posts the typed code with msgId and phone through doRequestLogout. On
 * a success code the app reopens the login screen as a fresh task and clears the stored user, push
 * alias and cookies, so the send step is expected before the confirm step.
 */
package com.alberia.atjk.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alberia.atjk.R;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;
import com.alberia.atjk.ui.base.BaseAct;
import com.alberia.atjk.ui.login.AccountLoginAct;
import com.alberia.atjk.util.AppToastUtil;
import com.alberia.atjk.util.LoadDialogUtils;
import com.alberia.atjk.util.SmsTimeUtils;
import com.alberia.atjk.util.UserUtil;
import com.asmu.amsu_lib_ble2.util.LogUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * description ：注销页面
 */
public class LogoutAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "LogoutAct";

    private TextView tvVerify;
    private EditText etVerify;
    /**
     * Read once in onCreate from UserUtil and reused for both requests, so a later change to the
     * stored phone is not seen until the screen is recreated.
     */
    private String phone;


    //短信id，用于注销请求
    private String msgId;
    /**
     * Spinner shown only around the send-message request; the deletion request runs without it.
     */
    private LoadDialogUtils loadDialogUtils;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_logout);

        phone = UserUtil.getUserPhone();
        TextView tvPhone = findViewById(R.id.tv_phone);
        // Puts the phone number into the logout_label7 format string.
        tvPhone.setText(String.format(getString(R.string.logout_label7), phone));

        findViewById(R.id.tv_register).setOnClickListener(this);

        etVerify = findViewById(R.id.et_verify);
        tvVerify = findViewById(R.id.tv_verify);
        tvVerify.setOnClickListener(this);

        loadDialogUtils = new LoadDialogUtils(this);

    }


    /**
     * Posts the account-deletion request with the keys msgId, phone, code and a fixed mobtype of
     * "2". msgId is whatever the last successful send-message reply stored; if no such reply has
     * arrived yet, it is still null.
     */
    private void doRequestLogout(String code) {
        Map<String, Object> parms = new HashMap<>();
        parms.put("msgId", msgId);
        parms.put("phone", phone);
        parms.put("code", code);
        parms.put("mobtype", "2");

        OkHttpManager.getInstance().postByAsyn(HttpConstants.SELF_DESTROYING_URL, parms,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, "register callback" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            String desc = jsonObject.optString("errDesc");
                            // Only a ret equal to serverRequestOK counts as success; any other
                            // value skips this block, and the user stays on this screen and sees
                            // the errDesc toast.
                            if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {



                                // NEW_TASK together with CLEAR_TASK drops every activity in the
                                // task, so the back button cannot return to signed-in screens
                                // after deletion.
                                Intent intent = new Intent(LogoutAct.this,AccountLoginAct.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                JPushInterface.deleteAlias(LogoutAct.this,1);

                                // Local session data is wiped only after the login screen has been
                                // launched and this screen finished; the push alias removal uses
                                // sequence number 1.
                                finish();
                                UserUtil.loginOut();
                                new SharedPrefsCookiePersistor(LogoutAct.this).clear();
                            }
                            // Runs for both outcomes, so the server's errDesc is also shown on
                            // success.
                            AppToastUtil.showShortToast(LogoutAct.this, desc);

                        } catch (Exception e) {
                            // Reached when the body is not valid JSON or a later step throws; it
                            // shows a network error even though the request itself completed.
                            AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "register fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "register fail:" + e.toString());
                    }
                });

    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids other than the two wired in onCreate do nothing.
        int id = v.getId();
        switch (id) {
            case R.id.tv_verify:
                if (TextUtils.isEmpty(phone)) {
                    AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.login_phone_null));
                    return;
                }
                // The countdown starts as soon as the request is queued, without waiting for its
                // reply, so it also runs when sending fails.
                doRequestSendMsg(phone);

                SmsTimeUtils.check(false);
                SmsTimeUtils.startCountdown(tvVerify);
                break;

            case R.id.tv_register:
                // Leading and trailing spaces are trimmed; an empty code stops here with a toast
                // and sends no request.
                String code = etVerify.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.login_code_null));
                    return;
                }
                doRequestLogout(code);
                break;
        }
    }

    //发送短信请求
    private void doRequestSendMsg(String phone) {
        Map<String, Object> parms = new HashMap<>();
        parms.put("phone", phone);

        // The dialog is closed in both callbacks, and in onSuccess before parsing, so a malformed
        // body does not leave it open.
        loadDialogUtils.startLoading("");
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SEND_MSG_URL, parms,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            loadDialogUtils.closeDialog();
                            Log.d(TAG, "doRequestSendMsg:" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            int ret = jsonObject.optInt("ret");
                            String desc = jsonObject.optString("errDesc");
                            if (ret == HttpConstants.serverRequestOK) {
                                // On success errDesc carries the SMS id rather than a message; it
                                // is kept in msgId for doRequestLogout to send.
                                msgId = desc;
                                AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.login_verify_code_success));
                            } else {
                                AppToastUtil.showShortToast(LogoutAct.this, desc);
                            }
                        } catch (Exception e) {
                            AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                            Log.e(TAG, "doRequestSendMsg: fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(LogoutAct.this, getString(R.string.network_error));
                        Log.e(TAG, "doRequestSendMsg: fail:" + e.toString());
                    }
                });
    }
}
