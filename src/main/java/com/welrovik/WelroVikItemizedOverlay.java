/*
 * Baidu map overlay that keeps its own item list and serves it to ItemizedOverlay through
 * createItem and size. addOverlay calls populate after each add so that the base class reads the
 * new item. A tap dismisses any earlier bubble and shows a fresh one with the item's title above
 * its point.
 */
package com.welrovik;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;

/**
 * 地图上的标记: each item is drawn with the marker; a tap shows its title in a bubble (map_pop).
 */
public class WelroVikItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	private MapView mMapView;
	private PopupWindow popup;

	public WelroVikItemizedOverlay(Drawable defaultMarker, Context context, MapView mapView) {
		// boundCenterBottom puts the marker's bottom centre on the point; a null marker passes
		// through as null.
		super(defaultMarker == null ? null : boundCenterBottom(defaultMarker));
		mContext = context;
		mMapView = mapView;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		if (popup != null)
			popup.dismiss();
		TextView bubble = (TextView) LayoutInflater.from(mContext).inflate(R.layout.map_pop, null);
		bubble.setText(item.getTitle());
		popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setOutsideTouchable(true);
		Point p = mMapView.getProjection().toPixels(item.getPoint(), null);
		int[] origin = new int[2];
		mMapView.getLocationInWindow(origin);
		// The projected pixel is relative to the map, so the map's window origin is added, and the
		// bubble is raised 70 dip above the point.
		popup.showAtLocation(mMapView, Gravity.LEFT | Gravity.TOP, origin[0] + p.x, origin[1] + p.y - WelroVik.dip2px(70));
		return true;
	}
}
