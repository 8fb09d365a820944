/*
 * Deletes one saved location for a user through a JSON-RPC 2.0 POST and reports the outcome to a
 * Handler. The constructor builds the params object once. execute must be given the Handler:
 * doInBackground runs connect on a worker thread and then hands that Handler to onPostExecute on
 * the main thread. connect and onPostExecute share messages and strmessage. connect starts from
 * FAIL and the default text and overwrites both only when the server answers status 0, so
 * onPostExecute just copies them into a Message.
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

public class Task_deleFavLocation extends AsyncTask<Handler, Object, Handler> {
	/**
	 * Result code posted as Message.what. connect sets it to FAIL before any network work, so an
	 * exception at any step leaves FAIL.
	 */
	public int messages;
	/** 删除失败 */
	public static final int FAIL = 700;
	/** 删除成功 */
	public static final int SUCCESS = 701;
	public String strmessage="删除失败！";

	public String urls = "http://service.foodapp.example/account/manage/json";
	public String method = "deleteFavouriteLocation";

	JSONObject params;

	public Task_deleFavLocation(int user_id,String locLabel) {
		try {
			this.params = new JSONObject();
			this.params.put("userID", user_id);
			F.ot("locLabel:"+locLabel);
			this.params.put("locLabel", locLabel);
			this.params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	@Override
	protected Handler doInBackground(Handler... params) {

		connect();
		return params[0];
	}

	protected void onPostExecute(Handler result) {

		Message message = Message.obtain();
		message.what = messages;
		message.obj=strmessage;
		try {
			result.sendMessage(message);

			super.onPostExecute(result);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}



	private void connect() {

		try {
			messages = FAIL;
			URL url = new URL(this.urls);
			HttpURLConnection urlconn = (HttpURLConnection)url.openConnection();

			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);

			urlconn.setRequestMethod("POST");

			urlconn.setUseCaches(false);

			urlconn.setInstanceFollowRedirects(true);

			urlconn.setRequestProperty("Connection", "keep-alive");
			urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


			OutputStream objOutputStrm = urlconn.getOutputStream();

			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");

			obj.put("method", this.method);
			obj.put("params", this.params);

			obj.put("id", 1);

			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			InputStream is = urlconn.getInputStream();
			String jsonString = F.convertStreamToString(is);
			F.ot("Task_deleFavLocation -----:" + jsonString);

			JSONObject object_1 = new JSONObject(jsonString);
			JSONObject object_2 = object_1.getJSONObject("result");
			F.ot("22");
			// Only status 0 counts as success. Any other status keeps FAIL and the default
			// strmessage. A missing result or status key throws into the catch below and also
			// leaves FAIL.
			int status=object_2.getInt("status");
			if(status==0)
			{
				messages = SUCCESS;
				strmessage= object_2.getString("message")	;
			}

		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}	catch (Exception e) {
			e.printStackTrace();
		}

	}
}
