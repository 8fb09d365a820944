/*
 * Stores two lists of restaurant records, a call history and a tag list, in two identically shaped
 * SQLite tables, and mirrors each table into a static in-memory list. All static methods share one
 * helper instance and one database handle. Each changing method opens the database, writes or
 * deletes rows for the restaurant in WelroVik.mRestaurant, reloads the matching list, then closes.
 * Lists are rebuilt newest first, and call history is trimmed to the five newest rows after each
 * insert.
 */
package com.welrovik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SQLite extends SQLiteOpenHelper {

	private static ArrayList<Restaurant> tels;
	private static ArrayList<Restaurant> tags;
	private static final int TELS_SIZE = 5;
	private static SQLiteDatabase db;
	private static SQLite instance;
	public static final String DATABASE_NAME = "welrovik.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME_TELS = "tels";
	public static final String TABLE_NAME_TAGS = "tags";

	/**
	 * Lazily creates the single shared helper, whose constructor also sets the static db handle.
	 */
	public static SQLite getInstance(Context context) {
		if (instance == null)
			instance = new SQLite(context);
		return instance;
	}

	public SQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// On first use this call runs onCreate, which creates both tables.
		db = getWritableDatabase();// 初始化数据库,database
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {// 新建两个表，如果没有的话。
			F.ot("SQL onCreate");
			// Sets the static handle here because onCreate may run inside the constructor's
			// getWritableDatabase call, before that call has returned.
			SQLite.db = db;
			createTableList(db, TABLE_NAME_TELS);
			createTableList(db, TABLE_NAME_TAGS);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static boolean openSQLite(Context context) {
		try {
			getInstance(context);
			// Fetches the handle again because closeSQLite closes the previous one.
			db = instance.getWritableDatabase();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean closeSQLite() {
		try {
			instance.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void addToTelHistory() {
		// 加进通话历史列表（SQLite）和tels，只保留最近 TELS_SIZE 条

		try {
			openSQLite(WelroVik.mContext);
			ContentValues values = createContentValue();
			// rid is UNIQUE, so adding a restaurant already present deletes its old row and
			// inserts a new one with a fresh, higher ID, making it the newest entry.
			db.replaceOrThrow(TABLE_NAME_TELS, null, values);
			values.clear();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		deleteExcessTel();
		// tels must already exist, from getTels or readTelHistory, since it is cleared before the
		// reload.
		tels.clear();
		readTelHistory();
		closeSQLite();

	}

	public static void addToTagHistory() {
		try {
			openSQLite(WelroVik.mContext);
			ContentValues values = createContentValue();
			db.replaceOrThrow(TABLE_NAME_TAGS, null, values);
			values.clear();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		tags.clear();
		readTagHistory();
		closeSQLite();

	}

	/**
	 * Scans only the in-memory tags, so the result reflects the last read rather than the table
	 * itself.
	 */
	public static boolean isTaged(int restID) {
		// 如果存在就返回 true,否则返回false
		Restaurant rest;
		for (int i = 0; i < tags.size(); i++) {
			rest = tags.get(i);
			if (rest.id == restID)
				return true;
		}
		return false;
	}

	// 表名后拼接 where 条件，删除超出 TELS_SIZE 的最旧记录
	private static void deleteExcessTel() {
		// The whole string goes in as the table name, and delete appends it after DELETE FROM.
		// With 7 rows, 7 > 5 holds and the 2 lowest IDs are removed, keeping the 5 newest. With 5
		// rows or fewer, nothing is deleted.
		String sql = TABLE_NAME_TELS + " where " + " (select count(id) from tels)> " + TELS_SIZE + "   and id in (select id from tels order by id asc limit "
				+ "   (select count(id) from tels)" + " -" + TELS_SIZE + "   " + ")";
		try {
			db.delete(sql, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void delTagHistory() {
		try {
			openSQLite(WelroVik.mContext);
			// Removes only the current restaurant's row, then reloads the list.
			db.delete(TABLE_NAME_TAGS, "rid='" + WelroVik.mRestaurant.id + "'", null);
			tags.clear();
			readTagHistory();
			closeSQLite();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void clearTagHistory() {
		try {
			openSQLite(WelroVik.mContext);
			// Empties the table, so clearing the list keeps it in step without a reload.
			db.execSQL("delete from '" + TABLE_NAME_TAGS + "'");
			tags.clear();
			closeSQLite();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Booleans are stored as 1 or 0, and a null foodStyle as an empty string. Keys must match the
	 * column names in createTableList.
	 */
	private static ContentValues createContentValue() {
		ContentValues values = new ContentValues();
		Restaurant rest = WelroVik.mRestaurant;
		values.put("name", rest.name);
		values.put("rid", rest.id);
		values.put("tels", rest.tels);
		values.put("distance", rest.distance);
		values.put("startNum", rest.startNum);
		values.put("averageCost", rest.averageCost);
		values.put("hasPromotion", rest.hasPromotion ? 1 : 0);
		values.put("hasMenu", rest.hasMenu ? 1 : 0);
		values.put("foodStyle", rest.foodStyle == null ? "" : rest.foodStyle);
		values.put("symbol", rest.symbol);
		return values;
	}

	// 第0列是 ID，从第1列开始读取
	private static Restaurant readContentValue(Cursor cur) {

		// The pre-increments read columns 1 to 10 in the order of createTableList, so reordering
		// the table's columns breaks this mapping.
		Restaurant rest = new Restaurant();
		int i = 0;
		rest.name = cur.getString(++i);
		rest.id = cur.getInt(++i);
		rest.tels = cur.getString(++i);
		rest.distance = cur.getFloat(++i);
		rest.startNum = cur.getFloat(++i);
		rest.averageCost = cur.getFloat(++i);
		rest.hasPromotion = cur.getInt(++i) == 1;
		rest.hasMenu = cur.getInt(++i) == 1;
		++i;
		String style = cur.getString(i);// 有的是null
		rest.foodStyle = style;
		rest.symbol = cur.getString(++i);
		return rest;
	}

	private static void createTableList(SQLiteDatabase db, String table_name) {
		// ID is the rowid and grows with each insert, which the trimming and the newest-first
		// ordering rely on.
		String sql = "CREATE TABLE IF NOT EXISTS " + table_name + " (ID INTEGER PRIMARY KEY, name VARCHAR, rid INTEGER UNIQUE, tels VARCHAR, distance REAL, startNum REAL, averageCost REAL, hasPromotion INTEGER, hasMenu INTEGER, foodStyle VARCHAR, symbol VARCHAR)";

		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored row and recreates both tables empty.
		dropTableList(db, TABLE_NAME_TELS);
		dropTableList(db, TABLE_NAME_TAGS);
		onCreate(db);
	}

	private void dropTableList(SQLiteDatabase db, String table_name) {
		String sql = "DROP TABLE IF EXISTS " + table_name;
		db.execSQL(sql);
	}

	/**
	 * Returns the same list each time, creating it on first call.
	 */
	public static ArrayList<Restaurant> getTels() {
		try {
			if (tels == null) {
				tels = new ArrayList<Restaurant>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tels;
	}

	public static ArrayList<Restaurant> getTags() {
		try {
			if (tags == null) {
				tags = new ArrayList<Restaurant>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tags;
	}

	public static boolean readTelHistory() {
		try {
			tels = getTels();

			// No ORDER BY is given, so the reversal below assumes rows arrive in ID order.
			Cursor cur = db.query(TABLE_NAME_TELS, null, null, null, null, null, null);

			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				Restaurant dp = readContentValue(cur);
				// Inserting at index 0 reverses the cursor order, so IDs 1, 2, 3 give the list 3,
				// 2, 1.
				tels.add(0, dp);
				cur.moveToNext();
			}
			cur.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean readTagHistory() {
		try {
			tags = getTags();

			Cursor cur = db.query(TABLE_NAME_TAGS, null, null, null, null, null, null);

			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				Restaurant dp = readContentValue(cur);
				tags.add(0, dp);
				cur.moveToNext();
			}
			cur.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * db must already be open, for example after getInstance.
	 */
	public static void readAllData() {
		readTelHistory();
		readTagHistory();
	}

}
