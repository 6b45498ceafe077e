/*
 * Shows a single-choice vertical list and returns the tapped entry to the caller. The list is
 * either two sex options or four blood groups, chosen by the type extra. The caller passes title,
 * type and select in the Intent. A tapped item comes back as the entity extra with result code 1,
 * and the screen then closes.
 */
package com.alberia.atjk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alberia.atjk.R;
import com.alberia.atjk.adapter.SelectAdapter;
import com.alberia.atjk.entity.SelectEntity;
import com.alberia.atjk.ui.base.BaseAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择界面
 * 用来选择性别或血型
 */
public class SelectAct extends BaseAct {

    /**
     * 性别
     */
    public static final int TYPE_SEX = 110;
    /**
     * 血型
     */
    public static final int TYPE_BLOOD = 111;

    private RecyclerView rvData;
    private LinearLayoutManager layoutManager;
    private List<SelectEntity> datas = new ArrayList<>();
    private SelectAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_select);
        topbarView = findViewById(R.id.topbar);
        rvData = findViewById(R.id.rv_index);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvData.setLayoutManager(layoutManager);

        String title = getIntent().getStringExtra("title");
        topbarView.setTitle(title);

        // An Intent without a type gives -1, which matches no case, so the list stays empty.
        int type = getIntent().getIntExtra("type", -1);
        String select = getIntent().getStringExtra("select");
        loadType(type, select);
    }


    private void loadType(int type, String select) {
        switch (type) {
            case TYPE_SEX:
                // Each entry pairs a label with a second value: the sex entries use "1" and "2",
                // and the blood entries reuse the label text.
                datas.add(new SelectEntity(getString(R.string.male), "1"));
                datas.add(new SelectEntity(getString(R.string.female), "2"));
                break;
            case TYPE_BLOOD:
                datas.add(new SelectEntity("A", "A"));
                datas.add(new SelectEntity("B", "B"));
                datas.add(new SelectEntity("O", "O"));
                datas.add(new SelectEntity("AB", "AB"));
                break;
        }

        adapter = new SelectAdapter(this, datas);
        adapter.setSelectImp(
                new SelectAdapter.SelectImp() {
                    @Override
                    public void itemClick(SelectEntity selectEntity) {
                        //把选择的数据 返回给 上一个界面
                        Intent intent = new Intent();
                        intent.putExtra("entity", selectEntity);
                        // The result code is the literal 1, which differs from RESULT_OK (-1).
                        setResult(1, intent);
                        finish();
                    }
                }

        );

        rvData.setAdapter(adapter);
        // The caller's current value is passed to the adapter after it is attached to the list. A
        // missing select extra arrives here as null.
        adapter.setSelect(select);
    }
}
