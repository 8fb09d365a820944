/*
 * Renders the shared Results for the city-wide screen, one row per restaurant up to
 * results.nowSize. Each row shows the name, star rating, food style, average cost and promotion
 * and menu flags. It also loads a thumbnail through AsyncImageLoader. The ImageView is tagged with
 * its URL so the asynchronous callback can find the matching view in the ListView.
 */
package com.welrovik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privivan.AsyncImageLoader;

/**
 * 自定义 ListView 适配器。
 */
public class WholeCityAdapter extends BaseAdapter{
	
	private Results results;
	/**
	 * Kept so image callbacks can find a row's image view by its URL tag.
	 */
	private ListView listView;
	private LayoutInflater mInflater;
	private AsyncImageLoader asyncImageLoader;
	
	public WholeCityAdapter(Context context, Results results, final ListView listView) {
		this.results = results;
		mInflater = LayoutInflater.from(context);
		this.listView = listView;
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}
	}
	
	@Override
	public int getCount() {
		// Uses nowSize rather than lists.size, so only the entries the owning activity has
		// published are shown.
		return results.nowSize;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Restaurant.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView name;
		public RatingBar rating;
		public TextView type;
		public TextView price;
		public ImageView has_information;
		public ImageView has_menu;
		public ImageView image;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			View row = mInflater.inflate(R.layout.item_whole_city_list, null);
			ViewHolder holder = new ViewHolder();
			
			holder.name = (TextView) row.findViewById(R.id.name);
			holder.rating = (RatingBar) row.findViewById(R.id.ratingbar);
			holder.type = (TextView) row.findViewById(R.id.type);
			holder.price = (TextView) row.findViewById(R.id.price);
			
			holder.has_information = (ImageView) row.findViewById(R.id.has_information);
			holder.has_menu = (ImageView) row.findViewById(R.id.has_menu);
			holder.image = (ImageView) row.findViewById(R.id.image);
			row.setTag(holder);
			
			Restaurant restaurant = results.lists.get(position);
			
			if(restaurant.restaurantImage != null){
				// The thumbnail URL is derived from the first image, so "x/pic.jpg" becomes
				// "x/pic_tn.jpg"; a non-null image list must hold at least one entry.
				String thumbnailUrl = restaurant.restaurantImage.get(0).replace(".jpg","_tn.jpg");
				holder.image.setTag(thumbnailUrl);
				Drawable cachedImage = asyncImageLoader.loadDrawable(thumbnailUrl,new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// Looks the view up by tag instead of keeping holder.image, so a drawable
						// that arrives after the view is re-tagged or gone finds null and is
						// dropped.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
						if(imageViewByTag != null){
							imageViewByTag.setBackgroundDrawable(imageDrawable);
						}
					}

				});
				
				// Null means the image is not cached yet, so the app icon shows until the callback
				// fills it in.
				if(cachedImage == null){
					holder.image.setBackgroundResource(R.drawable.icon);
				}else{
					holder.image.setBackgroundDrawable(cachedImage);
				}
			}
			
			holder.name.setText(restaurant.name);
			holder.rating.setRating(restaurant.startNum);
			// A name from WelroVik.foods for foodStyleID wins and is written back into the
			// restaurant; otherwise the existing foodStyle is shown, and if both are null the text
			// is left untouched.
			if (WelroVik.foods.get(restaurant.foodStyleID) != null || restaurant.foodStyle != null) {
				if (WelroVik.foods.get(restaurant.foodStyleID) != null)
					restaurant.foodStyle = WelroVik.foods.get(restaurant.foodStyleID);
				holder.type.setText(restaurant.foodStyle);
			}
			// -1 marks an unknown average cost, which is shown as empty text.
			if (restaurant.averageCost != -1) {
				holder.price.setText("人均:$" + String.valueOf(restaurant.averageCost));
			} else {
				holder.price.setText("");
			}
			
			if (restaurant.hasPromotion) {
				holder.has_information.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space, so the rest of the row does not shift.
				holder.has_information.setVisibility(View.INVISIBLE);
			}
			if (restaurant.hasMenu) {
				holder.has_menu.setVisibility(View.VISIBLE);
			} else {
				holder.has_menu.setVisibility(View.INVISIBLE);
			}
		
		return row;
	}
}
