/*
 * Shows saved locations from a ChannelLocation as rows with a name, a coordinate pair and one
 * button. The button's icon and its action depend on editMode. A tap passes the handler and the
 * row position to F.sendMessage, with DELE_FAV_LOCATION in edit mode and OPEN_LOCATION otherwise.
 */
package com.privivan;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovik.F;
import com.welrovik.R;

public class ListViewAdapter_Location extends BaseAdapter {

	public boolean editMode;
	private LayoutInflater mInflater;
	private ChannelLocation mChannel;
	private Context mContext;
	Handler mHandler;

	public void setEditMode(boolean EditMode) {
		editMode = EditMode;
	}

	public ListViewAdapter_Location(Context context,ListView listView, ChannelLocation channel,
			boolean beEdit, Handler h) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mChannel = channel;
		this.editMode = beEdit;
		this.mHandler = h;
	}

	/**
	 * nowSize is the channel's own count, read directly, and getView reads listLocation at every
	 * position below it.
	 */
	public int getCount() {
		int now = 0;
		try {
			now = mChannel.nowSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return now;
	}

	/**
	 * A failed lookup returns the boxed position instead of an item.
	 */
	public Object getItem(int position) {
		Object o = position;
		try {
			o = mChannel.listLocation.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_location, null);
		}
		LocationHolder holder = new LocationHolder();
		holder.name = (TextView) convertView.findViewById(R.id.location_name);
		holder.longitude = (TextView) convertView
				.findViewById(R.id.location_point);
		holder.button = (Button) convertView.findViewById(R.id.button_detail);

		// The icon follows editMode at bind time, but the listener below checks editMode when
		// tapped. After setEditMode, a row not yet rebound shows the old icon but acts in the new
		// mode.
		if (editMode) {
			holder.button.setBackgroundResource(R.drawable.dele);
		} else {
			holder.button.setBackgroundResource(R.drawable.arrow_blue);
		}
		// A focusable button would keep the ListView from getting item clicks for this row.
		holder.button.setFocusable(false);
		holder.button.setFocusableInTouchMode(false);
		Item_Location item = mChannel.listLocation.get(position);
		holder.name.setText(item.name);
		// The view held in holder.longitude shows both coordinates joined by a comma, so coor
		// {116.4, 39.9} reads "116.4,39.9".
		holder.longitude.setText(item.coor[0] + "," + item.coor[1]);
		holder.button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editMode)
					F.sendMessage(mHandler, PCenterActivity.DELE_FAV_LOCATION,
							position);
				else {
					F.sendMessage(mHandler, PCenterActivity.OPEN_LOCATION,
							position);
				}
			}
		});

		return convertView;
	}

	public class LocationHolder {
		public TextView name;
		public TextView latitude;
		public TextView longitude;
		public Button button;
	}

}
