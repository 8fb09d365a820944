/*
 * Fetches the list of food styles from the service and fills two shared maps in WelroVik, one from
 * id to name and one from name to id. It then reports SUCCESS or FAIL to the Handler passed to
 * execute. The constructor empties both maps, so they stay empty until the fetch runs, and
 * onPostExecute sends the result code on the UI thread.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodTask extends AsyncTask<Handler, Object, Handler> {

	public static final int FAIL = 8100;
	public static final int SUCCESS = 8101;
	private int message;
	private JSONObject params ;

	public FoodTask() {
		try {
			// Clearing happens at construction, not when the task runs, so creating a task without
			// executing it leaves the maps empty.
			WelroVik.foods.clear();
			WelroVik.foods_reverse.clear();
			params = new JSONObject();
			params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Handler doInBackground(Handler... params) {
		fetchFoodStyles();
		// execute must be given a Handler; it is returned here so onPostExecute can send the
		// result to it.
		return params[0];
	}

	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = this.message;
		result.sendMessage(message);
		super.onPostExecute(result);
	}

	private void fetchFoodStyles() {
		URL url;
		try {

			url = new URL(WelroVik.getUrlFood());
			F.ot(url.toString());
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
			obj.put("method", "getFoodStyles");
			obj.put("params", params);
			obj.put("id", 1);
			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();
			InputStream is = urlconn.getInputStream();

			String jsonString = F.convertStreamToString(is);
			F.ot("jsonString--:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			JSONArray jsonArray = jsonResult.getJSONArray("returnValue");
			JSONObject o;
			int foodId; 
			String foodName;
			// Each entry supplies intValue as the id and strValue as the name. A repeated id or
			// name overwrites the earlier mapping in that map, so the two maps can differ in size.
			for (int i = 0; i < jsonArray.length(); i++) {
				o = jsonArray.getJSONObject(i);
				foodId = F.getJsonInt(o, "intValue");
				foodName = F.getJsonValue(o, "strValue");
				F.ot("foodId:" + foodId +" foodName:"+foodName);
				WelroVik.foods.put(foodId, foodName);
				WelroVik.foods_reverse.put(foodName, foodId);
			}
			// Reached only after every entry is stored. An exception mid-loop leaves the maps
			// partly filled and reports FAIL.
			message = SUCCESS;
		} catch (MalformedURLException e) {
			message = FAIL;
			e.printStackTrace();
		} catch (IOException e) {
			message = FAIL;
			e.printStackTrace();
		} catch (Exception e) {
			message = FAIL;
			e.printStackTrace();
		}
	}
}
