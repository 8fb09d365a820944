/*
 * Supplies one image per URL to a gallery view, loading each picture through AsyncImageLoader.
 * getView tags the ImageView with its URL, and the load callback looks the view up by that tag
 * inside galleryView. A picture arriving after the view was reused for another URL therefore finds
 * no match and is not applied.
 */
package com.welbelix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welrovik.R;
import com.privivan.AsyncImageLoader;

public class Adapter_Gallrey_Coupon extends BaseAdapter {
	private LayoutInflater mInflater;

	private String[] mImageUrls;
	private View galleryView;
	private AsyncImageLoader asyncImageLoader;
	

	public Adapter_Gallrey_Coupon(Context context, String[] imageUrls,View gallView) {
		mInflater = LayoutInflater.from(context);
		mImageUrls = imageUrls;
		galleryView =gallView;
		if (asyncImageLoader == null) {
            asyncImageLoader = new AsyncImageLoader();
        }
	}

	public int getCount() {
			return mImageUrls.length;
	}

	/**
	 * Items are identified by position only; no URL or drawable is returned.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_gallrey, null);
			
		} 
		ImageView imageview = (ImageView) convertView.findViewById(R.id.image);
		convertView.setTag(imageview);
		imageview.setTag(mImageUrls[position]);
		Drawable cachedImage = asyncImageLoader.loadDrawable(mImageUrls[position], new AsyncImageLoader.ImageCallback() {

            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
            		ImageView imageViewByTag = (ImageView) galleryView.findViewWithTag(imageUrl);
                    if (imageViewByTag != null) {
                    	imageViewByTag.setBackgroundDrawable(imageDrawable);
                    }
           }
        });

       // A null cached image clears the background, so a recycled view does not keep the previous
       // URL's picture while the new one loads.
       imageview.setBackgroundDrawable(cachedImage);
        
		return convertView;
	}

}
