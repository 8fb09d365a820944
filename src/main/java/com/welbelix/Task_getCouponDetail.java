/*
 * Fetches the full details of one coupon from a JSON-RPC endpoint on a background thread and
 * writes them back into the Item_Coupon passed to the constructor. The constructor builds params
 * from a one-element couponIDs array and Profile.version. doInBackground runs connect(), which
 * POSTs the request, parses result.returnValue and overwrites the coupon's fields in place.
 * onPostExecute then sends an empty Message, with what set to SUCCESS or FAIL, to the Handler
 * given to execute(). The status is kept in a static field shared by every instance of this class.
 */
package com.welbelix;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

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

public class Task_getCouponDetail extends AsyncTask<Handler, Object, Handler>

{

	public static final int SUCCESS = 601;// 正确的返回的状态

	public static final int FAIL = 600;// 链接失败时返回的状态

	/**
	 * Status read by onPostExecute. connect() sets it to FAIL first and raises it to SUCCESS only
	 * after every returned entry is parsed. Being static, it holds whatever the most recent
	 * connect() last wrote.
	 */
	public static int messages;

	public String urls = "http://api.coupons.example/restaurant/query/json";//

	// 请求的URL

	public String method = "getCouponsByIDs";// 请求的方法;

	/**
	 * Caller's coupon object: its couponID goes into the request, and its fields are filled in
	 * place from the reply.
	 */
	Item_Coupon coupon;
	// 方法的参数

	JSONObject params = null;

	public Task_getCouponDetail(Item_Coupon mCoupon)

	{

		super();

		try

		{

			this.coupon = mCoupon;

			params = new JSONObject();
			
			// The service method takes a list of IDs, so the single ID is wrapped in an array;
			// couponID 42 gives {"couponIDs":[42],"version":...}.
			JSONArray arry=new JSONArray();
			arry.put(coupon.couponID);
			
			params.put("couponIDs", arry);

			params.put("version", Profile.version);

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

		// Only the first Handler passed to execute() is used; it is handed to onPostExecute on the
		// UI thread. Calling execute() with no argument throws here.
		return params[0];

	}

	/**
	 * 后台进程返回值的控制
	 */
	@Override
	protected void onPostExecute(Handler result)

	{

		// The message carries only the status in what; the receiver reads the data itself from the
		// shared Item_Coupon.
		Message message = Message.obtain();

		message.what = messages;

		try

		{

			result.sendMessage(message);

			super.onPostExecute(result);

		}

		catch (Exception e)

		{

			e.printStackTrace();

		}

	}

	private void connect()

	{

		try

		{

			F.ot("getCouponsByIDs--:");

			// Set before any network work, so any exception below leaves the status at FAIL.
			messages = FAIL;

			URL url = new URL(this.urls);

			F.ot("a1");

			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();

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

			obj.put("id", 1);

			// The body is the JSON-RPC 2.0 envelope as JSON text, e.g.
			// {"jsonrpc":"2.0","method":"getCouponsByIDs","params":{...},"id":1}. The bytes use
			// the platform default charset.
			byte datas[] = obj.toString().getBytes();

			objOutputStrm.write(datas);

			objOutputStrm.flush();

			// Asking for the input stream sends the request and waits for the reply. An HTTP error
			// status surfaces here as an IOException and leaves FAIL.
			InputStream inputStream = urlconn.getInputStream();

			String jsonString = F.convertStreamToString(inputStream);

			F.ot("jsonString:" + jsonString);

			JSONObject jsonObject = new JSONObject(jsonString);
			
			// The reply must hold result.returnValue as an array. A missing key throws a
			// JSONException, which the last catch handles, leaving FAIL.
			JSONObject result=jsonObject.getJSONObject("result");
			JSONArray jsonArray = result.getJSONArray("returnValue");
			F.ot("returnValue+" + jsonArray);
			
			F.ot("returnValue.length()" + jsonArray.length());

			// Every entry overwrites the same coupon, so if several come back, the last one wins.
			// An empty array leaves the coupon untouched but still reports SUCCESS.
			for (int i = 0; i < jsonArray.length(); i++)

			{

				JSONObject result1 = jsonArray.getJSONObject(i);

				coupon.couponID =F.getJsonInt(result1, "couponID");
				F.ot("coppon.couponID:" + coupon.couponID);

				coupon.couponTitle = F.getJsonValue(result1,"couponTitle");
				F.ot("coppon.couponTitle:" + coupon.couponTitle);

				coupon.couponContent = F.getJsonValue(result1,"couponContent");
				F.ot("coppon.couponContent:" + coupon.couponContent);

				JSONArray couponImage = result1.getJSONArray("couponImage");
				// The image and phone arrays are replaced by new arrays sized to the reply; three
				// couponImage objects give a three-element array of their strValue strings.
				coupon.couponImage=new String[couponImage.length()];
				for(int j=0;j<coupon.couponImage.length;j++){
					JSONObject couponimage= couponImage.getJSONObject(j);
					coupon.couponImage[j]=  F.getJsonValue(couponimage,"strValue");
					F.ot("coppon.couponImage["+j+"]:" + coupon.couponImage[j]);
				}
				
				coupon.expireDate=F.getJsonValue(result1,"expireDate");
				F.ot("coppon.expireDate:" + coupon.expireDate);
				
				coupon.restaurantID=F.getJsonInt(result1,"restaurantID");
				F.ot("coppon.restaurantID:" + coupon.restaurantID);
				
				coupon.restaurantName=F.getJsonValue(result1,"restaurantName");
				F.ot("coppon.restaurantName:" + coupon.restaurantName);
				
				JSONArray tels = result1.getJSONArray("tels");
				coupon.tels=new String[tels.length()];
				for(int j=0;j<coupon.tels.length;j++){
					JSONObject tel= tels.getJSONObject(j);
					coupon.tels[j]=  F.getJsonValue(tel,"value");
					F.ot("coppon.tels["+j+"]:" + coupon.tels[j]);
				}
				
				coupon.address=F.getJsonValue(result1,"address");
				F.ot("coppon.address:" + coupon.address);
				
				coupon.terms=F.getJsonValue(result1,"terms");
				F.ot("coppon.terms:" + coupon.terms);
				
				coupon.downloadNum=F.getJsonInt(result1,"downloadNum");
				F.ot("coppon.downloadNum:" + coupon.downloadNum);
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
