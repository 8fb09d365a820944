/*
 * Background task that posts a JSON-RPC 2.0 "checkAndroidVersion" request carrying the app and OS
 * versions, and copies the server's returnValue into the CheckAndroidVer object given to the
 * constructor. The network work runs in doInBackground. onPostExecute then sends, on the main
 * thread, a Message whose what is SUCCESS or FAIL to the Handler passed to execute.
 */
package com.welrovik;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Task_CheckVer extends AsyncTask<Handler, Object, Handler> {
	public String urls = "http://service.takeout.example/common/system/json";
	public String method = "checkAndroidVersion";

	private JSONObject params;
	private CheckAndroidVer checkPara;
	public static final int SUCCESS = 301;
	public static final int FAIL = 300;
	/**
	 * Static, so it is shared by every instance of this class; connect writes it and onPostExecute
	 * reads it.
	 */
	public static int messages;

	public Task_CheckVer(CheckAndroidVer checkPara) {
		try {
			params = new JSONObject();
			this.checkPara = checkPara;
			params.put("version", Profile.version);
			params.put("osVersion", Build.VERSION.SDK);
			params.put("clientVersion",
					WelroVikActivity.packInfo.versionName);
			params.put("versionCode", WelroVikActivity.packInfo.versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Handler doInBackground(Handler... params) {
		connect();
		return params[0];
	}

	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		try {
			// A null handler throws here, and the catch only prints the trace.
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		try {
			F.ot("CheckVer--- connect--:");
			// Set to FAIL first, so any exception below leaves FAIL; only a fully parsed response
			// reaches SUCCESS.
			messages = FAIL;
			URL url = new URL(urls);
			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);
			urlconn.setRequestMethod("POST");
			urlconn.setUseCaches(false);
			urlconn.setInstanceFollowRedirects(true);
			urlconn.setRequestProperty("Connection", "keep-alive");
			urlconn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

			OutputStream objOutputStrm = urlconn.getOutputStream();

			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", method);
			obj.put("params", params);
			obj.put("id", 1);

			// The body is the raw JSON text, for example
			// {"jsonrpc":"2.0","method":"checkAndroidVersion","params":{...},"id":1}.
			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			InputStream is = urlconn.getInputStream();

			String jsonString = F.convertStreamToString(is);

			JSONObject object_1 = new JSONObject(jsonString);
			JSONObject object_2 = object_1.getJSONObject("result");
			JSONObject returnValue = object_2.getJSONObject("returnValue");
			
			// If a later key is missing, fields already copied stay set while messages stays FAIL;
			// for example, a missing comment leaves versionCode, versionNum and URL updated.
			checkPara.versionCode = returnValue.getInt("versionCode");
			checkPara.versionNum = returnValue.getString("versionNum");
			checkPara.URL = returnValue.getString("URL");
			checkPara.comment = returnValue.getString("comment");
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
