/*
 * Renders the coupons of one Channel for the recommendations list: position 0 uses a larger
 * featured layout and every other row uses the regular coupon layout. Counts and items are read
 * directly from the Channel's itemList on each call. Both row kinds tag their ImageView with the
 * headImage URL and pass that URL to AsyncImageLoader. The callback searches mListView for the
 * tag, so a picture lands only on a row still attached to the list.
 */
package com.welbelix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovik.Channel;
import com.welrovik.F;
import com.welrovik.Item_Coupon;
import com.welrovik.R;
import com.privivan.AsyncImageLoader;

public class Adapter_Recom extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private Channel mChannel;
	public boolean editMode = false;
	
	private View mListView;
	private AsyncImageLoader asyncImageLoader;
	Handler handler;
	
	public void setEditMode(boolean canEdit){
		editMode = canEdit;
	}
	
	public Adapter_Recom(Context context, Channel channel,boolean beEdit,Handler h,View listView){
		mInflater = LayoutInflater.from(context);
		mChannel = channel;
		editMode = beEdit;
		mListView=listView;
		handler=h;
		 if (asyncImageLoader == null) {
	            asyncImageLoader = new AsyncImageLoader();
	        }
	}

	/**
	 * A null Channel or itemList, or any other exception, counts as 0 rows, so the list shows
	 * empty instead of failing.
	 */
	@Override
	public int getCount() {
		int size;
		try {
			F.ot("mChannel.itemList.size()"+mChannel.itemList.size());
			size=mChannel.itemList.size();
		} catch (Exception e) {
			e.printStackTrace();
			size=0;
		}
		return size;
	}

	/**
	 * An index outside itemList, or a null Channel, returns the position boxed as an Integer, so
	 * the result is not always an Item_Coupon.
	 */
	@Override
	public Object getItem(int position) {
		Object o;
		try {
			F.ot("");
			o=mChannel.itemList.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			o=position;
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Groups the views of a regular row; getView fills one per call and does not store it on the
	 * view.
	 */
	public class CouponHolder{
		public ImageView Image;
		public TextView Restaurant;
		public TextView food;
		public TextView date;
		public Button button;

	}
	/**
	 * Inflates a new row on every call and ignores convertView, so a row of the other layout is
	 * never filled with the wrong fields. Example: position 0 gets item_recom_first, and positions
	 * 1 and up get item_coupon.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;

		if(position==0){
			view = mInflater.inflate(R.layout.item_recom_first, null);
			TextView Restaurant = (TextView)view.findViewById(R.id.textView_Restaurant);
			Restaurant.setText(mChannel.itemList.get(position).restaurantName);

			TextView coupon=(TextView)view.findViewById(R.id.textView_Coupon);
			coupon.setText(mChannel.itemList.get(position).couponTitle);	
		
			ImageView Image = (ImageView) view.findViewById(R.id.imageView_img);
			F.ot("Image:"+Image);
			F.ot("mChannel:"+mChannel);
			F.ot("mChannel.itemList.size():"+mChannel.itemList.size());
			F.ot("mChannel.itemList.get(position).headImage:"+mChannel.itemList.get(position).headImage);

			Image.setTag(mChannel.itemList.get(position).headImage);
			Drawable cachedImage = 
					asyncImageLoader.loadDrawable(mChannel.itemList.get(position).headImage, new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							// findViewWithTag returns the first matching view, so when two rows
							// share one headImage URL only one of them may receive the picture.
							ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setBackgroundDrawable(imageDrawable);
							}
						}
					});
			// With no cached drawable, default_bg shows until the callback, if it finds the tagged
			// view, replaces it.
			if(cachedImage == null){
				Image.setBackgroundResource(R.drawable.default_bg);
			}else{
				Image.setBackgroundDrawable(cachedImage);
			}

			
			TextView date = (TextView)view.findViewById(R.id.textView_date);
			date.setText(mChannel.itemList.get(position).expireDate);
			
		}else {
			F.ot("------item_coupon----------");
			view = mInflater.inflate(R.layout.item_coupon, null);
			CouponHolder holder=new CouponHolder();
			holder.Image=(ImageView) view.findViewById(R.id.image_food);
			
			holder.Restaurant = (TextView)view.findViewById(R.id.TextView_Restaurant);
			F.ot("holder.Restaurant:"+holder.Restaurant);
			holder.food=(TextView)view.findViewById(R.id.TextView_Food);
			
			holder.date = (TextView)view.findViewById(R.id.text_endTime);

			Item_Coupon item=mChannel.itemList.get(position);
			F.ot("holder.Restaurant:"+holder.Restaurant);
			F.ot("item.restaurantName:"+item.restaurantName);
			holder.Restaurant.setText(item.restaurantName);
			F.ot("holder.food:"+holder.food);
			F.ot("item.couponTitle:"+item.couponTitle);

			holder.food.setText(item.couponTitle);
			
			holder.date.setText(item.expireDate);
			ImageView Image=(ImageView) view.findViewById(R.id.image_food);
			Image.setTag(mChannel.itemList.get(position).headImage);
			Drawable cachedImage = 
					asyncImageLoader.loadDrawable(mChannel.itemList.get(position).headImage, new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setBackgroundDrawable(imageDrawable);
							}
						}
					});
			if(cachedImage == null){
				Image.setBackgroundResource(R.drawable.default_bg);
			}else{
				Image.setBackgroundDrawable(cachedImage);
			}
			
		}
		F.ot("q8");
		return view;
	}
	
}
