/*
 * Edits a single line of text: it shows the "title" extra in the top bar, pre-fills the field with
 * the "value" extra, and on save returns the trimmed text as "input" with RESULT_OK. Leaving with
 * Back returns the Activity default, RESULT_CANCELED, and no data.
 */
package com.alberia.atjk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alberia.atjk.R;
import com.alberia.atjk.ui.base.BaseAct;

/**
 * 输入一项文字（昵称、身份证号），保存后以 "input" 返回
 */
public class EditInputAct extends BaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_input);
        topbarView = findViewById(R.id.topbar);
        topbarView.setTitle(getIntent().getStringExtra("title"));
        final EditText etInput = findViewById(R.id.et_input);
        etInput.setText(getIntent().getStringExtra("value"));
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before it is returned, so an input of spaces only comes back
                // as an empty string.
                setResult(RESULT_OK, new Intent().putExtra("input", etInput.getText().toString().trim()));
                finish();
            }
        });
    }
}
