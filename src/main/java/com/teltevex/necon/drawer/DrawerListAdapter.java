/*
 * Feeds navigation drawer entries to a list view from a list of DrawerItem objects, choosing
 * between two row layouts by each item's index. getView inflates a row only when no recycled view
 * is supplied, and stores the row's title TextView in a ViewHolder tag. On every call it then
 * fills in the title, with non-breaking spaces, and the icon. When IntroActivity.DEBUG_MARK is
 * off, the row whose title matches the necon_debug string is drawn in light grey without an icon.
 */
package com.teltevex.necon.drawer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter
{
	private static final int MENU_ROOT_LAYOUT = 0;
	private static final int MENU_DIFF_LAYOUT = 1;
	private Context mContext;
	/**
	 * Held by reference, not copied; setDrawerItems swaps the reference and notifies the list so
	 * rows are rebuilt.
	 */
	private ArrayList<DrawerItem> mItems;
	private static final int[]  mLayouts = { R.layout.drawer_list_item0, R.layout.drawer_list_item };
	private LayoutInflater mInflater;

	public DrawerListAdapter(Context context,ArrayList<DrawerItem> items)
	{
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setDrawerItems(ArrayList<DrawerItem> items)
	{
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids do not stay with an item across setDrawerItems.
		return position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Only the MainActivity.MENU_NECON item uses drawer_list_item0 (type 0); every other item
		// uses drawer_list_item (type 1). Both values stay below getViewTypeCount, which is 2.
		return mItems.get(position).getIndex() == MainActivity.MENU_NECON ? MENU_ROOT_LAYOUT : MENU_DIFF_LAYOUT;
	}

	@Override
	public int getViewTypeCount() 
	{
		return mLayouts.length;
	}
	
	private class ViewHolder
	{
		TextView textView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = new ViewHolder();
		
		int type = getItemViewType(position);
		if (type == MENU_ROOT_LAYOUT)
		{
			if (convertView == null)
			{
					convertView = mInflater.inflate(mLayouts[MENU_ROOT_LAYOUT], parent, false);
					holder.textView = (TextView) convertView.findViewById(R.id.drawer_list_title);
					convertView.setTag(holder);
			}
		}
		else
		{
			if (convertView == null)
			{
					convertView = mInflater.inflate(mLayouts[MENU_DIFF_LAYOUT], parent, false);
					holder.textView = (TextView) convertView.findViewById(R.id.drawer_list_title);
					convertView.setTag(holder);
			}
		}
		
		holder = (ViewHolder)convertView.getTag();

		String title = mItems.get(position).getTitle();

		try {
			// Non-breaking spaces stop the TextView from wrapping the title at its spaces.
			title = title.replace(" ", "\u00A0");
		} catch (Exception e) {
			MLog.w(Log.getStackTraceString(e));
		}

		holder.textView.setText(title);
		holder.textView.setCompoundDrawablesWithIntrinsicBounds(mItems.get(position).getIcon(), 0, 0, 0);

		if(!IntroActivity.DEBUG_MARK)
		{
			if(mItems.get(position).getTitle().equals(mContext.getString(R.string.necon_debug)))
			{	
				holder.textView.setTextColor(Color.rgb(236, 236, 236));
				holder.textView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
		}
		
		return convertView;
	}
}
