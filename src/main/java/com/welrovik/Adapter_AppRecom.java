/*
 * Binds recommended apps to list rows. Each getView inflates a row, fills the name and
 * description, and asks AsyncImageLoader for the icon. The icon view's tag is set to the icon URL
 * so the load callback can search the list view passed to the constructor for whichever row now
 * shows that URL. The adapter reads the caller's list directly, so a change to that list shows
 * only after the caller notifies the adapter.
 */
package com.welrovik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivan.AsyncImageLoader;

import java.util.ArrayList;

/**
 * 推荐应用的ListAdapter
 */
public class Adapter_AppRecom extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<AppRecom> listRecom;
    private Handler handler;
    private AsyncImageLoader asyncImageLoader;
    private View mListView;

    public Adapter_AppRecom(Context context, ArrayList<AppRecom> lstRecom, Handler h, View lstView) {
        mInflater = LayoutInflater.from(context);
        this.listRecom = lstRecom;
        this.mListView = lstView;
        this.handler = h;
        asyncImageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        return this.listRecom.size();
    }

    @Override
    public Object getItem(int position) {
        return listRecom.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than AppRecom.appID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppHolder holder = new AppHolder();
        View convert = mInflater.inflate(R.layout.item_apprecom, null);
        holder.Image = (ImageView) convert.findViewById(R.id.imgHead);
        holder.Name = (TextView) convert.findViewById(R.id.txtName);
        holder.Desc = (TextView) convert.findViewById(R.id.txtDesc);
        AppRecom appRecom = listRecom.get(position);
        holder.Name.setText(appRecom.appName);
        holder.Desc.setText(appRecom.description);


        // Tagging with the URL lets the callback find the row later; the match uses equals on the
        // URL string.
        holder.Image.setTag(listRecom.get(position).headImage);
        Drawable cachedImage = asyncImageLoader.loadDrawable(listRecom.get(position).headImage,
                new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        // findViewWithTag returns null when no visible row carries this URL, for
                        // example after scrolling, and then the image is dropped.
                        ImageView imageViewByTag = (ImageView) mListView
                                .findViewWithTag(imageUrl);
                        if (imageViewByTag != null) {
                            imageViewByTag.setBackgroundDrawable(imageDrawable);
                        }
                    }
                });
        // A null return shows the default background until the callback sets the image; a non-null
        // one is used at once.
        if (cachedImage == null) {
            holder.Image.setBackgroundResource(R.drawable.default_bg);
        } else {
            holder.Image.setBackgroundDrawable(cachedImage);
        }
        return convert;
    }

    public class AppHolder {
        public ImageView Image;
        public TextView Name;
        public TextView Desc;
    }

}
