/* Stand-in for the Baidu map SDK (not served by any registry): moves and zooms its MapView. */
package com.baidu.mapapi;

public class MapController {
	private MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoom) {
		mapView.zoom = zoom;
		mapView.invalidate();
		return zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/**
	 * Jumps there at once; the map SDK animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
