/*
 * Exercises GPSActivity under Robolectric: fixes are pushed through the shadow LocationManager,
 * the map's first overlay holds the markers, and its centre is read in micro-degrees. Confirming a
 * point writes coordinates to static WelroVik fields that the home screen then uses for a nearby
 * search. Other tests cover the failed-fix path, a restaurant's shifted marker, favourite places,
 * the favourite-pick mode and the rules of isBetterLocation.
 */
package com.welrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.privivan.PCenterActivity;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends AppCase {
	/**
	 * Builds a Location from a provider, a position, a timestamp in ms and an accuracy in metres,
	 * the inputs isBetterLocation weighs.
	 */
	private static Location fix(String provider, double lat, double lng, long time, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	private static void feed(Location l) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation hands the fix to the LocationManager listeners the activity has
		// registered.
		shadowOf(lm).simulateLocation(l);
	}

	private static WelroVikItemizedOverlay markers(GPSActivity map) {
		// The cast takes overlay 0 as the marker overlay; in favourite mode there are no overlays
		// and get(0) would throw.
		return (WelroVikItemizedOverlay) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(0);
	}

	private static GeoPoint center(GPSActivity map) {
		return ((MapView) map.findViewById(R.id.mapview)).getMapCenter();
	}

	@Test
	public void locatedPointIsSearchedNearby() throws Exception {
		HomeActivity home = launchHome();
		home.findViewById(R.id.btn_gps).performClick();
		Intent intent = nextStarted();
		assertEquals(GPSActivity.class.getName(), intent.getComponent().getClassName());
		GPSActivity map = Robolectric.buildActivity(GPSActivity.class, intent).setup().get();
		assertEquals("定位中...", String.valueOf(shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertEquals("上次搜寻位置", markers(map).getItem(0).getTitle());
		feed(fix(LocationManager.GPS_PROVIDER, 31.188, 121.437, System.currentTimeMillis(), 20));
		settle();
		// 31.188 degrees times 10^6 gives 31188000, the E6 form GeoPoint keeps, so the map
		// re-centred on the fed fix.
		assertEquals(31188000, center(map).getLatitudeE6());
		assertTrue(WelroVik.isGetLocationOK);
		map.findViewById(R.id.btn_confirm).performClick();
		assertTrue(map.isFinishing());
		assertEquals(31.188, WelroVik.previous_Latitude, 1e-6);
		assertEquals(121.437, WelroVik.Longitude, 1e-6);

		comeBack();
		settle();
		assertTrue(server.calls.contains("getRestaurantIDsByCenterAndScope"));
		ListView list = home.findViewById(R.id.home_list);
		HomeListViewAdapter adapter = (HomeListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(adapter.isNearByMode);
		// Position 0 is the whole-city-delivery row, read through getView because the adapter sits
		// inside a header adapter.
		assertEquals(getString(R.string.whole_city_delivery), ((TextView) adapter.getView(0, null, list)).getText().toString());
		List<String> rows = rows(home);
		assertEquals(25, rows.size());
		// Rows are |-separated strings whose fourth field holds the distance; the loop below
		// strips its prefix and km suffix to parse it, e.g. 0.3, and compares it with 3.0.
		assertTrue(rows.get(0), rows.get(0).endsWith("|约0.3公里"));
		// the radius is the last scope, 3 km: what lies 3.6 km away is not listed
		for (String r : rows)
			assertTrue(r, Float.valueOf(r.split("\\|")[3].replace("约", "").replace("公里", "")) <= 3.0f);
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void noFixOffersTheLocationSettings() throws Exception {
		ActivityController<GPSActivity> c = Robolectric.buildActivity(GPSActivity.class).setup();
		GPSActivity map = c.get();
		((TimerTask) ReflectionHelpers.getField(map, "task")).run();
		// Running the task field directly, with no fix fed, takes the failure branch at once
		// instead of waiting for its timer; settle then brings up the dialog.
		settle();
		AlertDialog tips = dialog("定位失败");
		assertNotNull(tips);
		press(tips, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		// The back-to-origin button re-centres on these static coordinates: 31.2 becomes 31200000
		// in E6.
		WelroVik.Latitude = 31.2;
		WelroVik.Longitude = 121.4;
		map.findViewById(R.id.btn_back_org).performClick();
		assertEquals(31200000, center(map).getLatitudeE6());
		map.onBackPressed();
		assertTrue(map.isFinishing());
		c.destroy();
	}

	@Test
	public void aFixBeforeTheCheckShowsNoFailure() throws Exception {
		GPSActivity map = Robolectric.buildActivity(GPSActivity.class).setup().get();
		// A network fix with 100 m accuracy arrives before the check runs, and that alone keeps
		// the failure dialog away.
		feed(fix(LocationManager.NETWORK_PROVIDER, 31.19, 121.44, System.currentTimeMillis(), 100));
		settle();
		((TimerTask) ReflectionHelpers.getField(map, "task")).run();
		settle();
		assertNull(dialog("定位失败"));
	}

	@Test
	public void restaurantIsShownAtItsConvertedPosition() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPSActivity.class);
		intent.putExtra("isRestaurant", true);
		intent.putExtra("name", "老王茶餐厅");
		intent.putExtra("latitude", 31.19);
		intent.putExtra("longitude", 121.44);
		GPSActivity map = Robolectric.buildActivity(GPSActivity.class, intent).setup().get();
		assertFalse(visible(map, R.id.btn_confirm));
		assertFalse(visible(map, R.id.iv_cross));
		assertFalse(visible(map, R.id.tips));
		assertEquals("老王茶餐厅", text(map, R.id.title));
		// Worked: 31.19 + 0.006 = 31.196 and 121.44 + 0.0065 = 121.4465; dividing the E6 values by
		// 1000 truncates them to 31196 and 121446 and tolerates small conversion error.
		GeoPoint p = markers(map).getItem(0).getPoint();
		// BD-09 lies about 0.006 north and 0.0065 east of GCJ-02 here
		assertEquals(31196, p.getLatitudeE6() / 1000);
		assertEquals(121446, p.getLongitudeE6() / 1000);
		assertEquals("老王茶餐厅", markers(map).getItem(0).getTitle());
		map.findViewById(R.id.btn_back).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void favouritePlacesAreMarkedWhenLoggedIn() throws Exception {
		PCenterActivity.saveUserLogOn(1001, "demo@takeout.example", "123456", RuntimeEnvironment.getApplication());
		server.call("addFavouriteLocation", new JSONObject().put("userID", 1001).put("label", "公司")
				.put("longitude", 121.44).put("latitude", 31.19));
		GPSActivity map = Robolectric.buildActivity(GPSActivity.class).setup().get();
		settle();
		// Index 0 is the last-search marker and index 1 the favourite; unlike the restaurant, the
		// favourite keeps its raw 31.19, i.e. 31190000.
		assertEquals(2, markers(map).size());
		assertEquals("公司", markers(map).getItem(1).getTitle());
		assertEquals(31190000, markers(map).getItem(1).getPoint().getLatitudeE6());
	}

	@Test
	public void favouriteModeStoresOnlyThePickedPlace() throws Exception {
		WelroVik.Latitude = 31.2;
		WelroVik.Longitude = 121.45;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPSActivity.class);
		intent.putExtra("isFavLocation", true);
		GPSActivity map = Robolectric.buildActivity(GPSActivity.class, intent).setup().get();
		assertTrue(((MapView) map.findViewById(R.id.mapview)).getOverlays().isEmpty());
		map.findViewById(R.id.btn_confirm).performClick();
		assertEquals(31.2, WelroVik.fav_Latitude, 1e-6);
		assertEquals(121.45, WelroVik.fav_Longitude, 1e-6);
		// In favourite mode only the fav_ fields change: previous_Latitude stays at -1 and nearby
		// search stays off.
		assertEquals(-1, WelroVik.previous_Latitude, 1e-6);
		assertFalse(WelroVik.isSearchNearBy);
	}

	@Test
	public void betterLocationRules() throws Exception {
		GPSActivity map = Robolectric.buildActivity(GPSActivity.class).setup().get();
		long now = System.currentTimeMillis();
		Location old = fix("gps", 31, 121, now, 50);
		assertTrue(map.isBetterLocation(old, null));
		// Cases against old (gps, 50 m, now): a fix 31 s newer wins even at 500 m, and one 31 s
		// older loses even at 5 m; within that window a more accurate fix wins even 1 s older, and
		// an equally accurate newer one wins even from another provider.
		assertTrue(map.isBetterLocation(fix("gps", 31, 121, now + 31000, 500), old));
		assertFalse(map.isBetterLocation(fix("gps", 31, 121, now - 31000, 5), old));
		assertTrue(map.isBetterLocation(fix("network", 31, 121, now - 1000, 10), old));
		assertTrue(map.isBetterLocation(fix("network", 31, 121, now + 1000, 50), old));
		// Newer but worse: gps at 200 m (150 worse, same provider) wins, network at 200 m loses,
		// gps at 300 m (250 worse) loses; an older and worse fix loses.
		assertTrue(map.isBetterLocation(fix("gps", 31, 121, now + 1000, 200), old));
		assertFalse(map.isBetterLocation(fix("network", 31, 121, now + 1000, 200), old));
		assertFalse(map.isBetterLocation(fix("gps", 31, 121, now + 1000, 300), old));
		assertFalse(map.isBetterLocation(fix("gps", 31, 121, now - 1000, 60), old));
	}
}
