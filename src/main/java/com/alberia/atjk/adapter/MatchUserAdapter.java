/*
 * Binds a list of ClientEntity records to a list widget, one row per record, showing each record's
 * nickname and phone from the item_match_user layout. The adapter keeps a reference to the
 * caller's list rather than a copy, so the caller changes rows by editing that list and then
 * telling the widget.
 */
package com.alberia.atjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alberia.atjk.R;
import com.alberia.atjk.entity.ClientEntity;

import java.util.List;

/**
 * 授权用户列表
 */
public class MatchUserAdapter extends BaseAdapter {

    private Context context;
    private List<ClientEntity> datas;

    public MatchUserAdapter(Context context, List<ClientEntity> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are stable only while the list is not
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its two texts are overwritten, so any extra
        // view state set on a row carries over to whichever record reuses it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_match_user, parent, false);
        }
        ClientEntity entity = datas.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(entity.nickname);
        ((TextView) convertView.findViewById(R.id.tv_phone)).setText(entity.phone);
        return convertView;
    }
}
