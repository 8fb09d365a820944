/*
 * Fetches the recommended coupons for a district from the restaurant query endpoint in the
 * background and appends an Item_Coupon summary for each returned entry to the given Channel's
 * itemList. The constructor builds params from districtID and Profile.version. doInBackground runs
 * connect(), then onPostExecute posts a Message to the first Handler given to execute(), with what
 * set to SUCCESS (301) or FAIL (300). These codes differ from the 601/600 pair used by the other
 * two tasks. The status field is static and shared by every instance of this class.
 */
package com.welbelix;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.welrovik.Channel;
import com.welrovik.F;
import com.welrovik.Item_Coupon;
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

public class Task_getRecomList extends AsyncTask<Handler, Object, Handler> 

{

	public String urls = "http://api.coupons.example/restaurant/query/json"; // 请求的URL 
	public String method = "getCouponIDs"; // 请求的方法;

	public static final int SUCCESS = 301; // 正确的返回的状态 

	public static final int FAIL = 300; // 链接失败时返回的状态

	public static int messages;

	/**
	 * The Channel whose itemList receives the new coupons; the list is appended to, not cleared.
	 */
	Channel mChannel;

	// 方法的参数 
	JSONObject params = null;
	public Task_getRecomList(Channel channel,int districtID)

	{
		try

		{
			params = new JSONObject();
			params.put("districtID",districtID);
			params.put("version", Profile.version);
			mChannel=channel;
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
		// Hands the first Handler to onPostExecute; calling execute() with no argument throws
		// here.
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

			F.ot("a8");

			OutputStream objOutputStrm = urlconn.getOutputStream();

			F.ot("a9");

			JSONObject obj = new JSONObject();

			obj.put("jsonrpc", "2.0");

			obj.put("method", method);

			obj.put("params", params);

			obj.put("id", 1);

			// The body is the JSON-RPC envelope, e.g.
			// {"jsonrpc":"2.0","method":"getCouponIDs","params":{"districtID":5,"version":...},"id":1}.
			byte datas[] = obj.toString().getBytes();
			objOutputStrm.write(datas);
			objOutputStrm.flush();

			InputStream inputStream = urlconn.getInputStream();

			F.ot("Task_getRecomList---3--:");
			String jsonString = F.convertStreamToString(inputStream);

			F.ot("Task_getRecomList--- --:" + jsonString);
			
			JSONObject jsonObject = new JSONObject(jsonString);
			// Entries come from result.returnValue; a missing key throws and the status stays at
			// FAIL.
			JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("returnValue");

			F.ot("returnValue+" + jsonArray);
			F.ot("returnValue.length()" + jsonArray.length());

			Item_Coupon coupon = null;

			// 获取后台返回的值
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json1 = jsonArray.getJSONObject(i);
				coupon=new Item_Coupon();
				coupon.couponID=json1.getInt("couponID");
				coupon.couponTitle=json1.getString("couponTitle");
				coupon.restaurantName=json1.getString("restaurantName");
				// The stored expireDate is the server date with a fixed text prefix and a space in
				// front, so it is display text rather than a raw date.
				coupon.expireDate="\u6709\u6548\u671f\u81f3 "+json1.getString("expireDate");
				coupon.headImage=json1.getString("headImage");
				// For entries after the first, the extension is swapped: a.jpg stays at i = 0 but
				// becomes a_tn.jpg at i = 1. replace changes every ".jpg" in the string, and a
				// name without one is left unchanged.
				F.ot("coupon.headImage:"+coupon.headImage);
				// all but the first entry use the thumbnail image
				if(i!=0 )coupon.headImage=coupon.headImage.replace(".jpg", "_tn.jpg");
				F.ot("coupon.headImage:"+coupon.headImage);
				coupon.downloadNum=json1.getInt("downloadNum");
				F.ot("coupon.intValue:"+coupon.intValue);
				F.ot("coupon.couponID:"+coupon.couponID);
				F.ot("coupon.couponTitle:"+coupon.couponTitle);
				F.ot("coupon.restaurantName:"+coupon.restaurantName);
				F.ot("coupon.expireDate:"+coupon.expireDate);
				F.ot("coupon.downloadNum:"+coupon.downloadNum);
				
				// Each coupon is added as soon as it is parsed, so a failure on a later entry
				// leaves the earlier ones in itemList while the status stays FAIL.
				mChannel.itemList.add(coupon);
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
	}

}
