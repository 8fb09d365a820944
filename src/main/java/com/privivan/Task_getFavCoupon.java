/*
 * Fetches a user's coupons with a JSON-RPC 2.0 POST and appends each one as an Item_Coupon to the
 * Channel given to the constructor. doInBackground runs connect on a worker thread, which fills
 * channel.itemList and sets messages. onPostExecute then posts only that code, with no obj, to the
 * Handler passed to execute. Success needs a non-empty returnValue array; an empty list, a network
 * error or a parse failure all report FAIL.
 */
package com.privivan;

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

/**
 * 获取用户优惠券列表的task
 *
 */
public class Task_getFavCoupon extends AsyncTask<Handler, Object, Handler> {
	/**
	 * Static, so every instance of this task reads and writes the same code, and onPostExecute
	 * sends whatever value the field holds when it runs.
	 */
	public static int messages;

	/** 获取失败 */
	public static final int FAIL = 300;
	/** 获取成功 */
	public static final int SUCCESS = 301;

	public String urls = "http://service.foodapp.example/account/manage/json";
	public String method = "getCoupons";

	JSONObject params;
	Channel channel;
	public String userID;

	public Task_getFavCoupon(Channel cha, int user_id) {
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
			F.ot("food --:" + jsonString);

			JSONObject object_1 = new JSONObject(jsonString);
			JSONObject object_2 = object_1.getJSONObject("result");
			JSONArray returnValue = object_2.getJSONArray("returnValue");
			F.ot("returnValue+" + returnValue);
			F.ot("returnValue.length()" + returnValue.length());

			// Coupons are appended to the existing itemList without clearing it. If a later entry
			// throws, the entries added before it stay in the list while the code stays FAIL.
			for (int i = 0; i < returnValue.length(); i++) {
				JSONObject result = returnValue.getJSONObject(i);
				Item_Coupon coupon = new Item_Coupon();
				
				coupon.intValue=F.getJsonInt(result, "useStatus"); 
				coupon.couponID = F.getJsonInt(result, "couponID");
				coupon.userCouponID = F.getJsonInt(result, "userCouponID");//获得的优惠券记录ID
				coupon.couponTitle = F.getJsonValue(result, "couponTitle") ;
				coupon.restaurantName = F.getJsonValue(result, "restaurantName") ;
				// expireDate is stored with a fixed text prefix ahead of the server's date, so it
				// holds display text rather than a bare date.
				coupon.expireDate = "有效期至 "+F.getJsonValue(result, "expireDate") ;
				coupon.headImage = F.getJsonValue(result, "headImage") ;
				// Swaps every ".jpg" in the image path for "_tn.jpg"; for example "img/a.jpg"
				// becomes "img/a_tn.jpg", and a path without ".jpg" is left unchanged.
				coupon.headImage = coupon.headImage.replace(".jpg","_tn.jpg");
				coupon.downloadNum = F.getJsonInt(result, "downloadNum");
				
				F.ot("coupon.headImage:" + coupon.headImage);
			
				coupon.beFav = true;
				channel.itemList.add(coupon);
			}
			// refreSize is called only when at least one coupon arrived, and only after all of
			// them have been added.
			if (returnValue.length() > 0) {
				messages = SUCCESS;
				channel.refreSize();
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
