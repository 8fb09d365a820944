/*
 * Retrieves a user's favourite restaurants through a JSON-RPC 2.0 POST and fills a
 * ChannelRestaurants with one Item_Restaurant per entry. doInBackground calls connect off the main
 * thread. connect trims the reply to its outer JSON object and parses each restaurant with its
 * image list and food-style IDs. It appends each one to channel.listRestaurants and sets messages
 * and strmessage. onPostExecute then sends both to the Handler passed to execute.
 */
package com.privivan;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.welrovik.WelroVik;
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
 * 获取收藏餐厅列表的task
 * 
 */
public class Task_getFavRestaurant extends AsyncTask<Handler, Object, Handler> {
	/**
	 * Stays FAIL (900) until connect finishes parsing a non-empty list, then becomes SUCCESS
	 * (901); onPostExecute copies it into Message.what.
	 */
	public int messages;

	/** 获取失败 */
	public static final int FAIL = 900;
	/** 获取成功 */
	public static final int SUCCESS = 901;
	public String strmessage="获取数据异常";
	public String urls = "http://service.foodapp.example/account/manage/json";
	public String method = "getFavouriteRestaurants";

	JSONObject params;
	ChannelRestaurants channel;
	public String userID;

	public Task_getFavRestaurant(ChannelRestaurants cha, int user_id) {
		try {

			F.ot("user_id:" + user_id);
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

	// 通过handler把message送回
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = messages;
		message.obj = strmessage;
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
			F.ot("-------------getFavouriteRestaurants -1----:" + jsonString);
			F.ot("------------- -1----:");

			// 只保留最外层大括号之间的JSON内容
			int firstBrace = jsonString.indexOf("{");
			int lastBrace = jsonString.lastIndexOf("}");
			F.ot("jsonString--:" + jsonString);
			// Keeps only the text from the first '{' to the last '}', dropping extra characters
			// around the object; for example "ab{"result":{}}\n" becomes "{"result":{}}". With no
			// brace, indexOf returns -1 and substring throws, which ends in FAIL.
			jsonString = jsonString.substring(firstBrace, lastBrace + 1);

			JSONObject object_1 = new JSONObject(jsonString);

			JSONObject object_2 = object_1.getJSONObject("result");
			int status = object_2.getInt("status");
			if(status>=0)
			{

				JSONArray fav1 = object_2.getJSONArray("returnValue");
				F.ot("23");
				F.ot("fav1+" + fav1);
				F.ot("fav1.length()" + fav1.length());

				for (int i = 0; i < fav1.length(); i++) {
					JSONObject result = fav1.getJSONObject(i);
					Item_Restaurant restaurant = new Item_Restaurant();
					restaurant.restaurantID = F.getJsonInt(result, "restaurantID");
					restaurant.restaurantName = F.getJsonValue(result, "restaurantName");
					restaurant.currencySymbol = F.getJsonValue(result, "currencySymbol");
					restaurant.averageCost = F.getJsonInt(result, "averageCost");
					// The score arrives as a double and is narrowed to float for the field.
					restaurant.userRemarkScore = (float) F.getJsonDouble(result, "userRemarkScore");
					restaurant.promotionFlag = F.getJsonInt(result, "promotionFlag");
					restaurant.menuFlag = F.getJsonInt(result, "menuFlag");
					restaurant.timestamp = F.getJsonInt(result, "timestamp");

					JSONArray restaurantArray = result.getJSONArray("restaurantImage");
					// Both image arrays are sized from restaurantImage, so index j in
					// restaurantImage_intValue and restaurantImage_strValue refers to the same
					// image entry.
					restaurant.restaurantImage_strValue = new String[restaurantArray.length()];
					restaurant.restaurantImage_intValue = new int[restaurantArray.length()];
					restaurant.foodStyle = "";

					for (int j = 0; j < restaurantArray.length(); j++) {
						JSONObject objid = restaurantArray.getJSONObject(j);

						restaurant.restaurantImage_intValue[j] = F.getJsonInt(objid, "intValue");

						restaurant.restaurantImage_strValue[j] = F.getJsonValue(objid, "strValue");

					}

					JSONArray foodStyleIDs = result.getJSONArray("foodStyleID");
					restaurant.foodStyleID = new int[foodStyleIDs.length()];
					restaurant.foodStyle = "";
					// Food-style names are joined with no separator, in the order the IDs arrive;
					// for example, IDs mapping to "A" and "B" give "AB".
					for (int j = 0; j < foodStyleIDs.length(); j++) {
						JSONObject objid = foodStyleIDs.getJSONObject(j);
						int foodStyleID = 0;
						String style = "";
						// A failed lookup or missing value is caught per ID, so that ID adds an
						// empty string instead of abandoning the restaurant.
						try {
							foodStyleID = objid.getInt("value");
							F.ot("foodStyleID:" + foodStyleID);
							style = WelroVik.foods.get(foodStyleID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						F.ot("style:" + style);
						restaurant.foodStyle += style;

					}

					channel.listRestaurants.add(restaurant);
				}
				if (fav1.length() > 0) {
					messages = SUCCESS;

					// nowSize counts every restaurant in the list after appending, not just this
					// batch.
					channel.nowSize = channel.listRestaurants.size();
				} else {
					// An empty list is not a server error but still reports FAIL, with a no-data
					// text in obj.
					strmessage="暂无数据";
				}

			}
			else
			{
				// A negative status keeps FAIL and passes the server's message text to the Handler
				// instead of the default.
				strmessage=object_2.getString("message")	;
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
