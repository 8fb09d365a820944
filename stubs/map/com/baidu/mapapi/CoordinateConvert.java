/* Stand-in for the Baidu map SDK (not served by any registry): converts GCJ-02 coordinates to
 * BD-09 with the published formula. */
package com.baidu.mapapi;

import android.os.Bundle;

public class CoordinateConvert {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static Bundle fromGcjToBaidu(GeoPoint point) {
		double x = point.getLongitudeE6() / 1E6;
		double y = point.getLatitudeE6() / 1E6;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		Bundle b = new Bundle();
		b.putInt("x", (int) Math.round((z * Math.cos(theta) + 0.0065) * 1E6));
		b.putInt("y", (int) Math.round((z * Math.sin(theta) + 0.006) * 1E6));
		return b;
	}

	public static GeoPoint bundleDecode(Bundle b) {
		return new GeoPoint(b.getInt("y"), b.getInt("x"));
	}
}
