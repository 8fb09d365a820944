/*
 * Runs one restaurant search request off the main thread and reports the outcome to a Handler.
 * Each constructor fixes the search kind and builds the JSON params object. doInBackground
 * dispatches on searchType to one of four methods. Each method POSTs a JSON-RPC 2.0 envelope to
 * WelroVik.getUrlSearch(), parses result.returnValue into Restaurant objects and appends them to
 * the shared Results.lists. Each search method leaves SUCCESS or FAIL in the message field, which
 * onPostExecute sends as Message.what to the Handler given to execute(); Results.isFetching is
 * raised before the request and lowered afterwards for every kind except the whole-city search.
 */
package com.welrovik;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input is Handlers, of which only the first is used; no progress is published; the result is
 * that same Handler, handed through to onPostExecute.
 */
public class SearchTask extends AsyncTask<Handler, Object, Handler> {
	/**
	 * A receiving Handler tells the outcome apart by comparing Message.what with SUCCESS or FAIL.
	 */
	public static final int SUCCESS = 1601;
	public static final int FAIL = 600;

	/**
	 * Shared output object: every search appends to lists and toggles isFetching. Nothing here
	 * clears lists, so entries from earlier searches stay unless its owner clears them.
	 */
	private Results results;

	/**
	 * Selects which request method and parser doInBackground runs; each constructor sets it once.
	 */
	protected static final int SEARCH_BY_KEYWORD = 1;
	protected static final int SEARCH_DETAIL = 2;
	protected static final int SEARCH_NEARBY = 3;
	protected static final int SEARCH_WHOLE_CITY = 4;

	/**
	 * Outcome code written by a search method on the worker thread and read in onPostExecute after
	 * doInBackground returns.
	 */
	private int message;
	private JSONObject params;
	/**
	 * Defaults to keyword search, so the keyword constructor never has to set it.
	 */
	private int searchType = SEARCH_BY_KEYWORD;

