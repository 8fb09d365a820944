/*
 * The constructor builds the request parameters, doInBackground sends them on a worker thread, and
 * onPostExecute reports back on the UI thread through the Handler passed to execute. connect
 * leaves its outcome in messages and strMes, which onPostExecute copies into the message's what
 * and obj.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON-RPC "downloadCoupon" call for a user and coupon. It reports SUCCESS or FAIL to the
 * handler, with the server message as obj.
 */
public class Task_FavCoupon extends AsyncTask<Handler, Object, Handler>{

	public String urls="http://api.takeout.example/restaurant/query/json";
	public String method;
	JSONObject params;
	public static final int SUCCESS = 701;
	public static final int FAIL = 700;
	public int messages;
	public String strMes;
	/**
	 * Only JSONException is caught here, so a null item throws from the constructor to its caller.
	 */
	public Task_FavCoupon(int userID,Item_Coupon item) {
		method="downloadCoupon";
		try {
			
			strMes=null;
			params = new JSONObject();
			params.put("userID", userID);
			params.put("couponID", item.couponID);
			params.put("version",Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected Handler doInBackground(Handler... params) {
		connect();
		return params[0];
	}
	
	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		message.obj = strMes;
		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void connect() {
		
		try {
			F.ot("getCouponsByIDs--:");
			// FAIL is set first, so any exception below ends as FAIL with strMes still null.
			messages=FAIL;  
			URL url = new URL(urls);
			F.ot("a1");
			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setDoOutput(true);  
			urlconn.setDoInput(true);  
			urlconn.setRequestMethod("POST");  
			urlconn.setUseCaches(false);  
			urlconn.setInstanceFollowRedirects(true);  
			urlconn.setRequestProperty("Connection", "keep-alive");
			urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
			F.ot("a81");
			OutputStream objOutputStrm = urlconn.getOutputStream();  
			F.ot("a91");	
			// The body is a JSON-RPC 2.0 envelope with the fixed id 1, written as raw JSON bytes
			// under the form-urlencoded header set above.
			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", method);	
			obj.put("params",params);
			obj.put("id", 1);
			byte[] buffer=obj.toString().getBytes();
			objOutputStrm.write(buffer);  
			objOutputStrm.flush();
			
			InputStream is = urlconn.getInputStream();
			String jsonString = F.convertStreamToString(is);
			
			F.ot("jsonString:"+jsonString);
			JSONObject result=new JSONObject(jsonString);
			JSONObject object_2=result.getJSONObject("result");
			
			// A missing returnValue or status key throws JSONException, which the catch turns into
			// FAIL even when the server answered.
			int returnValue = object_2.getInt("returnValue");
			
			int status=object_2.getInt("status");
			// Status 0 is the only success. Any other status keeps FAIL and passes the server's
			// message text along as obj.
			if (status==0) {
				messages=SUCCESS;
			}else {
				strMes=object_2.getString("message");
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
