/*
 * Loads the district list for a city from a location JSON-RPC endpoint in the background and
 * appends one Districts entry per returned item to the caller's list. The constructor stores the
 * list and builds params from cityID and Profile.version. doInBackground runs connect(), and
 * onPostExecute posts a Message to the first Handler given to execute(), with what set to SUCCESS
 * or FAIL. The status is a static field shared by every instance of this class.
 */
package com.welbelix;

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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task_getDistrictsList extends AsyncTask<Handler, Object, Handler> 

{

	public String urls = "http://api.coupons.example/common/location/json"; // 请求的URL 
	public String method = "getDistricts"; // 请求的方法;

	public static final int SUCCESS = 601; // 正确的返回的状态 

	public static final int FAIL = 600; // 链接失败时返回的状态

	/**
	 * Set to FAIL at the start of connect() and to SUCCESS only after the whole array is parsed;
	 * onPostExecute copies it into the message.
	 */
	public static int messages;

	/**
	 * The caller's list is only appended to, never cleared, so reusing it for a second request
	 * keeps the earlier districts in front.
	 */
	ArrayList<Districts> districtsList;

	// 方法的参数 
	JSONObject params = null;
	public Task_getDistrictsList(ArrayList<Districts> area,int cityID)

	{
		try

		{
			params = new JSONObject();
			params.put("cityID",cityID);
			params.put("version", Profile.version);
			districtsList=area;
		}

		catch (JSONException e)

		{

			e.printStackTrace();

		}

	}

	@Override
	protected Handler doInBackground(Handler... params)

	{
		this.connect();
		// Returns the first Handler so that onPostExecute can notify it on the UI thread; an empty
		// argument list throws here.
		return params[0];
	}

	/**
	 * 后台进程返回值的控制
	 */
	@Override
	protected void onPostExecute(Handler result)

	{
		Message message = Message.obtain();

		message.what = messages;

		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect()

	{
		try

		{
			F.ot("area--- connect--:");
			// Set before any network work, so any exception below leaves the status at FAIL.
			messages = FAIL;
			URL url = new URL(this.urls);
			F.ot("a1");
			HttpURLConnection urlconn = (HttpURLConnection) url
					.openConnection();
			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);
			urlconn.setRequestMethod("POST");
			urlconn.setUseCaches(false);
			urlconn.setInstanceFollowRedirects(true);
			urlconn.setRequestProperty("Connection", "keep-alive");
			urlconn.setRequestProperty("Content-Type",

			"application/x-www-form-urlencoded");

			F.ot("a81");

			OutputStream objOutputStrm = urlconn.getOutputStream();

			F.ot("a91");

			JSONObject obj = new JSONObject();

			obj.put("jsonrpc", "2.0");

			obj.put("method", method);

			obj.put("params", params);
			
			F.ot("area---1--:");

			obj.put("id", 1);
			// The request body is the JSON-RPC envelope, e.g.
			// {"jsonrpc":"2.0","method":"getDistricts","params":{"cityID":3,"version":...},"id":1}.
			byte datas[] = obj.toString().getBytes();
			objOutputStrm.write(datas);
			objOutputStrm.flush();

			F.ot("area---2--:");
			InputStream inputStream = urlconn.getInputStream();
			
			F.ot("area---3--:");
			String jsonString = F.convertStreamToString(inputStream);

			F.ot("area--- --:" + jsonString);
			
			JSONObject jsonObject = new JSONObject(jsonString);
			// Districts come from result.returnValue; each entry is an object with intValue and
			// strValue.
			JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("returnValue");

			F.ot("returnValue+" + jsonArray);
			F.ot("returnValue.length()" + jsonArray.length());

			Districts district = null;

			// 获取后台返回的值
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json1 = jsonArray.getJSONObject(i);
				district=new Districts();
				// getInt and getString throw when a key is missing, so one bad entry stops the
				// loop with FAIL, while entries already added stay in the list.
				district.intValue=json1.getInt("intValue");
				district.strValue=json1.getString("strValue");
				districtsList.add(district);
			}
			messages = SUCCESS;
		}

		catch (MalformedURLException e)

		{
			e.printStackTrace();
		}
		catch (IOException e)

		{
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Runs after the catches, so it is reached on both success and failure.
		F.ot("EEEEEEEEENDDDDDDDDD");
	}

}