	/**
	 * Keyword search within the default city, centred on the current WelroVik coordinates with
	 * distance calculation on. keyword must not be null: getBytes() is called on it, and only JSON
	 * and encoding exceptions are caught.
	 */
	public SearchTask(Results results, String keyword) {
		this.results = results;
		try {
			params = new JSONObject();
			params.put("districtID", WelroVik
					.getPreferenceInt("defaultCityId"));
			try {
				// Decodes the keyword's default-charset bytes as UTF-8. Every Java platform must
				// support UTF-8, so this catch is not expected to run.
				params.put("keyword", new String(keyword.getBytes(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("longitude", WelroVik.Longitude);
			params.put("latitude", WelroVik.Latitude);
			params.put("isCalDistance", 1);
			params.put("scope",20);
			params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Whole-city search. The String argument is never read; the (String, Results) parameter order
	 * is what tells this constructor apart from the keyword one. Coordinates of -1 and scope 0 are
	 * sent instead of the device position, along with a fixed keyword literal.
	 */
	public SearchTask(String wholeCity, Results results) {
		this.searchType = SEARCH_WHOLE_CITY;
		this.results = results;
		try {
			params = new JSONObject();
			params.put("districtID", WelroVik
					.getPreferenceInt("defaultCityId"));
			
			try {
				params.put("keyword", new String(("#全城外送#").getBytes(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("longitude", -1);
			params.put("latitude", -1);
			params.put("isCalDistance", 1);
			params.put("scope",0);
			params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nearby search sends no districtID or keyword; the radius comes from WelroVik.scope instead of
	 * the fixed 20 used for keyword search.
	 */
	public SearchTask(Results result) {
		this.searchType = SEARCH_NEARBY;
		this.results = result;
		try {
			params = new JSONObject();
			params.put("longitude", WelroVik.Longitude);
			params.put("latitude", WelroVik.Latitude);
			params.put("isCalDistance", 1);
			params.put("scope", WelroVik.scope);
			params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Detail lookup: every element of ids goes, in order, into restaurantIDs, and an empty array
	 * sends an empty list. ids must be non-null, since only JSONException is caught here.
	 */
	public SearchTask(int[] ids, Results result) {
		try {
			this.searchType = SEARCH_DETAIL;
			this.results = result;
			params = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < ids.length; i++) {
				F.ot("id:" + ids[i]);
				array.put(ids[i]);
			}
			params.put("restaurantIDs", array);
			params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The varargs parameter named params shadows the JSON params field, which the search methods
	 * read directly. Only one branch matches because each constructor sets a single searchType.
	 * execute() must receive at least one Handler, or params[0] throws.
	 */
	@Override
	protected Handler doInBackground(Handler... params) {
		if (searchType == SEARCH_BY_KEYWORD) {
			results.isFetching = true;
			searchKeyword();
		}
		if (searchType == SEARCH_DETAIL) {
			results.isFetching = true;
			searchDetail();
		}
		if (searchType == SEARCH_NEARBY) {
			results.isFetching = true;
			searchNearBy();
		}
		if (searchType == SEARCH_WHOLE_CITY) {
			results.isFetching = true;
			searchWholeCity();
		}
		return params[0];
	}

	/**
	 * Runs on the main thread after doInBackground. this.message is needed because the local
	 * Message shadows the int field. For SEARCH_WHOLE_CITY, isFetching is left true by this
	 * method.
	 */
	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = this.message;
		result.sendMessage(message);
		if (searchType == SEARCH_BY_KEYWORD || searchType == SEARCH_DETAIL
				|| searchType == SEARCH_NEARBY) {
			results.isFetching = false;
		}
		super.onPostExecute(result);
	}

	/**
	 * Sends getRestaurantIDsByKeyword and maps each returnValue entry to a list-level Restaurant.
	 * Any exception inside the loop sets FAIL and stops parsing, but restaurants already appended
	 * stay in results.lists. For example, a failure on the third entry leaves two added.
	 */
	private void searchKeyword() {
		try {
			URL url = new URL(WelroVik.getUrlSearch());
			F.ot(url.toString());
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

			// 实例化数据输出流对象
			OutputStream objOutputStrm = urlconn.getOutputStream();

			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", "getRestaurantIDsByKeyword");
			obj.put("params", params);
			obj.put("id", 1);
			// The envelope is written as raw JSON text rather than form-encoded pairs; getBytes()
			// uses the platform default charset.
			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			// Reading the input stream completes the request and waits for the reply. HTTP error
			// statuses make getInputStream throw IOException, which is handled as FAIL.
			String jsonString = F.convertStreamToString(urlconn
					.getInputStream());
			F.ot("jsonString--:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);

			// getJSONObject and getJSONArray throw JSONException when result or returnValue is
			// absent, for example in a JSON-RPC error reply, so the search ends as FAIL.
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			JSONArray jsonArray = jsonResult.getJSONArray("returnValue");

			for (int i = 0; i < jsonArray.length(); i++) {
				Restaurant restaurant = new Restaurant();
				JSONObject o = jsonArray.getJSONObject(i);

				restaurant.id = F.getJsonInt(o, "restaurantID");

				restaurant.name = F.getJsonValue(o, "restaurantName");

				// Only the first foodStyleID entry's value is kept; an empty array throws and
				// aborts the whole search.
				JSONArray foodStyleID = o.getJSONArray("foodStyleID");

				restaurant.foodStyleID = foodStyleID.getJSONObject(0).getInt(
						"value");

				restaurant.startNum = F.calcStarNum(F.getJsonFloat(o,
						"userRemarkScore"));

				restaurant.popularity = F.getJsonFloat(o, "popularity");

				restaurant.distance = F.getJsonFloat(o, "distance");

				restaurant.symbol = F.getJsonValue(o, "currencySymbol");

				restaurant.averageCost = F.getJsonFloat(o, "averageCost");

				// Flags arrive as integers, and only exactly 1 counts as true, so 0, 2 or -1 all
				// give false.
				restaurant.hasPromotion = F.getJsonInt(o, "promotionFlag") == 1;

				restaurant.hasMenu = F.getJsonInt(o, "menuFlag") == 1;

				restaurant.timestamp = F.getJsonInt(o, "timestamp");

				// GPS is required here; getJSONObject throws if it is missing, failing the search.
				JSONObject gps = o.getJSONObject("GPS");

				restaurant.latitude = F.getJsonDouble(gps, "latitude");

				restaurant.longitude = F.getJsonDouble(gps, "longitude");

				results.lists.add(restaurant);
			}

			// Reached only after every entry parsed without an exception.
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
	
	/**
	 * Uses the same RPC method and envelope as keyword search. It differs only in the params built
	 * by the whole-city constructor and in also reading restaurantImage.
	 */
	private void searchWholeCity() {
		try {
			URL url = new URL(WelroVik.getUrlSearch());
			F.ot(url.toString());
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

			// 实例化数据输出流对象
			OutputStream objOutputStrm = urlconn.getOutputStream();
			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", "getRestaurantIDsByKeyword");
			obj.put("params", params);
			obj.put("id", 1);
			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			String jsonString = F.convertStreamToString(urlconn
					.getInputStream());
			F.ot("jsonString--:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);

			JSONObject jsonResult = jsonObject.getJSONObject("result");
			JSONArray jsonArray = jsonResult.getJSONArray("returnValue");
			

			for (int i = 0; i < jsonArray.length(); i++) {
				Restaurant restaurant = new Restaurant();
				JSONObject o = jsonArray.getJSONObject(i);
				restaurant.id = F.getJsonInt(o, "restaurantID");
				restaurant.name = F.getJsonValue(o, "restaurantName");
				
				// restaurantImage must be present. restaurant.restaurantImage is assigned only
				// when the array has entries, so an empty array leaves the Restaurant's default in
				// place.
				JSONArray RestaurantImages = o.getJSONArray("restaurantImage");
				
				if(RestaurantImages.length()>0){
					restaurant.restaurantImage = new ArrayList<String>();					
					for (int j = 0; j < RestaurantImages.length(); j++) {
						// Each image entry is an object, and only its strValue string is kept, in
						// array order.
						restaurant.restaurantImage.add(RestaurantImages.getJSONObject(j).getString("strValue"));
						F.ot(RestaurantImages.getJSONObject(j).getString("strValue"));
					}					
				}

				JSONArray foodStyleID = o.getJSONArray("foodStyleID");

				restaurant.foodStyleID = foodStyleID.getJSONObject(0).getInt(
						"value");

				restaurant.startNum = F.calcStarNum(F.getJsonFloat(o,
						"userRemarkScore"));

				restaurant.popularity = F.getJsonFloat(o, "popularity");

				restaurant.distance = F.getJsonFloat(o, "distance");

				restaurant.symbol = F.getJsonValue(o, "currencySymbol");

				restaurant.averageCost = F.getJsonFloat(o, "averageCost");

				restaurant.hasPromotion = F.getJsonInt(o, "promotionFlag") == 1;

				restaurant.hasMenu = F.getJsonInt(o, "menuFlag") == 1;

				restaurant.timestamp = F.getJsonInt(o, "timestamp");

				JSONObject gps = o.getJSONObject("GPS");

				restaurant.latitude = F.getJsonDouble(gps, "latitude");

				restaurant.longitude = F.getJsonDouble(gps, "longitude");

				results.lists.add(restaurant);
			}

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

	/**
	 * Calls getRestaurantIDsByCenterAndScope with the coordinates and scope set by the nearby
	 * constructor. Each entry is parsed field for field like in keyword search.
	 */
	private void searchNearBy() {
		try {
			URL url = new URL(WelroVik.getUrlSearch());
			F.ot(url.toString());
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

			// 实例化数据输出流对象
			OutputStream objOutputStrm = urlconn.getOutputStream();

			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", "getRestaurantIDsByCenterAndScope");
			obj.put("params", params);
			obj.put("id", 1);
			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			String jsonString = F.convertStreamToString(urlconn
					.getInputStream());
			F.ot("jsonString--:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);

			JSONObject jsonResult = jsonObject.getJSONObject("result");

			JSONArray jsonArray = jsonResult.getJSONArray("returnValue");

			for (int i = 0; i < jsonArray.length(); i++) {
				Restaurant restaurant = new Restaurant();
				JSONObject o = jsonArray.getJSONObject(i);
				restaurant.id = F.getJsonInt(o, "restaurantID");
				restaurant.name = F.getJsonValue(o, "restaurantName");

				JSONArray foodStyleID = o.getJSONArray("foodStyleID");
				restaurant.foodStyleID = foodStyleID.getJSONObject(0).getInt(
						"value");
				restaurant.startNum = F.calcStarNum(F.getJsonFloat(o,
						"userRemarkScore"));
				restaurant.popularity = F.getJsonFloat(o, "popularity");
				restaurant.distance = F.getJsonFloat(o, "distance");
				restaurant.symbol = F.getJsonValue(o, "currencySymbol");
				restaurant.averageCost = F.getJsonFloat(o, "averageCost");
				restaurant.hasPromotion = F.getJsonInt(o, "promotionFlag") == 1;
				restaurant.hasMenu = F.getJsonInt(o, "menuFlag") == 1;
				
				restaurant.timestamp = F.getJsonInt(o, "timestamp");
				JSONObject gps = o.getJSONObject("GPS");
				restaurant.latitude = F.getJsonDouble(gps, "latitude");
				restaurant.longitude = F.getJsonDouble(gps, "longitude");
				results.lists.add(restaurant);
			}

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

	/**
	 * Calls getRestaurantsByIDs and reads detail fields: phones, address, delivery terms, menu
	 * images, coordinates (from geoCoor rather than GPS), the promotion and four score ratings.
	 */
	private void searchDetail() {
		try {
			URL url = new URL(WelroVik.getUrlSearch());
			F.ot(url.toString());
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

			OutputStream objOutputStrm = urlconn.getOutputStream();
			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", "getRestaurantsByIDs");
			obj.put("params", params);
			obj.put("id", 1);

			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();

			String jsonString = F.convertStreamToString(urlconn
					.getInputStream());
			F.ot("jsonString--:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);

			JSONObject jsonResult = jsonObject.getJSONObject("result");

			JSONArray jsonArray = jsonResult.getJSONArray("returnValue");

			for (int i = 0; i < jsonArray.length(); i++) {
				Restaurant restaurant = new Restaurant();
				JSONObject o = jsonArray.getJSONObject(i);

				restaurant.id = F.getJsonInt(o, "restaurantID");

				restaurant.name = F.getJsonValue(o, "restaurantName");
				
				// A missing tels key throws outside the inner try and fails the whole search. An
				// empty array throws only inside it, so that restaurant is still added without
				// phone values. With two or more numbers, telArray holds them all and tels holds
				// the first; with exactly one, only tels is set.
				JSONArray telephone = o.getJSONArray("tels");
				try {
					if (telephone.length() > 1) {
						restaurant.telArray = new String[telephone.length()];
						for (int j = 0; j < telephone.length(); j++) {
							restaurant.telArray[j] = telephone.getJSONObject(j)
									.getString("value");
						}
					}
					restaurant.tels = telephone.getJSONObject(0).getString(
							"value");
				} catch (Exception e) {
					e.printStackTrace();
				}

				restaurant.districtID = F.getJsonInt(o, "districtID");
				
				restaurant.address = F.getJsonValue(o, "address");
				
				restaurant.symbol = F.getJsonValue(o, "currencySymbol");

				restaurant.averageCost = F.getJsonFloat(o, "averageCost");
				
				restaurant.recommendation = F.getJsonValue(o, "recommendation");

				restaurant.minOrder = F.getJsonFloat(o, "minOrder");

				restaurant.charge = F.getJsonFloat(o, "charge");

				restaurant.deliveryScope = F.getJsonFloat(o, "deliveryScope");

				restaurant.deliveryTime = F.getJsonValue(o, "deliveryTime");
				if (restaurant.deliveryTime.length() == 0) {
					restaurant.deliveryTime = "";
				}
				// Handled like restaurantImage: menuImage is assigned only when the array is
				// non-empty, and a missing key fails the search.
				JSONArray menuImages = o.getJSONArray("menuImage");
				
				if(menuImages.length()>0){
					restaurant.menuImage = new ArrayList<String>();					
					for (int j = 0; j < menuImages.length(); j++) {
						restaurant.menuImage.add(menuImages.getJSONObject(j).getString("strValue"));
						F.ot(menuImages.getJSONObject(j).getString("strValue"));
					}					
				}
												
				JSONObject gps = o.getJSONObject("geoCoor");

				restaurant.latitude = F.getJsonDouble(gps, "latitude");

				restaurant.longitude = F.getJsonDouble(gps, "longitude");

				// An empty promotion object means no Promotion is created here. A non-empty one
				// must contain a promotionImages array and a dateScope array, or the search fails.
				JSONObject promotion = o.getJSONObject("promotion");

				if (promotion.length() > 0) {
					restaurant.promotion = new Promotion();
					JSONArray promotionImages = promotion
							.getJSONArray("promotionImages");
					if (promotionImages.length() > 0) {
						restaurant.promotion.promotionImages = new ArrayList<String>();
						for (int j = 0; j < promotionImages.length(); j++) {
							restaurant.promotion.promotionImages
									.add(promotionImages.getJSONObject(j)
											.getString("strValue"));
						}
					}
					restaurant.promotion.title = F.getJsonValue(promotion,
							"title");
					restaurant.promotion.content = F.getJsonValue(promotion,"content");

					// Joins the first two strings with a fixed separator character, so entries A
					// and B give A, then the separator, then B. Fewer than two entries throw
					// inside the inner try, which leaves dateScope unset while the restaurant is
					// still added.
					JSONArray dateScope = promotion.getJSONArray("dateScope");
					try {
						restaurant.promotion.dateScope = dateScope.getString(0)
								+ "至" + dateScope.getString(1);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// score must be present. Each of its four ratings goes through F.calcStarNum, the
				// same call the list searches apply to userRemarkScore.
				JSONObject score = o.getJSONObject("score");

				restaurant.taste = F.calcStarNum(F.getJsonFloat(score, "taste"));

				restaurant.hygiene = F.calcStarNum(F.getJsonFloat(score,
						"hygiene"));

				restaurant.speed = F.calcStarNum(F.getJsonFloat(score, "speed"));

				restaurant.service = F.calcStarNum(F.getJsonFloat(score,
						"service"));

				restaurant.comment = F.getJsonValue(o, "comment");
								
				restaurant.timestamp = F.getJsonInt(o, "timestamp");

				results.lists.add(restaurant);

			}
			// Set only when every requested restaurant parsed; a partial list followed by an
			// exception ends as FAIL with those earlier entries kept.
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
