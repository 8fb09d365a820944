/*
 * Static helpers shared by the app: time-string conversion, MD5 hex digests, Android alert dialogs
 * that report to a Handler, typed SharedPreferences access under the single file PREFS_NAME,
 * stream reading, and lenient JSON getters. The dialog methods send DIALOG_SHOW once shown and
 * DIALOG_ONCLICK on a button press, so a caller's Handler can track whether a dialog is up. Most
 * helpers catch their own exceptions and return a default ("", 0, false, the supplied Default)
 * instead of throwing. The getters read keys written by the matching setValue overload, and the
 * float pair stores its value as a string.
 */
package com.welrovik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class F {

	// ******* 对话框消息 ********
	public static final int DIALOG_SHOW = 6;
	/**
	 * Message.what values sent by Dialog and ExitDialog: 6 after a dialog is shown, 7 after a
	 * button click.
	 */
	public static final int DIALOG_ONCLICK = 7;

	/**
	 * SharedPreference 文件名
	 */
	public static String PREFS_NAME = "com.youkku.SharedPreferences";

	/**
	 * 转换毫秒数
	 * 
	 * @param Date
	 * @return the milliseconds, or -1 when Date does not match mode
	 */
	public static long timeop(String Date, String mode) {
		// mode is a SimpleDateFormat pattern; the parsed time is taken in the default time zone
		// and returned as epoch milliseconds.
		SimpleDateFormat simpledateformat = new SimpleDateFormat(
				mode, Locale.SIMPLIFIED_CHINESE);
		Date date2 = null;
		try {
			date2 = simpledateformat.parse(Date);
		} catch (ParseException e) {
			e.printStackTrace();
			return -1;
		}
		System.out.println("" + date2.getTime());
		return date2.getTime();
	}

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {
		// Only null and "" count as empty; a whitespace-only string such as " " gives false,
		// unlike isStringValid, which trims.
		if (str != null && !str.equals("")) {
			return false;
		}
		return true;
	}

	/* 把 16 个字节转换为 16 进制字符串 */
	public static String byteToHexString(byte tmp[]) {
		/** 用字节表示就是 32 个字符 */
		char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
		// 所以表示成 16 进制需要 32 个字符
		int k = 0; // 表示转换结果中对应的字符位置
		// Reads exactly the first 16 elements, so tmp must hold at least 16 bytes; any further
		// bytes are ignored and the result is always 32 characters.
		for (int i = 0; i < 16; i++) { // 从第一个字节开始，对每一个字节
			// 进行 16 进制字符的转换
			byte byte0 = tmp[i]; // 取第 i 个字节
			// The & 0xf drops the sign-extended bits: byte 0xA5 (-91) widens to 0xFFFFFFA5, shifts
			// to 0x0FFFFFFA and masks to 0xA, giving 'a', then the low nibble 5 gives "a5".
			str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换, //
			// >>> 为逻辑右移，将符号位一起右移

			str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
		}
		String s = new String(str); // 换后的结果转换为字符串
		return s;
	}

	/**
	 * Lowercase digits indexed by nibble value 0 to 15.
	 */
	static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String getMd5Value(String sSecret) {
		try {
			MessageDigest bmd5 = MessageDigest.getInstance("MD5");
			// Hashes the default-charset bytes of sSecret, so the same text can hash differently
			// than getMD5Str, which uses UTF-8.
			bmd5.update(sSecret.getBytes());
			int i;
			StringBuffer buf = new StringBuffer();
			byte[] digest = bmd5.digest();
			for (int offset = 0; offset < digest.length; offset++) {
				i = digest[offset];
				if (i < 0) {
					// Maps the signed byte to 0..255, e.g. -1 becomes 255 and is written as "ff".
					i += 256;
				}
				if (i < 16) {
					// Pads single-digit values so each byte gives two characters, e.g. 10 becomes
					// "0a"; the result is 32 lowercase hex characters.
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
			ot("MD5:" + buf.toString());
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returned only when the MD5 algorithm is unavailable.
		return "";
	}

	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// 0xFF & turns the signed byte into 0..255, and a one-character hex string gets a
			// leading "0", so the buffer holds 32 lowercase characters before the substring and
			// upper-casing.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		// 取中间16位，即第9位到第24位
		return md5StrBuff.substring(8, 24).toUpperCase();
	}

	/**
	 * 若字符串不含":"，则把其中的秒数转换为 mm:ss 格式
	 */
	public static String formatTime(String s) {
		double S = 0;
		// Strings with no ':' are read as a number of seconds; a text that does not parse leaves S
		// at 0 and gives "00:00", e.g. "125.9" becomes 125 and then "02:05".
		if (s.indexOf(":") <= 0) {
			try {
				S = Double.parseDouble(s);
			} catch (Exception e) {
			}
			s = formatTime(S);
		}
		return s;
	}

	/**
	 * 把秒数转换为时间格式 65 --> 01:05
	 * 
	 * @param s 秒数
	 * @return
	 */
	public static String formatTime(double s) {
		String value = "";
		// The cast truncates the fraction, so 59.9 gives "00:59".
		long msec = (long) s;
		try {
			String d = "00" + (msec % 60); // 秒
			// Minutes are not wrapped into hours: 3725 seconds gives "62:05".
			String m = "" + (msec / 60); // 分钟
			if (m.length() == 1) {
				m = "0" + m;
			}
			// Prefixing "00" and keeping the last two characters zero-pads the seconds, e.g. 5
			// becomes "005" and then "05".
			d = d.substring(d.length() - 2, d.length());
			value = m + ":" + d;
		} catch (Exception e) {
			System.out.println("ERROR formatTime() e=" + e.toString());
		}
		return value;
	}

	/**
	 * 弹出提示框
	 * 
	 * @param title
	 * @param text
	 * @param showButton_0
	 * @param showButton_1
	 * @param context
	 * @param handler
	 * @param DialogId
	 */
	public static void Dialog(String title, String text, String showButton_0,
			String showButton_1, Context context, final Handler handler,
			final int DialogId) {
		try {
			// -------------- 如果是单按钮提示框
			if (showButton_1 == null) {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(text)
						.setPositiveButton(showButton_0,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface, int i) {
										Message message = Message.obtain();
										message.what = DIALOG_ONCLICK;
										// arg1 carries the caller's DialogId so one Handler can
										// tell dialogs apart; arg2 is 0 for the positive button
										// and 1 for the negative one.
										message.arg1 = DialogId;
										message.arg2 = 0;
										handler.sendMessage(message);
									}
								}).setCancelable(false).show();

				// -------------- 如果是双按钮提示框
			} else {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(text)
						.setPositiveButton(showButton_0,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface, int i) {
										Message message = Message.obtain();
										message.what = DIALOG_ONCLICK;
										message.arg1 = DialogId;
										message.arg2 = 0;
										handler.sendMessage(message);
									}
								})
						.setNegativeButton(showButton_1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface, int i) {
										Message message = Message.obtain();
										message.what = DIALOG_ONCLICK;
										message.arg1 = DialogId;
										message.arg2 = 1;
										handler.sendMessage(message);
									}
								}).setCancelable(false).show();
			}
			// -------------- 更新状态
			Message message = Message.obtain();
			message.what = DIALOG_SHOW;
			handler.sendMessage(message);

		} catch (Exception e) {
			System.out.println("ERROR ExitDialog()!!e:" + e.toString());
		}
	}

	/* 把 h:m:s 格式的时间转换为秒数 */
	public static String getSecond(String T) {
		if (-1 != T.indexOf(":")) {
			String time = new String(T);
			// The ":::" prefix makes sure all three lastIndexOf calls find a colon even when fewer
			// fields are given; missing fields come out as "" and are skipped by the catches
			// below.
			time = ":::" + time;
			int id = time.lastIndexOf(":");
			String StrSecond = time.substring(id + 1);
			time = time.substring(0, id);
			id = time.lastIndexOf(":");
			String StrMinutes = time.substring(id + 1);
			time = time.substring(0, id);
			id = time.lastIndexOf(":");
			String StrHours = time.substring(id + 1);
			id = 0;
			try {
				// Example: "1:02:03" splits into hours "1", minutes "02" and seconds "03", giving
				// 3 + 120 + 3600 = "3723"; "2:30" gives 150.
				id += Integer.parseInt(StrSecond);
			} catch (Exception e) {
			}
			try {
				id += Integer.parseInt(StrMinutes) * 60;
			} catch (Exception e) {
			}
			try {
				id += Integer.parseInt(StrHours) * 3600;
			} catch (Exception e) {
			}
			T = "" + id;
		}
		// Input with no ':' is returned unchanged, and with more than three fields only the last
		// three count.
		return T;
	}

	public static void sendMessage(Handler mhandler, int mwhat, int marg1,
			int marg2, Object mobj) {
		try {
			Message message = Message.obtain();
			message.what = mwhat;
			message.arg1 = marg1;
			message.arg2 = marg2;
			message.obj = mobj;
			mhandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendMessage(Handler mhandler, int mwhat, int abg1) {
		// Unused arguments are filled with -1 and obj with null.
		sendMessage(mhandler, mwhat, abg1, -1, null);
	}

	public static void sendMessage(Handler mhandler, int mwhat) {
		// Same as the overload above, but arg1 is also -1.
		sendMessage(mhandler, mwhat, -1, -1, null);
	}

	public static String getValue(Context context, String label, String Default) {
		String value = null;
		try {
			SharedPreferences user = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			// Also returns Default when the key holds a non-string value, since getString then
			// throws and the catch takes over.
			value = user.getString(label, Default);
		} catch (Exception e) {
			e.printStackTrace();
			value = Default;
		}
		return value;

	}

	/* 数据写入SharedPreferences */
	public static void setValue(Context context, String label, String value) {
		SharedPreferences user = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putString(label, value);
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
	}

	public static int getValue(Context context, String label, int Default) {
		int value = 0;
		try {
			SharedPreferences user = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			// A key stored under another type makes getInt throw, so Default is returned instead.
			value = user.getInt(label, Default);
			ot("value:" + value);
		} catch (Exception e) {
			e.printStackTrace();
			value = Default;
			ot("Default:" + Default);
		}
		return value;

	}

	public static void setValue(Context context, String label, int value) {
		SharedPreferences user = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putInt(label, value);
		editor.commit();
	}

	public static void removeValue(Context context, String label) {
		try {
			SharedPreferences user = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.remove(label);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Boolean getValue(Context context, String label,
			boolean Default) {
		boolean value = false;
		try {
			SharedPreferences user = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			value = user.getBoolean(label, Default);
		} catch (Exception e) {
			e.printStackTrace();
			value = Default;
		}
		return value;

	}

	public static void setValue(Context context, String label, boolean value) {
		SharedPreferences user = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = user.edit();
		editor.putBoolean(label, value);
		editor.commit();
	}

	public static void setValue(Context context, String label, float value) {
		// Floats are stored as their string form, e.g. 1.5f as "1.5", so they must be read back
		// through getValue with a float Default, not through getFloat.
		setValue(context, label, value + "");
	}

	public static float getValue(Context context, String label, float Default) {
		float value = 0;
		try {
			String ret = getValue(context, label, Default + "");
			// A stored string that is not a number falls back to Default.
			value = Float.parseFloat(ret);
		} catch (NumberFormatException e) {
			value = Default;
		}
		return value;
	}

	/**
	 * Same as sendMessage(mhandler, mwhat), with the arguments in reverse order.
	 */
	public static void sendMessage(int mwhat, Handler mhandler) {
		sendMessage(mhandler, mwhat, -1, -1, null);
	}

	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, gets a trailing "\n", and any \r\n line
				// endings become \n.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oom) {
			System.gc();
		} finally {
			try {
				// The stream is always closed here; after an IOException or OutOfMemoryError the
				// text read so far is returned.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Url参数转码
	 * 
	 * @param url
	 * @return
	 */
	public static String URLEncoder(String url) {
		String ret = url;
		// null and "" both give ""; if encoding fails, the input is returned as given.
		if (url == null || "".equals(url)) {
			ret = "";
		} else {
			try {
				// Form-style encoding: "a b&c" becomes "a+b%26c".
				ret = URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static void ot(String str) {
		// ot and out both log at info level under the same tag.
		android.util.Log.i("welrovik", str);
	}

	public static void out(String str) {
		android.util.Log.i("welrovik", str);
	}

	public static void p(String s) {
		System.out.println(s);
	}

	public static String getJsonValue(JSONObject object, String name) {
		String value = "";
		try {
			// isNull is true both for a missing key and for JSON null, so either gives the default
			// "" without an exception.
			if (!object.isNull(name)) {
				value = object.getString(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static float getJsonFloat(JSONObject object, String name) {
		float value = 0.0f;
		try {
			if (!object.isNull(name)) {
				// Missing, null or non-numeric values give 0.0f; the narrowing cast can lose
				// precision.
				value = (float) object.getDouble(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static float calcStarNum(float starNum) {
		// Raises any value up to 0.5 to 0.5, so 0 and 0.3 both give 0.5 while 2 stays 2.
		if (starNum <= 0.5f) {
			starNum = 0.5f;
		}
		return starNum;
	}

	public static double getJsonDouble(JSONObject object, String name) {
		double value = 0.0f;
		try {
			if (!object.isNull(name)) {
				value = object.getDouble(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static int getJsonInt(JSONObject object, String name) {
		int value = 0;
		try {
			if (!object.isNull(name)) {
				// Numeric values are truncated to int, e.g. 3.7 gives 3; anything that cannot be
				// read as a number gives 0.
				value = object.getInt(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static boolean getJsonBoolean(JSONObject object, String name) {
		boolean value = false;
		try {
			if (!object.isNull(name)) {
				// Missing, null or non-boolean values give false.
				value = object.getBoolean(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 退出时提示
	 */
	public static void ExitDialog(String title, String text,
			String showButton_0, String showButton_1, Context context,
			boolean DialogShowing, final Handler handler) {
		try {
			out("ExitDialog--1 ");

			// -------------- 如果没有提示框显示
			if (!DialogShowing) {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(text)
						.setPositiveButton(showButton_0,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface, int i) {
										Message message = Message.obtain();
										message.what = DIALOG_ONCLICK;
										// arg1 is fixed at 1 and arg2 keeps the 0 from
										// Message.obtain.
										message.arg1 = 1;
										handler.sendMessage(message);
									}
								}).setCancelable(false).show();
				// -------------- 更新状态
				Message message = Message.obtain();
				message.what = DIALOG_SHOW;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			System.out.println("ERROR ExitDialog()!!e:" + e.toString());
		}
	}

	/**
	 * PING SERVER
	 * 
	 * @return PING_HOST_NAME result
	 */
	public static String pingHostname() {
		String mPingHostnameResult = "Fail: Unknown Host";
		try {
			// Runs the system ping with -c 4 and -w 100 and waits for it to end; exit status 0
			// means the host answered.
			Process p = Runtime.getRuntime().exec(
					"ping -c 4 -w 100 " + "api.3g.youku.com");
			int status = p.waitFor();
			if (status == 0) {
				mPingHostnameResult = "Pass";
			} else {
				mPingHostnameResult = "Fail: Host unreachable";
			}
		} catch (UnknownHostException e) {
		} catch (IOException e) {
			mPingHostnameResult = "Fail: IOException";
		} catch (InterruptedException e) {
			mPingHostnameResult = "Fail: InterruptedException";
		}
		return mPingHostnameResult;
	}

	public static String getTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new java.util.Date());
		// Removes the separators and drops the two century digits, then appends "000", giving 15
		// digits in the form yyMMddHHmmss000 for the current local time.
		date = date.replace("-", "").replace("-", "").replace(":", "")
				.replace(":", "").replace(" ", "").substring(2);
		date = date + "" + "000";
		ot("date:" + date);
		return date;
	}

	public static boolean isStringValid(String theString) {
		// null or blank string is not valid
		return !(theString == null || theString.trim().length() == 0);
	}
}
