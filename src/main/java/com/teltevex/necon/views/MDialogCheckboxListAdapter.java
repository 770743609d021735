/*
 * Binds a list of MDialogCheckboxListItem objects to checkbox rows and writes each checkbox tap
 * back into its item. getItems hands out the same list the adapter edits, so the caller's list
 * reflects the user's checks. Rows are recycled through a ViewHolder, and each checkbox tag holds
 * the row it currently shows.
 */
package com.teltevex.necon.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.util.ArrayList;

public class MDialogCheckboxListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<MDialogCheckboxListItem> mArrayList;

    public MDialogCheckboxListAdapter(Context context, ArrayList<MDialogCheckboxListItem> itemList) {
        mContext = context;
        mArrayList = itemList;
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView title;
        CheckBox checkbox;
    }

    public ArrayList<MDialogCheckboxListItem> getItems() {
        return mArrayList;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the root's layout params come from the ListView when
            // the row is attached.
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_common_checkbox_list_item, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.dialog_item_text);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.dialog_item_checkbox);

            convertView.setTag(holder);

            // Attached only when a row is first created; it reads the checkbox tag rather than the
            // captured position, because a reused row can show a different item. The captured
            // position is used only for the log line.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    MLog.d(position, checkBox.isChecked());

                    mArrayList.get((Integer) v.getTag()).setChecked(checkBox.isChecked());
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mArrayList.get(position).getTitle());
        // setChecked during binding does not fire the click listener, so rebinding never writes
        // back into the items.
        holder.checkbox.setChecked(mArrayList.get(position).getChecked());
        // The row a reused view shows now, for the click listener set when it was first made.
        holder.checkbox.setTag(position);

        return convertView;
    }
}
