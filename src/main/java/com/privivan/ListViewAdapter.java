/*
 * Adapts the item list of a Channel to a ListView: the count and items come from channel.itemList,
 * and each row's id is its position.
 */
package com.privivan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.welrovik.Channel;

public class ListViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater; // 视图容器

	private Context mContext;

	private Channel mChannel;

	private ListView mListView;
	private AsyncImageLoader asyncImageLoader;
	private String channelType;

	public ListViewAdapter(Context context, ListView listView,
			Channel channel) {

		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mListView = listView;
		this.mChannel = channel;
		if (asyncImageLoader == null)
			asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return mChannel.itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Starts as the boxed position, so if the list lookup throws, the error is printed and the
		// position itself is returned instead of an item.
		Object rst = position;
		try {
			rst = mChannel.itemList.get(position);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rst;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		return convertView;
	}
	
}
