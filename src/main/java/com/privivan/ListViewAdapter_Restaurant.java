/*
 * Binds restaurants from a ChannelRestaurants to item_restaurant rows, each showing name, rating,
 * average cost, food style and two flag icons. The row's button passes the handler and position to
 * F.sendMessage, with OPEN_RESTAURANT normally and DELE_FAV_RESTAURANT in edit mode. Edit mode
 * starts off, because the constructor leaves editMode false, and stays off until setEditMode turns
 * it on.
 */
package com.privivan;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welrovik.F;
import com.welrovik.R;

public class ListViewAdapter_Restaurant extends BaseAdapter {

	private LayoutInflater mInflater;
	private ChannelRestaurants mChannel;
	private boolean editMode;
	private Handler mHandler;

	public ListViewAdapter_Restaurant(Context context, Handler handler,ListView listView,
			ChannelRestaurants channel){
		mInflater = LayoutInflater.from(context);
		mChannel = channel;
		mHandler = handler;
	}
	
	public void setEditMode(boolean EditMode) {
		editMode = EditMode;
	}

	/**
	 * nowSize is read directly as the row count and falls to 0 if the read throws. getView reads
	 * listRestaurants at every position below it.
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

	public Object getItem(int position) {
		Object o = position;
		try {
			o = mChannel.listRestaurants.get(position);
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
			convertView = mInflater.inflate(R.layout.item_restaurant, null);
		}
		RestaurantHolder holder = new RestaurantHolder();
		holder.rateView = (RatingBar) convertView.findViewById(R.id.ratingbar);
		holder.titleView = (TextView) convertView.findViewById(R.id.res_name);
		holder.averageCost = (TextView) convertView.findViewById(R.id.text_persion);
		holder.resType = (TextView) convertView.findViewById(R.id.res_type);
		holder.detailBtn = (Button) convertView.findViewById(R.id.button_detail);

		Item_Restaurant item = mChannel.listRestaurants.get(position);

		holder.titleView.setText(item.restaurantName);
		holder.rateView.setRating(item.userRemarkScore);
		
		// A zero or negative cost blanks the field. Otherwise the text is the label, then the
		// currency symbol, then the number, so symbol "¥" with cost 35 gives "人均：¥35".
		if (item.averageCost<=0) {
			holder.averageCost.setText("");
		} else {
			holder.averageCost.setText("人均："+ item.currencySymbol + item.averageCost);
		}

		holder.resType.setText(item.foodStyle);

		ImageView mark = (ImageView) convertView.findViewById(R.id.image_mark);
		ImageView sun = (ImageView) convertView.findViewById(R.id.image_sun);
			
		// Only a flag of exactly 1 shows an icon. INVISIBLE, unlike GONE, keeps the icon's space
		// in the layout.
		if (item.promotionFlag == 1) {
				mark.setVisibility(View.VISIBLE);
			} else {
				mark.setVisibility(View.INVISIBLE);
			}
			
			if (item.menuFlag == 1) {
				sun.setVisibility(View.VISIBLE);
			} else {
				sun.setVisibility(View.INVISIBLE);
			}
			
		// The icon is chosen at bind time, but the click handler reads editMode when tapped, so
		// the two can differ until the row is bound again.
		if(editMode){
			holder.detailBtn.setBackgroundResource(R.drawable.dele);
		}else{
			holder.detailBtn.setBackgroundResource(R.drawable.arrow_green);
		}
		// Turning off focus lets the ListView still receive item clicks for the row.
		holder.detailBtn.setFocusable(false);
		holder.detailBtn.setFocusableInTouchMode(false);
		holder.detailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(editMode)
					F.sendMessage(mHandler, PCenterActivity.DELE_FAV_RESTAURANT,position);
				else{
					F.sendMessage(mHandler, PCenterActivity.OPEN_RESTAURANT,position);
				}
			}
		});
		return convertView;
	}

	public class RestaurantHolder {
		public TextView titleView;
		public RatingBar rateView;
		public Button detailBtn;
		public TextView averageCost;
		public TextView resType;
	}
}
