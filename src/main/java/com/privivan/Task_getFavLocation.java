/*
 * Loads a user's saved locations through a JSON-RPC 2.0 POST, adds them to a ChannelLocation, then
 * reports the outcome to a Handler. connect runs on the worker thread from doInBackground. It
 * appends Item_Location objects to channel.listLocation and sets messages and strmessage.
 * onPostExecute sends both in one Message to the Handler passed to execute. Message.obj carries
 * the server's error text, a no-data text or the default text, whichever connect chose.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取收藏地址的task
 *
 */
public class Task_getFavLocation extends AsyncTask<Handler, Object, Handler> {
	public int messages;
	/** 获取失败 */
	public static final int FAIL = 400;
	/** 获取成功 */
	public static final int SUCCESS = 401;
	/**
	 * Default text for any failure that connect does not replace, such as a network or parse
	 * exception.
	 */
	public String strmessage="获取数据异常";
	public String urls = "http://service.foodapp.example/account/manage/json";
	public String method = "getFavouriteLocations";
	JSONObject params;
	ChannelLocation channel;
	public String userID;

	public Task_getFavLocation(ChannelLocation cha, int user_id) {
		try {
			this.params = new JSONObject();
			this.params.put("userID", user_id);
			this.params.put("version", Profile.version);
			channel = cha;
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

			obj.put("method", this.method);
			obj.put("params", this.params);

			obj.put("id", 1);

			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();
			InputStream is = urlconn.getInputStream();

			String jsonString = F.convertStreamToString(is);
			F.ot("FavLocation ----:" + jsonString);

			JSONObject object_1 = new JSONObject(jsonString);

			JSONObject object_2 = object_1.getJSONObject("result");
			int status = object_2.getInt("status");
			// Any status of zero or more is treated as a valid answer and parsed. A negative
			// status copies the server's message into strmessage and keeps FAIL.
			if(status>=0)
			{
				JSONArray favLocation=object_2.getJSONArray("returnValue");
				F.ot("favLocation+" + favLocation);
				F.ot("favLocation.length()" + favLocation.length());
				for (int i = 0; i < favLocation.length(); i++)
				{

					JSONObject result = favLocation.getJSONObject(i);
					Item_Location location=new Item_Location();
					location.name=result.getString("name");
					JSONObject coor=result.getJSONObject("coor");

					F.ot("q2");

					// coor is a two-element array with longitude at index 0 and latitude at index
					// 1. A missing name or coordinate key throws, which ends the loop with FAIL.
					location.coor=new Double[2];
					F.ot("q3");
					location.coor[0]=coor.getDouble("longitude");
					F.ot("q4");
					location.coor[1]=coor.getDouble("latitude");
					F.ot("q5");

					channel.listLocation.add(location);
				}
				if (favLocation.length() > 0) {
					messages = SUCCESS;
					// nowSize is the whole list size after appending, so it includes locations
					// already present; for example, 3 old plus 2 new gives 5.
					channel.nowSize = channel.listLocation.size();
				} else {
					strmessage="暂无数据";
					
				}
			}
			else
			{
				strmessage=object_2.getString("message")	;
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
