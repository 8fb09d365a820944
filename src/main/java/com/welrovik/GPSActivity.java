/*
 * Shows a Baidu map centred either on a restaurant passed in the Intent or on the user's position,
 * and lets the user pick a point by confirming the map centre. In restaurant mode it converts the
 * given coordinate from GCJ to Baidu coordinates and shows a single pin. Otherwise it opens a
 * loading dialog, starts a one-shot 20-second timer that posts MSG_CHECK_LOCATION to the handler,
 * and registers Baidu location updates that recentre the map and write each fix into WelroVik's
 * static fields. The listener stops updates after the first fix that isBetterLocation accepts, and
 * the handler later either shows the failure dialog or dismisses the loading dialog.
 * clickConfirmBtn writes the map centre into either WelroVik's current and previous fields or its
 * favourite fields.
 */
package com.welrovik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.privivan.ChannelLocation;
import com.privivan.Item_Location;
import com.privivan.PCenterActivity;
import com.privivan.Task_getFavLocation;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GPSActivity extends MapActivity {
	MapController mapController;
	MapView mapView;
	List<Overlay> mapOverlays;
	Drawable drawable;
	WelroVikItemizedOverlay itemizedOverlay;

	private TextView title;
	private Button btn_confirm;

	private boolean isRestaurant;

	private double latitude;
	private double longitude;

	private static final int ZOOM_LEVEL = 16;

	private boolean isGetLocation;

	private MKLocationManager locationManager;
	// 最小位置变化更新距离
	public static final int MIN_DISTANCE = 0;
	// 最小时间变化更新时间
	public static final int MIN_TIME = 4000;

	private Location mLocation;

	private ChannelLocation mChannelLocation;
	private boolean isFavLocation;

	// 对话框
	private static final int DLG_TIPS = 0;
	private static final int DLG_LOADING = 1;

	private static final int CHECK_INTERVAL = 30 * 1000;

	private static final int MSG_CHECK_LOCATION = 44;

	private Timer timer;
	private TimerTask task;

	/**
	 * Built in a field initializer, so it is bound to the main thread; the TimerTask runs on the
	 * Timer's own thread and therefore posts here instead of touching dialogs directly.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CHECK_LOCATION:
				// Both the per-screen flag and the global WelroVik flag must still be false before
				// the failure dialog is shown. A fix found on another screen counts as success.
				if (!isGetLocation && !WelroVik.isGetLocationOK) {
					// 取消上次dialog
					try {
						removeDialog(DLG_LOADING);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 弹出dialog
					try {
						showDialog(DLG_TIPS);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// 如果定位到了，即使已经弹出对话框也取消对话框
					try {
						removeDialog(DLG_LOADING);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// This case reads mChannelLocation, which is only created where the favourite locations
			// are requested (logged in and not a restaurant). It is therefore only safe after that.
			case Task_getFavLocation.SUCCESS:
				// Each item's coor holds longitude at index 0 and latitude at index 1, while
				// GeoPoint takes latitude first in microdegrees; coor {116.4, 39.9} becomes
				// GeoPoint(39900000, 116400000), and the int cast truncates toward zero.
				int size = mChannelLocation.listLocation.size();
				for (int i = 0; i < size; i++) {
					Item_Location item = mChannelLocation.listLocation.get(i);

					GeoPoint point = new GeoPoint(
							(int) (item.coor[1] * 1E6), (int) (item.coor[0] * 1E6));

					OverlayItem overlayItem = new OverlayItem(point, item.name, "");
					itemizedOverlay.addOverlay(overlayItem);
				}

				// The favourite pins are added to an overlay that is already attached, so the map
				// must be redrawn for them to appear.
				mapView.invalidate();

				break;
			}
		}
	};

	/**
	 * The field is set to null once updates are removed, which tells onDestroy there is nothing
	 * left to unregister.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
			// mLocation is only assigned in onCreate from the cached location info, so every fix
			// is compared against that one value; if it was null, the first fix is accepted.
			if (isBetterLocation(location, mLocation)) {
				try {
					removeDialog(DLG_LOADING);
					isGetLocation = true;
					WelroVik.isGetLocationOK = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 获得位置信息后，停止定位
				if (mLocationListener != null) {
					locationManager.removeUpdates(mLocationListener);
					mLocationListener = null;
				}
			}
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		super.initMapActivity(WelroVik.mBMapMan);

		mapView = (MapView) findViewById(R.id.mapview);
		title = (TextView) findViewById(R.id.title);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);

		Intent i = getIntent();
		isRestaurant = i.getBooleanExtra("isRestaurant", false);
		isFavLocation = i.getBooleanExtra("isFavLocation", false);

		if (isRestaurant) {
			// 如果是定位餐馆，去掉没用的控件
			findViewById(R.id.tips).setVisibility(View.GONE);
			findViewById(R.id.iv_cross).setVisibility(View.GONE);
			findViewById(R.id.btn_back_org).setVisibility(View.GONE);
			btn_confirm.setVisibility(View.GONE);

			title.setEms(8);
			title.setBackgroundResource(0);
			title.setText(i.getStringExtra("name"));

			// Missing extras default to 0, which would centre the map at latitude 0, longitude 0.
			latitude = i.getDoubleExtra("latitude", 0);
			longitude = i.getDoubleExtra("longitude", 0);

			drawable = this.getResources().getDrawable(R.drawable.dotplace);
		} else {
			// 如果是搜索周边，则定位当前位置
			showDialog(DLG_LOADING);

			// 启动定时器，20s后检查有没有获得到定位，如果没有，弹出对话框
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					Message msg = Message.obtain();
					msg.what = MSG_CHECK_LOCATION;
					handler.sendMessage(msg);
				}
			};
			// One-shot schedule: the check runs once, 20 000 ms after creation, and never repeats.
			timer.schedule(task, 20 * 1000);

			title.setEms(0);

			// The search mode starts from the previously searched position and uses the pin
			// drawable. The favourite mode starts from the current global position, leaves
			// drawable unset, and returns before any overlay is built.
			if (!isFavLocation) {
				latitude = WelroVik.previous_Latitude;
				longitude = WelroVik.previous_Longitude;

				drawable = this.getResources().getDrawable(R.drawable.pin);
			} else {
				latitude = WelroVik.Latitude;
				longitude = WelroVik.Longitude;
			}

			// 获取Location Manager
			locationManager = WelroVik.mBMapMan.getLocationManager();

			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);

			// The cached location info may be null; updateWithNewLocation ignores null, and
			// isBetterLocation then accepts any first fix.
			mLocation = locationManager.getLocationInfo();
			updateWithNewLocation(mLocation);

			registerLocationListener();
		}

		// 显示当前位置
		GeoPoint point = new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6));

		// Centring on latitude and longitude here replaces the centring done by the initial
		// updateWithNewLocation call. Later listener fixes still move the map.
		mapController = mapView.getController();
		mapController.setZoom(ZOOM_LEVEL);
		mapController.setCenter(point);

		// The favourite mode only needs the map centre for clickConfirmBtn, so no overlay or
		// favourite request is set up.
		if (isFavLocation) {
			return;
		}

		mapOverlays = mapView.getOverlays();
		itemizedOverlay = new WelroVikItemizedOverlay(drawable, this, mapView);

		// 显示当前位置
		OverlayItem overlayitem = null;

		if (isRestaurant) {
			// 保证地图中餐馆的位置正确
			Bundle b = CoordinateConvert.fromGcjToBaidu(point);
			point = CoordinateConvert.bundleDecode(b);
			mapController.setCenter(point);

			overlayitem = new OverlayItem(point, i.getStringExtra("name"), "");
		} else {
			overlayitem = new OverlayItem(point, "上次搜寻位置", "");
		}

		// 显示用户地址
		if (PCenterActivity.isLogIn(this) && !isRestaurant) {
			mChannelLocation = new ChannelLocation();
			Task_getFavLocation task = new Task_getFavLocation(
					mChannelLocation,
					PCenterActivity.user_id);
			task.execute(handler);
		}

		// The own-position pin is added before the overlay is attached. Favourite items from
		// Task_getFavLocation.SUCCESS are appended to the same overlay later.
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);
	}

	private void registerLocationListener() {
		locationManager.requestLocationUpdates(mLocationListener);
	}

	/**
	 * Every fix overwrites the global WelroVik position, even one that isBetterLocation later
	 * rejects.
	 */
	private void updateWithNewLocation(Location location) {
		// A null fix leaves both the globals and the map unchanged.
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();

			WelroVik.Latitude = lat;
			WelroVik.Longitude = lng;

			// 显示当前位置
			GeoPoint point = new GeoPoint(
					(int) (lat * 1E6), (int) (lng * 1E6));

			mapController = mapView.getController();
			mapController.setZoom(ZOOM_LEVEL);
			mapController.setCenter(point);
		}
	}

	/**
	 * The old fix is replaced when the new one is more than 30 000 ms newer, or has a smaller
	 * accuracy radius, or is newer and not less accurate, or is newer from the same provider and
	 * at most 200 m worse. Example: a fix 10 s newer with accuracy 150 against an old 50 gives
	 * accuracyDelta 100, so it is accepted only if both fixes share a provider.
	 */
	protected boolean isBetterLocation(Location location, Location loc) {
		if (loc == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - loc.getTime();
		boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
		boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
		boolean isNewer = timeDelta > 0;

		// If it's been more than thirty seconds since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer)
			return true;
		// If the new location is more than thirty seconds older, it must be worse
		else if (isSignificantlyOlder)
			return false;

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - loc.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				loc.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate)
			return true;
		else if (isNewer && !isLessAccurate)
			return true;
		else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider)
			return true;

		return false;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1,
			String provider2) {
		// Two null providers count as the same, and a null on only one side counts as different.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the timer stops a pending MSG_CHECK_LOCATION from trying to show a dialog
		// after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Skipped when the listener already removed itself after an accepted fix, or in restaurant
		// mode, where locationManager is never set.
		if (locationManager != null && mLocationListener != null) {
			try {
				locationManager.removeUpdates(mLocationListener);
				locationManager = null;
				mLocationListener = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		// The shared WelroVik map manager is stopped while this screen is hidden and started again
		// when it returns.
		if (WelroVik.mBMapMan != null) {
			WelroVik.mBMapMan.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (WelroVik.mBMapMan != null) {
			WelroVik.mBMapMan.start();
		}
		super.onResume();
	}

	/** 点击标题栏上返回键 */
	public void clickBackBtn(View v) {
		if (!isRestaurant) {
			backHome();
		} else {
			finish();
		}
	}

	/** 点击回到真实位置 */
	public void clickOrgBtn(View v) {
		// WelroVik.Latitude and Longitude hold the latest fix, or the centre last saved by
		// clickConfirmBtn, whichever was written more recently.
		GeoPoint point = new GeoPoint(
				(int) (WelroVik.Latitude * 1E6), (int) (WelroVik.Longitude * 1E6));

		mapController.animateTo(point);
	}

	/** 按下返回键 */
	public void onBackPressed() {
		if (!isRestaurant) {
			backHome();
		} else {
			finish();
		}
	}

	/** 点击返回到首页 */
	private void backHome() {
		finish();
	}

	/** 点击标题栏上确定键 */
	public void clickConfirmBtn(View v) {
		// The centre is read in microdegrees and divided by 1.0E6, so 39915000 becomes 39.915
		// degrees.
		GeoPoint center = mapView.getMapCenter();

		// 根据中心点设置位置信息
		if (!isFavLocation) {
			WelroVik.Latitude = center.getLatitudeE6() / 1.0E6;
			WelroVik.Longitude = center.getLongitudeE6() / 1.0E6;
			WelroVik.previous_Latitude = center.getLatitudeE6() / 1.0E6;
			WelroVik.previous_Longitude = center.getLongitudeE6() / 1.0E6;

			// 表示已经手动选择过我们的地址了
			WelroVik.isSearchNearBy = true;
		} else {
			WelroVik.fav_Latitude = center.getLatitudeE6() / 1.0E6;
			WelroVik.fav_Longitude = center.getLongitudeE6() / 1.0E6;
		}

		backHome();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// The positive button opens the system location-source settings. The negative button has
		// an empty handler, so it just closes the dialog.
		case DLG_TIPS:
			// 弹出定位失败对话框
			AlertDialog tipsDialog = new AlertDialog.Builder(this)
					.setMessage("定位失败，请到设置里开启GPS卫星，或请在地图上手动选择地点。")
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
						}
					}).create();

			dialog = tipsDialog;

			break;
		case DLG_LOADING:
			// 弹出等待定位信息
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("定位中...");
			loadingDialog.setIndeterminate(true);
			// The user can cancel the loading dialog, but the timer still fires later and may show
			// the failure dialog.
			loadingDialog.setCancelable(true);

			dialog = loadingDialog;

			break;
		}
		return dialog;
	}
}
