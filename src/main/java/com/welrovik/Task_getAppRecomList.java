/*
 * Background task that posts a JSON-RPC 2.0 "getRecommendApps" request carrying the app version.
 * It turns each element of the server's returnValue array into an AppRecom and appends it to the
 * list given to the constructor. The fetch runs in doInBackground. onPostExecute then sends
 * SUCCESS or FAIL, on the main thread, to the Handler passed to execute.
 */
package com.welrovik;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task_getAppRecomList extends AsyncTask<Handler, Object, Handler> {
	public String urls = "http://service.takeout.example/common/system/json";
	public String method = "getRecommendApps";

	private JSONObject params;
	/**
	 * The caller's own list, filled in place from the background thread; it is never cleared, so
	 * new entries follow any already present.
	 */
	private ArrayList<AppRecom> ListRecom;
	public static final int SUCCESS = 301;
	public static final int FAIL = 300;
	/**
	 * Static, so it is shared by every instance of this class; connect writes it and onPostExecute
	 * reads it.
	 */
	public static int messages;

	public Task_getAppRecomList(ArrayList<AppRecom> listRecom) {
		try {
			params = new JSONObject();
			params.put("version", Profile.version);
			ListRecom = listRecom;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Handler doInBackground(Handler... params) {
		connect();
		// The varargs shadow the params field, and connect uses the field; execute must receive at
		// least one Handler for params[0].
		return params[0];
	}

	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		try {
			F.ot("getAppRecom--- connect--:");
			// Defaults to FAIL, so any exception below, including a malformed entry, reports FAIL.
			messages = FAIL;
			URL url = new URL(urls);
			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);
			urlconn.setRequestMethod("POST");
			urlconn.setUseCaches(false);
			urlconn.setInstanceFollowRedirects(true);
			urlconn.setRequestProperty("Connection", "keep-alive");
			urlconn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			OutputStream objOutputStrm = urlconn.getOutputStream();

			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", method);
			obj.put("params", params);
			obj.put("id", 1);

			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			InputStream is = urlconn.getInputStream();
			String jsonString = F.convertStreamToString(is);

			JSONObject object_1 = new JSONObject(jsonString);
			JSONObject object_2 = object_1.getJSONObject("result");
			JSONArray returnValue = object_2.getJSONArray("returnValue");

			AppRecom appRecom;
			JSONObject object_6;
			JSONObject object_5;
			// Entries are appended one at a time, so a bad entry at index 2 leaves entries 0 and 1
			// in the list while messages stays FAIL.
			for (int i = 0; i < returnValue.length(); i++) {
				object_5 = returnValue.getJSONObject(i);
				appRecom = new AppRecom();
				appRecom.appID = object_5.getInt("appID");
				appRecom.appName = object_5.getString("appName");
				appRecom.description = object_5.getString("description");
				appRecom.url = object_5.getString("url");

				// headImage is a nested object, and the image string is its strValue field.
				object_6 = object_5.getJSONObject("headImage");
				appRecom.headImage = object_6.getString("strValue");
				
				ListRecom.add(appRecom);
			}

			messages = SUCCESS;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
