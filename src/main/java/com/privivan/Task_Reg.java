/*
 * Posts a JSON-RPC "register" request built from name, email and password, and reports the outcome
 * to a Handler. The constructor builds params. execute(handler) then runs connect on a worker
 * thread, and onPostExecute on the main thread sends a Message with what set to SUCCESS or FAIL
 * and obj set to mess. The handler must be the first execute argument, because doInBackground
 * returns params[0].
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

public class Task_Reg extends AsyncTask<Handler, Object, Handler> {
	String urls = "http://service.takeout.example/account/manipulate/json";
	JSONObject params;
	public String mess;
	public int messages;
	public static final int SUCCESS =  501;
	public static final int FAIL = 500;
	
	/**
	 * A JSONException leaves params partly filled, and the request is still sent with whatever was
	 * put.
	 */
	public Task_Reg(String name,String email,String pw) {
		try {
			params = new JSONObject();
			params.put("email", email);
			params.put("defaultCityID", Profile.defaultCityID);
			// The request carries the value from F.getMd5Value for the password, not pw itself.
			params.put("password", F.getMd5Value(pw));
			params.put("userName", name);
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
	 * This runs on the main thread. A null result makes sendMessage throw, which is caught and
	 * printed, so no message is delivered.
	 */
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		message.obj = mess;
		
		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void connect(){
		try {
			// This is set first so that any exception below leaves the outcome at FAIL.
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

			// JSON-RPC request envelope
			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", "register");
			obj.put("params", params);
			obj.put("id", 1);

			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			
			InputStream is = urlconn.getInputStream();
			String jsonString = F.convertStreamToString(is);
			F.ot("jsonString--:" + jsonString);

			obj = new JSONObject(jsonString);
			obj = obj.getJSONObject("result");
			// Only a status of 0 gives SUCCESS. mess takes F.getJsonValue(obj, "message") whatever
			// the status, and stays null if the request fails before this point.
			int status = F.getJsonInt(obj, "status");
			mess = F.getJsonValue(obj,"message");
			if(status==0){
				messages = SUCCESS;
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
