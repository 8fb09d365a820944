/*
 * Application subclass whose onCreate fills the shared statics: the context used by the preference
 * and dip2px helpers, the map manager and the picture cache directory. It also opens the local
 * database, empties its phone and tag lists and reloads its data. The other statics are shared
 * state set and read elsewhere, with -1/-1 coordinates meaning no position. The preference getters
 * pass defaults of empty string, false and 0 to F.
 */
package com.welrovik;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.BMapManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The application: holds the state the screens share (cities, scopes, food styles, positions,
 * the current restaurant) and the preference and URL helpers.
 */
public class WelroVik extends Application {

	/**
	 * Set in onCreate; every static helper below reads it, so they need the application to have
	 * been created first.
	 */
	public static Context mContext;
	public static BMapManager mBMapMan;
	/** 图片缓存目录 */
	public static File DIRECTORY_PICTURES;

	public static ArrayList<City> citys = new ArrayList<City>();
	/** 配送范围(公里) */
	public static ArrayList<Float> scopes = new ArrayList<Float>();
	public static float scope;
	/** 菜系 id -> 名称，按服务器顺序 */
	public static HashMap<Integer, String> foods = new LinkedHashMap<Integer, String>();
	/** 菜系 名称 -> id */
	public static HashMap<String, Integer> foods_reverse = new HashMap<String, Integer>();

	/** 当前位置，-1/-1 表示没有位置 */
	public static double Latitude = -1;
	public static double Longitude = -1;
	/** 上次手动选择的位置 */
	public static double previous_Latitude = -1;
	public static double previous_Longitude = -1;
	/** 收藏地点时在地图上选择的位置 */
	public static double fav_Latitude = -1;
	public static double fav_Longitude = -1;
	/** 在个人中心点选的收藏地点 */
	public static double FavLatitude = -1;
	public static double FavLongitude = -1;

	public static boolean isSearchNearBy;
	public static boolean isFavLocation;
	public static boolean isGetLocationOK;
	/** 最近一次搜索的时间 */
	public static long initTime;
	/** 当前打开的餐厅 */
	public static Restaurant mRestaurant;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mBMapMan = new BMapManager(this);
		DIRECTORY_PICTURES = new File(getCacheDir(), "pictures");
		DIRECTORY_PICTURES.mkdirs();
		SQLite.openSQLite(this);
		SQLite.getTels().clear();
		SQLite.getTags().clear();
		SQLite.readAllData();
	}

	public static String getUrlSearch() {
		return "http://api.takeout.example/restaurant/query/json";
	}

	public static String getUrlLocation() {
		return "http://api.coupons.example/common/location/json";
	}

	public static String getUrlFood() {
		return "http://service.takeout.example/common/system/json";
	}

	public static void savePreference(String label, String value) {
		F.setValue(mContext, label, value);
	}

	public static void savePreference(String label, boolean value) {
		F.setValue(mContext, label, value);
	}

	public static void savePreference(String label, int value) {
		F.setValue(mContext, label, value);
	}

	public static String getPreference(String label) {
		return F.getValue(mContext, label, "");
	}

	public static boolean getPreferenceBoolean(String label) {
		return F.getValue(mContext, label, false);
	}

	public static int getPreferenceInt(String label) {
		return F.getValue(mContext, label, 0);
	}

	public static int dip2px(float dip) {
		// Adding 0.5 before the int cast rounds to nearest: 7 dip at density 1.5 is 10.5, plus 0.5
		// gives 11.
		return (int) (dip * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
