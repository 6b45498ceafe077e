/*
 * Lists the clients the user has shared data with and lets the user revoke one. onCreate sets a
 * top-bar add icon that opens AuthorizationAct for a result, binds datas to a MatchUserAdapter and
 * loads the list with doRequestGetClient. A long press opens a confirmation dialog, and confirming
 * sends doRequestCancel with that client's id. After a successful delete, or when the add screen
 * returns with data, datas is cleared, the adapter notified and the list reloaded. datas is the
 * adapter's backing list, so it is changed in place and not reassigned here.
 */
package com.alberia.atjk.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.alberia.atjk.R;
import com.alberia.atjk.adapter.MatchUserAdapter;
import com.alberia.atjk.entity.ClientEntity;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;
import com.alberia.atjk.ui.base.BaseAct;
import com.alberia.atjk.util.AppToastUtil;
import com.alberia.atjk.view.LoadingPager;
import com.asmu.amsu_lib_ble2.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * description ：分享数据的人
 */
public class MeShareAct extends BaseAct {

    private final String TAG = "MeShareAct";

    private ListView lvData;
    private LoadingPager loadingPager;
    private MatchUserAdapter adapter;
    /**
     * Shared with the adapter; each load appends to it, so every reload path clears it first to
     * avoid duplicate rows.
     */
    private List<ClientEntity> datas = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_me_share);

        // topbarView is a field inherited from BaseAct and must be assigned before setRightIcon is
        // called on it.
        topbarView = findViewById(R.id.topbar);
        topbarView.setRightIcon(R.drawable.shebei_tianjia, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeShareAct.this,AuthorizationAct.class);
                // Request code 101 is matched in onActivityResult to reload the list after the add
                // screen closes.
                startActivityForResult(intent,101);
            }
        });

        initRefreshView();

        doRequestGetClient();
    }

    private void initRefreshView() {
        loadingPager = findViewById(R.id.loadingPager);
        lvData = findViewById(R.id.lv_data);

        adapter = new MatchUserAdapter(MeShareAct.this, datas);
        lvData.setAdapter(adapter);

        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Looks the row up by the adapter-supplied id cast to int, not by position, so the
                // lookup depends on MatchUserAdapter giving each row an id equal to its index in
                // datas.
                ClientEntity clientEntity = datas.get((int) id);
                if (clientEntity != null) {
                    showAuthorDialog(clientEntity.id);
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


    }


    /**
     * The callback passed here sends the cancel request for the given id and then dismisses the
     * dialog; the other callback argument is null.
     */
    private void showAuthorDialog(final int id) {
        DialogHelper.showHintDialog3(MeShareAct.this, getString(R.string.me_share_dialog1), getString(R.string.me_share_dialog2), getString(R.string.cancel), getString(R.string.confirm), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                doRequestCancel(String.valueOf(id));
                dialog.dismiss();
            }
        }, null, R.color.main_theme_color);
    }

    /**
     * 请求权限列表
     */
    private void doRequestGetClient() {
        // The list request sends no parameters.
        HashMap<String, Object> parms = new HashMap<>();

        // startLoading is paired with stopLoading in both callbacks; in onSuccess it runs before
        // parsing, so a malformed body still hides the loader.
        loadingPager.startLoading();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.AUTHOR_LIST_URL, parms,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, response);
                            loadingPager.stopLoading();
                            JSONObject jsonObject = new JSONObject(response);
                            String desc = jsonObject.optString("errDesc");
                            LogUtil.d(TAG, desc);
                            if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {

                                Gson gson = new Gson();
                                // On success errDesc holds a JSON array string, which Gson turns
                                // into ClientEntity objects through a TypeToken so the generic
                                // element type is kept.
                                List<ClientEntity> clientEntities = gson.fromJson(desc,new TypeToken<List<ClientEntity>>(){}.getType());
                                // A null or empty result leaves datas untouched and skips the
                                // adapter refresh; each reload follows a clear that has already
                                // notified the adapter.
                                if(clientEntities != null && clientEntities.size() > 0){
                                    datas.addAll(clientEntities);
                                    if(adapter != null){
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // Any other ret shows errDesc and leaves the current rows as they
                                // are.
                                AppToastUtil.showShortToast(MeShareAct.this, desc);
                            }

                        } catch (Exception e) {
                            AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "register fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadingPager.stopLoading();
                        AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "register fail:" + e.toString());
                    }
                });

    }

    /**
     * 请求取消授权
     */
    private void doRequestCancel(String cliendId) {
        HashMap<String, Object> parms = new HashMap<>();

        loadingPager.startLoading();
        // The client id goes into the URL path: id 42 gives AUTHOR_CANCEL_URL followed by "/42",
        // and the parameter map stays empty.
        String url  = HttpConstants.AUTHOR_CANCEL_URL +"/"+cliendId;
        OkHttpManager.getInstance().deleteByAsyn(url, parms,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, response);
                            loadingPager.stopLoading();
                            JSONObject jsonObject = new JSONObject(response);
                            String desc = jsonObject.optString("errDesc");
                            LogUtil.d(TAG, desc);
                            if (jsonObject.optInt("ret") == HttpConstants.serverRequestOK) {
                                // Clearing and notifying before the reload empties the list on
                                // screen at once and keeps the append in doRequestGetClient from
                                // duplicating rows.
                                datas.clear();
                                adapter.notifyDataSetChanged();
                                doRequestGetClient();
                            }
                            // Shown for both outcomes, including success.
                            AppToastUtil.showShortToast(MeShareAct.this, desc);

                        } catch (Exception e) {
                            AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                            LogUtil.e(TAG, "register fail:" + e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadingPager.stopLoading();
                        AppToastUtil.showShortToast(MeShareAct.this, getString(R.string.network_error));
                        LogUtil.e(TAG, "register fail:" + e.toString());
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for request 101 with a non-null data intent; a result that carries no
        // intent leaves the list untouched.
        if(requestCode == 101 && data != null){
            datas.clear();
            adapter.notifyDataSetChanged();
            doRequestGetClient();
        }
    }
}
