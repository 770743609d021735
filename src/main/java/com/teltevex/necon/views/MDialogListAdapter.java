/*
 * Inflates dialog_common_list_item rows for the strings and keeps each row's TextView in a
 * ViewHolder tag, so a recycled row is rebound without searching its views again.
 */
package com.teltevex.necon.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltevex.necon.R;

import java.util.ArrayList;

/**
 * One text row per String. The adapter keeps the caller's list itself, so notifyDataSetChanged
 * shows later changes to it.
 */
public class MDialogListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mArrayList;

    public MDialogListAdapter(Context context, ArrayList<String> itemList) {
        mContext = context;
        // The list is not copied; count and items are read from it on every call.
        mArrayList = itemList;
    }

    private class ViewHolder {
        TextView title;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public String getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated without attaching it to parent; rows passed back by the list reuse
        // their holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_common_list_item, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.dialog_common_list_item_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mArrayList.get(position));

        return convertView;
    }
}
