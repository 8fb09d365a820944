/*
 * Posts a JSON-RPC addFavouriteLocation call built from user ID, coordinates and label, then
 * reports to the Handler passed to execute. connect runs on a worker thread and sets the outcome.
 * onPostExecute on the main thread sends it as a Message, with what set to SUCCESS or FAIL and obj
 * set to strMes. messages and strMes are static, so every instance reads and writes the same two
 * values.
 */
package com.privivan;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.welrovik.F;
import com.welrovik.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Task_addFavLocation extends AsyncTask<Handler, Object, Handler> {
	public String urls = "http://service.takeout.example/account/manage/json";
	public String method = "addFavouriteLocation";
	public static final int SUCCESS = 801;
	public static final int FAIL = 800;
	JSONObject params;
	/**
	 * Because this is static, a second task created or run before the first posts its result
	 * overwrites what the first will send.
	 */
	public static int messages;
	public static String strMes;

	public Task_addFavLocation(int userID, Double longitude, Double latitude,
			String label) {
		try {
			F.ot("userID:" + userID);
			// This clears any text left by an earlier instance, since strMes is static.
			strMes = null;
			params = new JSONObject();
			params.put("userID", userID);
			params.put("longitude", longitude);
			params.put("latitude", latitude);
			params.put("label", label);
			params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected Handler doInBackground(Handler... params) {
		connect();
		return params[0];
	}

	/**
	 * what gets whatever the static messages holds when this runs on the main thread.
	 */
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		message.obj = strMes;

		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		try {
			// This is reset before the request so that any exception leaves FAIL.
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
			urlconn.connect();

			InputStream is = urlconn.getInputStream();
			String jsonString = F.convertStreamToString(is);
			F.ot("-----Task_addFavLocation   : " + jsonString);
			JSONObject resultObj = new JSONObject(jsonString)
					.getJSONObject("result");

			// Both returnValue and status must be 0 for SUCCESS. For example, returnValue 0 with
			// status 2 stays FAIL and strMes takes the reply's message. A missing key throws
			// inside getInt, is caught below and leaves FAIL with no message.
			int returnValue = resultObj.getInt("returnValue");
			int status = resultObj.getInt("status");
			if (returnValue == 0 && status == 0) {
				messages = SUCCESS;
			} else
				strMes = resultObj.getString("message");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
