/*
 * Sends a user's ratings for one restaurant as a JSON-RPC score call and hands the outcome back to
 * a caller's Handler. The constructor builds the params, and doInBackground runs connect, which
 * stores SUCCESS or FAIL in messages. onPostExecute then sends that code on the UI thread to the
 * Handler passed to execute.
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

public class FeedbackTask extends AsyncTask<Handler, Object, Handler> {

	/**
	 * Result codes sent as Message.what; callers compare against these.
	 */
	public static final int FAIL = 9200;
	public static final int SUCCESS = 9201;
	public int messages;
	public String urls = "http://service.takeout.example/restaurant/feedback/json";
	public String method = "score";
	JSONObject params ;
	public String version = Profile.version;

	/**
	 * A rating of 0 is sent as 0.5. For example, taste 0 and speed 4 go out as 0.5 and 4.0.
	 */
	public FeedbackTask(int user_id,int restaurantId, float taste, float hygiene, float speed, float service) {
		try {
			params = new JSONObject();
			params.put("userID", user_id);
			params.put("restaurantID", restaurantId);
			params.put("taste",taste==0?0.5:taste);
			params.put("hygiene",hygiene==0?0.5:hygiene);
			params.put("speed", speed==0?0.5:speed);
			params.put("service",service==0?0.5:service);
			params.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Handler doInBackground(Handler... params) {

		connect();
		// The first Handler given to execute is passed through to onPostExecute, so execute needs
		// at least one argument. This varargs parameter shadows the params field, which connect
		// still reads.
		return params[0];
	}

	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		try {
			// A failure to send, such as a null Handler, is only printed.
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		URL url;
		try {
			// Defaults to FAIL, so any exception or a returnValue other than 0 or -1 leaves the
			// result as failure.
			messages = FAIL;
			url = new URL(urls);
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

			byte[] buffer = obj.toString().getBytes();

			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			InputStream is = urlconn.getInputStream();

			String jsonString = F.convertStreamToString(is);
			F.ot("jsonString:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			int status = jsonResult.getInt("returnValue");
			
			if (status == 0) {
				messages = SUCCESS;
			} else if (status == -1) {
				messages = FAIL;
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
