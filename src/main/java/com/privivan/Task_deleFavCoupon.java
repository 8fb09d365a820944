/*
 * Posts a JSON-RPC deleteCoupon call with user and coupon IDs, then delivers the outcome to the
 * Handler passed to execute. connect runs on a worker thread and sets messages and strmessage.
 * onPostExecute on the main thread sends them as what and obj. These fields belong to each
 * instance, so separate tasks do not share results.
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

public class Task_deleFavCoupon extends AsyncTask<Handler, Object, Handler> {
	public String urls = "http://service.takeout.example/account/manage/json";
	public String method = "deleteCoupon";
	JSONObject params;
	public static final int SUCCESS = 201;
	public static final int FAIL = 200;
	public int messages;
	/**
	 * This text is sent as obj unless the reply has status 0, so on FAIL the Handler always
	 * receives this string.
	 */
	public String strmessage ="删除失败！";
	public Task_deleFavCoupon(int user_id, int userCouponID) {
		try {
			params = new JSONObject();
			F.ot("");
			params.put("userID", user_id);
			F.ot("");
			params.put("userCouponID", userCouponID);
			F.ot("");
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
	 * A null result makes sendMessage throw, which is caught and printed, so nothing is delivered.
	 */
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		message.obj = strmessage;

		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		try {
			// This is reset before the request so that any exception below leaves FAIL.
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
			F.ot("Task_deleFavRestaurant -----:"+jsonString);
			JSONObject resultObj = new JSONObject(jsonString).getJSONObject("result");
			F.ot("22");
			int status = resultObj.getInt("status");
			// SUCCESS is set before the message is read. A status-0 reply without a "message" key
			// still reports SUCCESS, with the default text as obj, because the getString exception
			// is caught below.
			if (status == 0) {
				messages = SUCCESS;
				strmessage = resultObj.getString("message");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
