/* Stand-in for the Baidu map SDK (not served by any registry): a flat projection around the
 * map's centre, 256 pixels for the whole world at zoom 0. */
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double microDegreesPerPixel() {
		return 360e6 / (256.0 * Math.pow(2, mapView.zoom));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double scale = microDegreesPerPixel();
		out.x = mapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mapView.center.getLongitudeE6()) / scale);
		out.y = mapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mapView.center.getLatitudeE6()) / scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = microDegreesPerPixel();
		return new GeoPoint(mapView.center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) * scale),
				mapView.center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) * scale));
	}
}
