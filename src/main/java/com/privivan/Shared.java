/*
 * Reads and writes single values in one private SharedPreferences file named by PREFS_NAME,
 * through boolean, float and String overloads. Floats are stored as their string form and parsed
 * back, so a float key shares its stored value with the String methods.
 */
package com.privivan;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovik.F;

public class Shared {
	public static final String PREFS_NAME = "c_wai_mai";
	
	/**
	 * Any exception, such as a value of another type already stored under label, is printed, and
	 * Default is returned.
	 */
	public static boolean getValue(Context context, String label,
			boolean Default) {
		boolean setVal = Default;
		try {
			SharedPreferences sharedPreference = context
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			setVal = sharedPreference.getBoolean(label, Default);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return setVal;
	}

	public static void setValue(Context context, String label, boolean value) {
		SharedPreferences sharedPreference = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreference.edit();
		edit.putBoolean(label, value);
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		edit.commit();
	}

	public static void setValue(Context context, String label, float value) {
		setValue(context, label, value + "");
	}

	/**
	 * Default goes down as a string, so a missing key parses back to Default. A stored string that
	 * is not a number, such as "abc", also yields Default.
	 */
	public static float getValue(Context context, String label, float Default) {
		float setVal = Default;
		try {
			String strValue = Shared.getValue(context, label, Default + "");
			setVal = Float.parseFloat(strValue);
		} catch (NumberFormatException e) {
		}
		return setVal;
	}

	public static String getValue(Context context, String label, String Default) {
		String setVal = Default;
		try {
			SharedPreferences sharedPreference = context
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			setVal = sharedPreference.getString(label, Default);
			F.ot("value：" + setVal);
		} catch (Exception e) {
			// On failure only the label is printed, and Default is returned.
			System.out.println("getValue:" + label);
		}
		return setVal;
	}

	public static void setValue(Context context, String label, String value) {
		SharedPreferences sharedPreference = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		F.ot("value：" + value);
		SharedPreferences.Editor edit = sharedPreference.edit();
		edit.putString(label, value);
		edit.commit();
	}
}
