/*
 * Logs a user in by posting an email and a password passed through F.getMd5Value as a JSON-RPC 2.0
 * "login" call, then returns the outcome to a Handler. The constructor fills params.
 * doInBackground runs connect on a worker thread and passes the Handler from execute on to
 * onPostExecute. onPostExecute sends messages as what, mess as obj and userID as arg1. connect
 * assigns userID only on success, so on failure arg1 carries whatever the field already held, 0
 * unless assigned.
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

public class Task_logOn extends AsyncTask<Handler, Object, Handler> {
	public int messages;

	/** 登录失败 */
	public static final int FAIL = 600;
	/** 登录成功 */
	public static final int SUCCESS = 601;
	public String	 mess			= "网络异常";
	public int		userID;

	String						urls			= "http://service.foodapp.example/account/manipulate/json";


	JSONObject					params;

	public Task_logOn(String email, String pw) {
		try {
			F.ot("email:"+email);
			this.params = new JSONObject();
			this.params.put("email", email);
			this.params.put("password", F.getMd5Value(pw));		
			this.params.put("version", Profile.version);
		}
		catch (JSONException e) {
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
		message.obj = mess;
		message.arg1 = userID;
		F.ot("mess:" + mess);

		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		try {
			messages = FAIL;
			URL url = new URL(this.urls);
			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();

			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);

			urlconn.setRequestMethod("POST");

			urlconn.setUseCaches(false);

			urlconn.setInstanceFollowRedirects(true);

			urlconn.setRequestProperty("Connection", "keep-alive");
			urlconn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			OutputStream objOutputStrm = urlconn
					.getOutputStream();

			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");

			// The method name is written inline rather than kept in a field, and urls points at a
			// different service path than the favourites tasks.
			obj.put("method", "login");
			obj.put("params", this.params);

			obj.put("id", 1);

			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			InputStream is = urlconn.getInputStream();
			String jsonString = F.convertStreamToString(is);
			F.ot(" logon-----jsonString--:" + jsonString);

			JSONObject object_1 = new JSONObject(jsonString);
			JSONObject object_2 = object_1.getJSONObject("result");
			int status = F.getJsonInt(object_2, "status");
			F.ot("status:" + status);

			if (status == 0) {
				JSONObject userinfo = object_2.getJSONObject("returnValue");
				int id = F.getJsonInt(userinfo, "userID");
				// Status 0 alone is not enough: a returned userID of -1 keeps FAIL, and mess then
				// keeps its default text rather than a server message.
				if (id != -1) {
					userID=id;
					messages = SUCCESS;
				}
			} else {
				// Any non-zero status replaces mess with the server's message; network and parse
				// exceptions leave the default text.
				mess = F.getJsonValue(object_2, "message");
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
