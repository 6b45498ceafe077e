/*
 * A dialog with a title, one wheel of strings, and cancel and confirm buttons. The constructor
 * sets the layout, then initData fills it and wires both buttons to the listener, each call
 * followed by dismiss.
 */
package com.alberia.atjk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alberia.atjk.R;

import java.util.ArrayList;

/**
 * 底部的单列选择框：标题、一列可滚动的选项、取消和确定
 */
public class BottomSelectDialog extends Dialog {

    public interface IBottomDialogInteface {
        void confirmClick(String content);

        void cancelClick();
    }

    public BottomSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.d_bottom_select);
    }

    public void initData(String title, final ArrayList<String> list, int selectIndex, final IBottomDialogInteface listener) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        final NumberPicker picker = findViewById(R.id.np_value);
        picker.setMinValue(0);
        // The wheel's values are the indexes 0 to size-1 and the strings are only shown, so the
        // list must not be empty and selectIndex must be one of these indexes.
        picker.setMaxValue(list.size() - 1);
        picker.setDisplayedValues(list.toArray(new String[0]));
        picker.setWrapSelectorWheel(false);
        picker.setValue(selectIndex);
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the chosen index back to its string, e.g. index 2 of ["A","B","C"] gives
                // "C".
                listener.confirmClick(list.get(picker.getValue()));
                dismiss();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancelClick();
                dismiss();
            }
        });
    }
}
