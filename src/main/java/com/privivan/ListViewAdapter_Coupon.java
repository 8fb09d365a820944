/*
 * Binds coupon entries held by a Channel to rows of the item_coupon layout, and passes a row's
 * delete tap to F.sendMessage with the handler, PCenterActivity.DELETE_FAV_COUPON and the row
 * position. The row count and the row data both come from the shared Channel, so itemList must
 * hold every position below getSize(). Header images come from AsyncImageLoader. A drawable it
 * returns is applied at once. A later callback finds the row again through its URL tag in the
 * ListView.
 */
package com.privivan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovik.Channel;
import com.welrovik.F;
import com.welrovik.Item_Coupon;
import com.welrovik.R;

public class ListViewAdapter_Coupon extends BaseAdapter {

	private LayoutInflater mInflater;
	private ListView mListView = null;
	private Channel mChannel;
	/**
	 * getView reads this when a row is bound, so a change shows only on rows bound after it.
	 */
	public  boolean editMode;
	Handler handler;
	private AsyncImageLoader asyncImageLoader;

	public void setEditMode(boolean EditMode) {
		editMode = EditMode;
	}
	
	public ListViewAdapter_Coupon(Context context,ListView listView,Channel channel,boolean beEdit,Handler h)   
    {   
		this.mInflater = LayoutInflater.from(context);
		this.mListView = listView;
		this.mChannel = channel; 
		this.editMode = beEdit;
		this.handler = h;
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}
    } 
	
	/**
	 * Any exception here, such as a null mChannel, is printed and the list reports zero rows.
	 */
	public int getCount() {
		int now = 0;
		try {
			F.ot(" mChannel.nowSize:" + mChannel.getSize());
			now = mChannel.getSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return now;
	}

	/**
	 * A failed lookup falls back to the boxed position, so on a 3-item list getItem(5) returns the
	 * Integer 5.
	 */
	public Object getItem(int position) {
		Object o = position ;
		try {
			o=mChannel.itemList.get(position);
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
			convertView = mInflater.inflate(R.layout.item_coupon, null);
		}
		FoodHolder holder = new FoodHolder();
		holder.Image = (ImageView) convertView.findViewById(R.id.image_food); 
		holder.Restaurant = (TextView) convertView.findViewById(R.id.TextView_Restaurant);
		holder.food = (TextView) convertView.findViewById(R.id.TextView_Food);
		holder.date = (TextView) convertView.findViewById(R.id.text_endTime);
		holder.button = (Button) convertView.findViewById(R.id.button_dele);
		// A focusable button inside a row stops the ListView from getting the row's item clicks,
		// so focus is turned off here.
		holder.button.setFocusable(false);
		holder.button.setFocusableInTouchMode(false);
		F.ot("mChannel.itemList.size()="+mChannel.itemList.size());
		Item_Coupon item = mChannel.itemList.get(position);
		holder.Restaurant.setText(item.restaurantName);
		holder.food.setText(item.couponTitle);
		holder.date.setText(item.expireDate); 
		if(!F.isNull(item.headImage)){
			// the tag lets the async callback find this view once the image arrives
			holder.Image.setTag(item.headImage);
			Drawable cachedImage = null;
			try {
				cachedImage = asyncImageLoader.loadDrawable(item.headImage, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// The search runs when the callback fires. If the row has been recycled
						// for another coupon, its tag differs, null comes back and the image is
						// not applied.
						ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setBackgroundDrawable(imageDrawable);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A non-null return is applied right away. Otherwise the row waits for the callback
			// above.
			if (cachedImage != null) {
				holder.Image.setBackgroundDrawable(cachedImage);				
			}
		}
		
		// This is the foreground image, drawn over the header set as background. An intValue of 0
		// picks the item_food_over_null variant.
		if(item.intValue==0){
			holder.Image.setImageResource(R.drawable.item_food_over_null);
		}else{
			holder.Image.setImageResource(R.drawable.item_food_over);
		}
		
		if(editMode){
			holder.button.setVisibility(View.VISIBLE);
		}else{
			holder.button.setVisibility(View.GONE);
		}
		// The listener is replaced on every bind, so the captured position always matches the
		// coupon now shown in this row.
		holder.button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				F.sendMessage(handler, PCenterActivity.DELETE_FAV_COUPON, position);
			}
		});
		F.ot("q8");
		return convertView;
	}
	
	public class FoodHolder{
		public ImageView Image;
		public TextView Restaurant;
		public TextView food;
		public TextView date;
		public Button button;
	}

}
