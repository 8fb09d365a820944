/*
 * Loads pictures from URLs off the main thread and caches each decoded Drawable by URL through a
 * soft reference, which the garbage collector may clear under memory pressure. loadDrawable
 * answers from the cache while the reference holds; otherwise it starts an AsyncTask that runs
 * loadImageFromUrl in the background, then on the main thread caches the result and fires the
 * callback. A failed load logs, yields null and calls nothing back.
 */
package com.privivan;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.welrovik.F;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载网络图片: loadDrawable returns the cached Drawable at once, or null and calls back when
 * the picture has loaded.
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache;

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public AsyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Drawable>>();
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			// A key whose reference was cleared falls through to a new download, whose result
			// replaces the entry.
			Drawable drawable = imageCache.get(imageUrl).get();
			if (drawable != null) {
				return drawable;
			}
		}
		new AsyncTask<Void, Void, Drawable>() {
			@Override
			protected Drawable doInBackground(Void... params) {
				return loadImageFromUrl(imageUrl);
			}

			@Override
			protected void onPostExecute(Drawable drawable) {
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					imageCallback.imageLoaded(drawable, imageUrl);
				}
			}
		}.execute();
		return null;
	}

	public static Drawable loadImageFromUrl(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Drawable d = Drawable.createFromStream(is, "src");
			is.close();
			return d;
		} catch (Exception e) {
			F.ot("Load Image Failed:" + url);
			e.printStackTrace();
		}
		return null;
	}
}
