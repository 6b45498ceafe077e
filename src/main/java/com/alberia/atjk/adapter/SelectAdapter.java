/*
 * Shows SelectEntity items in a RecyclerView and marks as checked the row whose value equals the
 * current selection string. The caller sets the selection with setSelect, which redraws every row,
 * and hears taps through the SelectImp listener. A tap only reports the entity; the adapter does
 * not change the selection itself, so the caller must call setSelect to move the check mark.
 */
package com.alberia.atjk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.alberia.atjk.R;
import com.alberia.atjk.entity.SelectEntity;

import java.util.List;

/**
 * 选择列表，当前值所在的一项显示为选中
 */
public class SelectAdapter extends RecyclerView.Adapter<SelectAdapter.ViewHolder> {

    public interface SelectImp {
        void itemClick(SelectEntity selectEntity);
    }

    private Context context;
    private List<SelectEntity> datas;
    private SelectImp selectImp;
    /**
     * The value to mark; null leaves every row unchecked.
     */
    private String select;

    public SelectAdapter(Context context, List<SelectEntity> datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setSelectImp(SelectImp selectImp) {
        this.selectImp = selectImp;
    }

    public void setSelect(String select) {
        this.select = select;
        // Needed because the check state is computed only while binding; without it, rows already
        // on screen keep their old marks.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SelectEntity entity = datas.get(position);
        holder.tvName.setText(entity.name);
        // entity.value must not be null, since equals is called on it; an exact, case-sensitive
        // match checks the row.
        holder.tvName.setChecked(entity.value.equals(select));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setSelectImp is called are ignored.
                if (selectImp != null) {
                    selectImp.itemClick(entity);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckedTextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            // The root view of item_select must itself be a CheckedTextView, or this cast throws.
            tvName = (CheckedTextView) itemView;
        }
    }
}
