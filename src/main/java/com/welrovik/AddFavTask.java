/*
 * Adds a restaurant to a user's favourites with a JSON-RPC 2.0 POST made off the UI thread, then
 * reports the outcome to a Handler. The constructor fills the request params. execute must be
 * given the Handler as its first argument, which doInBackground passes through to onPostExecute.
 * There the result code in messages and the text in strmessage are sent as one Message.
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

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavTask extends AsyncTask<Handler, Object, Handler> {

	public String strmessage = "";
	public int messages;

	/**
	 * Result codes sent as Message.what.
	 */
	public static final int SUCCESS = 9101;
	public static final int FAIL = 9100;

	public String urls = "http://service.app.example/account/manage/json";
	public String method = "addFavouriteRestaurant";
	public String version = Profile.version;
	/**
	 * Request params, filled once by the constructor and wrapped by connect into the RPC envelope.
	 */
	JSONObject params;


	public AddFavTask(int user_id, int restaurantId, String restaurantName) {
		try {
			params = new JSONObject();
			params.put("userID", user_id);
			params.put("restaurantID", restaurantId);
			params.put("restaurantName", restaurantName);
			params.put("version",version);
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
		// Runs on the UI thread, so the Handler gets the result there.
		Message message = Message.obtain();

		try {
			message.what = messages;
			message.obj = strmessage;
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		try {
			// Starting at FAIL means any exception or unexpected reply leaves FAIL with strmessage
			// unchanged.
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

			// Envelope: jsonrpc version, method name, the constructor's params, and id 1.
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
			F.ot("jsonString:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject jsonObject1 = jsonObject.getJSONObject("result");
			int i = jsonObject1.getInt("returnValue");
			// returnValue 0 gives SUCCESS with "added to favourites", and 1 gives SUCCESS with
			// "already favourited". Any other value, such as 2, stays FAIL.
			if (i == 0) {
				messages = SUCCESS;
				strmessage = "添加收藏成功";
			} else if (i == 1) {
				messages = SUCCESS;
				strmessage = "已收藏";
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();

		} catch (IOException e3) {
			e3.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
