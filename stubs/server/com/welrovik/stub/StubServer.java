/*
 * Stand-in for the app's server (not available): answers the JSON-RPC methods the app calls,
 * from the data in stubs/server/data.json, keeping users, favourites, downloads and reports in
 * memory. It also serves a generated placeholder picture for image URLs, a file for download
 * URLs, and accepts the form POST of the download log. It listens on a free loopback port; the
 * app reaches it through the JVM's http.proxyHost/http.proxyPort setting.
 */
package com.welrovik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	public static final String DATA_FILE = "stubs/server/data.json";
	/**
	 * searchKeyword treats this keyword as a request for the restaurants flagged wholeCity in the
	 * data, not as text to search for.
	 */
	private static final String WHOLE_CITY = "#全城外送#";

	/**
	 * Set only by start, so port and stop work only on a server that start returned.
	 */
	private HttpServer http;
	/** The data file, changed in place by the calls that write. */
	public JSONObject data;
	/** User id -> favourites and coupons of that user. */
	public Map<Integer, JSONObject> accounts = new HashMap<Integer, JSONObject>();
	/** What remark, reportRestaurant, reportError and score received, in order. */
	public List<JSONObject> reports = new ArrayList<JSONObject>();
	/** The form fields of each POST to the log address. */
	public List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
	/** The JSON-RPC methods called, in order. */
	public List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** Paths of the GET requests, in order. */
	public List<String> downloads = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Shared by all users and only ever increased, so user coupon ids never repeat across
	 * accounts; the first download anywhere gets 1.
	 */
	private int nextUserCouponID = 1;

	public static StubServer start() throws IOException, JSONException {
		StubServer server = new StubServer();
		// The whole data file is read as UTF-8 before anything listens, so a missing or malformed
		// file throws here and no server is left running.
		server.data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which port() then reports; the single context
		// at / sends every path to handle.
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		// A delay of 0 means exchanges still in progress are not waited for.
		http.stop(0);
	}

	/**
	 * Picks the reply from the method and path. Any GET is a file: an .apk path gets the generated
	 * download, every other path a placeholder PNG. A POST whose path ends in /system/log/user is
	 * a form, and every other request must be a JSON-RPC call. Every reply, failures included,
	 * goes out with HTTP status 200.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		String type = "application/json; charset=utf-8";
		String path = exchange.getRequestURI().getPath();
		try {
			// The body is read for every request, GETs too, so the request stream is drained
			// before the reply is written.
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			if ("GET".equals(exchange.getRequestMethod())) {
				// Every GET path is recorded, pictures as well as apk files.
				downloads.add(path);
				if (path.endsWith(".apk")) {
					reply = downloadFile(path);
					type = "application/vnd.android.package-archive";
				} else {
					reply = placeholderPng(path);
					type = "image/png";
				}
			} else if (path.endsWith("/system/log/user")) {
				// Only the parsed fields are kept; the reply is a plain "ok" whatever the form
				// holds.
				logs.add(parseForm(body));
				reply = "ok".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else {
				// The body must be a JSON object with method and params; bad JSON or a missing key
				// throws and ends in the error reply below.
				JSONObject call = new JSONObject(body);
				calls.add(call.getString("method"));
				JSONObject result = call(call.getString("method"), call.getJSONObject("params"));
				// The id is copied with opt, and put drops a key whose value is null, so a call
				// sent without an id gets a reply with no id key.
				reply = new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id")).put("result", result)
						.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Whatever throws, from parsing to a key missing in the data, becomes a result with
			// status -1 and the exception's text as its message.
			reply = ("{\"result\":{\"status\":-1,\"message\":\"" + e + "\"}}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		// The reply is fully built by now, so its exact length is sent as the content length.
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		// Closing the body stream completes the exchange.
		out.close();
	}

	/**
	 * Turns one JSON-RPC method into its result object. It is synchronized, so concurrent requests
	 * change data, accounts, reports and the coupon counter one at a time. Place and search lists
	 * come back under returnValue alone, while account methods add a status. An unknown method
	 * gets status -1 and a message instead of an exception.
	 */
	public synchronized JSONObject call(String method, JSONObject p) throws Exception {
		switch (method) {
		case "getCities": return value(cities());
		case "getDisScopes": return value(wrap(data.getJSONArray("scopes"), "floatValue"));
		case "getFoodStyles": return value(idNames(data.getJSONArray("foodStyles")));
		case "checkAndroidVersion": return value(data.getJSONObject("version"));
		case "getRecommendApps": return value(apps());
		case "getRestaurantIDsByKeyword": return value(searchKeyword(p));
		case "getRestaurantIDsByCenterAndScope": return value(searchNearby(p));
		case "getRestaurantsByIDs": return value(restaurantDetails(p.getJSONArray("restaurantIDs")));
		// A remark is kept only when its comment has text other than spaces, and reportRestaurant
		// only when name, tel and address are all non-blank. reportError and score need a
		// restaurant that exists. A rejected report answers -1 and is not stored.
		case "remark": return report(method, p, p.optString("comment").trim().length() > 0);
		case "reportRestaurant": return report(method, p, !p.optString("restaurantName").trim().isEmpty()
				&& !p.optString("tel").trim().isEmpty() && !p.optString("address").trim().isEmpty());
		case "reportError":
		case "score": return report(method, p, restaurant(p.optInt("restaurantID")) != null);
		case "login": return login(p);
		case "register": return register(p);
		case "addFavouriteRestaurant": return addFavouriteRestaurant(p);
		// The per-user read lists put returnValue next to status 0, unlike the place lists, which
		// carry returnValue alone.
		case "getFavouriteRestaurants": return status(0).put("returnValue", favouriteRestaurants(p.getInt("userID")));
		// The three deletions share remove, each with the key its list stores and the parameter
		// matched against it; locations match locLabel against name.
		case "deleteFavouriteRestaurant": return remove(account(p).getJSONArray("restaurants"), "restaurantID", p.get("restaurantID"));
		case "getFavouriteLocations": return status(0).put("returnValue", favouriteLocations(p.getInt("userID")));
		case "addFavouriteLocation": return addFavouriteLocation(p);
		case "deleteFavouriteLocation": return remove(account(p).getJSONArray("locations"), "name", p.get("locLabel"));
		case "getCoupons": return status(0).put("returnValue", userCoupons(p.getInt("userID")));
		case "useCoupon": return useCoupon(p);
		case "deleteCoupon": return remove(account(p).getJSONArray("coupons"), "userCouponID", p.get("userCouponID"));
		case "downloadCoupon": return downloadCoupon(p);
		case "getDistricts": return value(districts(p.getInt("cityID")));
		case "getCouponIDs": return value(couponList(p.getInt("districtID")));
		case "getCouponsByIDs": return value(couponDetails(p.getJSONArray("couponIDs")));
		default: return status(-1).put("message", "unknown method " + method);
		}
	}

	// ------------------------------------------------------------------ places and lists

	private static JSONObject value(Object returnValue) throws JSONException {
		return new JSONObject().put("returnValue", returnValue);
	}

	private static JSONObject status(int status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private static JSONObject failure(String message) throws JSONException {
		// Failure is shown both ways at once, returnValue -1 and status 1, so a reader of either
		// field sees it.
		return new JSONObject().put("returnValue", -1).put("status", 1).put("message", message);
	}

	/**
	 * Puts each plain value into an object under one key: [0.5, 1] with floatValue gives
	 * [{floatValue: 0.5}, {floatValue: 1}].
	 */
	private static JSONArray wrap(JSONArray values, String key) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < values.length(); i++)
			out.put(new JSONObject().put(key, values.get(i)));
		return out;
	}

	private static JSONArray idNames(JSONArray items) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			// The data's id and name become the intValue and strValue pair of the answer.
			out.put(new JSONObject().put("intValue", o.getInt("id")).put("strValue", o.getString("name")));
		}
		return out;
	}

	private static JSONArray images(JSONArray urls) throws JSONException {
		return wrap(urls, "strValue");
	}

	/**
	 * Groups cities by their group field, keeping the groups in the order they first appear; the
	 * map finds a group and the array keeps the order. With cities in groups A, B, A, the answer
	 * has two groups and the first holds both A cities.
	 */
	private JSONArray cities() throws JSONException {
		JSONArray groups = new JSONArray();
		Map<String, JSONArray> byGroup = new HashMap<String, JSONArray>();
		JSONArray cities = data.getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.getJSONObject(i);
			JSONArray group = byGroup.get(c.getString("group"));
			if (group == null) {
				group = new JSONArray();
				byGroup.put(c.getString("group"), group);
				// The group array goes into the answer when first met and is filled afterwards,
				// which works because the answer holds that same array object.
				groups.put(new JSONObject().put("locValue", group));
			}
			group.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
					.put("GPS", gps(c)).put("zoom", c.getInt("zoom")));
		}
		return groups;
	}

	private static JSONObject gps(JSONObject o) throws JSONException {
		// A missing coordinate becomes -1, the value searchKeyword reads as an unknown position.
		return new JSONObject().put("latitude", o.optDouble("latitude", -1)).put("longitude", o.optDouble("longitude", -1));
	}

	private JSONObject city(int id) throws JSONException {
		JSONArray cities = data.getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++)
			if (cities.getJSONObject(i).getInt("id") == id)
				return cities.getJSONObject(i);
		// Null when no city has the id; districts turns that into an empty list rather than an
		// error.
		return null;
	}

	private JSONArray districts(int cityID) throws JSONException {
		JSONObject city = city(cityID);
		return city == null ? new JSONArray() : idNames(city.getJSONArray("districts"));
	}

	/** The city a district belongs to, or the city itself when given a city id. */
	private int cityOf(int districtID) throws JSONException {
		// Gives -1 when the id is neither a city nor a district. Each city's own id is checked
		// before its districts, so an id used by both a city and a district counts as the city.
		JSONArray cities = data.getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.getJSONObject(i);
			if (c.getInt("id") == districtID)
				return districtID;
			JSONArray d = c.getJSONArray("districts");
			for (int j = 0; j < d.length(); j++)
				if (d.getJSONObject(j).getInt("id") == districtID)
					return c.getInt("id");
		}
		return -1;
	}

	private JSONArray apps() throws JSONException {
		JSONArray apps = data.getJSONArray("apps");
		JSONArray out = new JSONArray();
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.getJSONObject(i);
			out.put(new JSONObject().put("appID", a.getInt("id")).put("appName", a.getString("name"))
					.put("description", a.getString("description")).put("url", a.getString("url"))
					.put("headImage", new JSONObject().put("strValue", a.getString("icon"))));
		}
		return out;
	}

	// ------------------------------------------------------------------ restaurants

	private JSONObject restaurant(int id) throws JSONException {
		JSONArray all = data.getJSONArray("restaurants");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id)
				return all.getJSONObject(i);
		// Null when no restaurant has the id; callers such as report and addFavouriteRestaurant
		// use that as their existence check.
		return null;
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula with an earth radius of 6371 km; points one degree of latitude apart
		// give about 111.2 km.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static boolean hasPosition(JSONObject r) {
		// Both keys must be present for a distance to be computed; otherwise the row shows -1.
		return r.has("latitude") && r.has("longitude");
	}

	/** The average of the data's score and every score sent since, per aspect. */
	private JSONObject score(JSONObject r) throws JSONException {
		// Each aspect averages the data's value with every accepted score report for this
		// restaurant, rounded to one decimal: a data value of 4.0 and one report of 5.0 give (4.0
		// + 5.0) / 2 = 4.5. Accepted score reports therefore change what later searches and detail
		// calls return.
		String[] keys = { "taste", "hygiene", "speed", "service" };
		JSONObject base = r.getJSONObject("score");
		JSONObject out = new JSONObject();
		for (String k : keys) {
			double sum = base.getDouble(k);
			int n = 1;
			for (JSONObject s : reports) {
				if ("score".equals(s.optString("method")) && s.optInt("restaurantID") == r.getInt("id")) {
					sum += s.getDouble(k);
					n++;
				}
			}
			out.put(k, Math.round(sum / n * 10) / 10.0);
		}
		return out;
	}

	private double remarkScore(JSONObject r) throws JSONException {
		JSONObject s = score(r);
		// The overall score is the mean of the four already rounded aspects, rounded again: 4.5,
		// 4.0, 3.5 and 5.0 give 17.0 / 4 = 4.25, which becomes 4.3.
		return Math.round((s.getDouble("taste") + s.getDouble("hygiene") + s.getDouble("speed") + s.getDouble("service")) / 4 * 10) / 10.0;
	}

	private JSONArray foodStyleIDs(JSONObject r) throws JSONException {
		return wrap(r.getJSONArray("foodStyles"), "value");
	}

	/** One row of a search list; distance is -1 when the position is unknown. */
	private JSONObject listItem(JSONObject r, double distance) throws JSONException {
		// averageCost is -1 when the data has none; promotionFlag is 1 when a promotion key
		// exists, and menuFlag is 1 when the menu array is not empty.
		return new JSONObject().put("restaurantID", r.getInt("id")).put("restaurantName", r.getString("name"))
				.put("popularity", r.getInt("popularity")).put("timestamp", r.getInt("timestamp"))
				.put("foodStyleID", foodStyleIDs(r)).put("userRemarkScore", remarkScore(r))
				.put("distance", distance).put("currencySymbol", "¥")
				.put("averageCost", r.optInt("averageCost", -1))
				.put("promotionFlag", r.has("promotion") ? 1 : 0)
				.put("menuFlag", r.getJSONArray("menu").length() > 0 ? 1 : 0).put("GPS", gps(r));
	}

	private String foodStyleNames(JSONObject r) throws JSONException {
		// Joins the names of the restaurant's styles with no separator, in the restaurant's id
		// order; ids with no matching style add nothing. It is only used as search text, where
		// contains() still finds any single name.
		StringBuilder names = new StringBuilder();
		JSONArray ids = r.getJSONArray("foodStyles");
		JSONArray styles = data.getJSONArray("foodStyles");
		for (int i = 0; i < ids.length(); i++)
			for (int j = 0; j < styles.length(); j++)
				if (styles.getJSONObject(j).getInt("id") == ids.getInt(i))
					names.append(styles.getJSONObject(j).getString("name"));
		return names.toString();
	}

	private JSONArray searchKeyword(JSONObject p) throws JSONException {
		// Only the city of the given district, or the given city itself, is searched. Results keep
		// data order and are not sorted.
		int cityID = cityOf(p.getInt("districtID"));
		String keyword = p.getString("keyword").trim();
		double lat = p.optDouble("latitude", -1);
		double lon = p.optDouble("longitude", -1);
		// The position counts as unknown only when both values are -1, the defaults for missing
		// parameters.
		boolean located = !(lat == -1 && lon == -1);
		JSONArray all = data.getJSONArray("restaurants");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			if (r.getInt("cityID") != cityID)
				continue;
			JSONObject item;
			// The whole-city keyword lists the flagged restaurants with their pictures and no
			// distance, without matching any text.
			if (WHOLE_CITY.equals(keyword)) {
				if (!r.optBoolean("wholeCity"))
					continue;
				item = listItem(r, -1).put("restaurantImage", images(r.getJSONArray("images")));
			} else {
				String text = r.getString("name") + " " + r.getString("address") + " "
						+ r.getString("recommendation") + " " + foodStyleNames(r);
				// A blank keyword matches nothing. Matching is a case-sensitive substring test
				// over name, address, recommendation and style names.
				if (keyword.isEmpty() || !text.contains(keyword))
					continue;
				double d = located && hasPosition(r) ? distance(lat, lon, r.getDouble("latitude"), r.getDouble("longitude")) : -1;
				// Distances are rounded to two decimals: 1.23456 km gives 1.23, and the unknown -1
				// stays -1.0.
				item = listItem(r, Math.round(d * 100) / 100.0);
			}
			out.put(item);
		}
		return out;
	}

	/**
	 * Unlike searchKeyword, this ignores the city and sorts by distance, nearest first.
	 * Restaurants without a position are left out, and one exactly scope km away is kept.
	 */
	private JSONArray searchNearby(JSONObject p) throws JSONException {
		double lat = p.getDouble("latitude");
		double lon = p.getDouble("longitude");
		double scope = p.getDouble("scope");
		JSONArray all = data.getJSONArray("restaurants");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			if (!hasPosition(r))
				continue;
			double d = distance(lat, lon, r.getDouble("latitude"), r.getDouble("longitude"));
			if (d <= scope)
				found.add(listItem(r, Math.round(d * 100) / 100.0));
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				// The comparison uses the rounded distances, and Collections.sort is stable, so
				// rows that tie at two decimals keep data order.
				return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
			}
		});
		return new JSONArray(found);
	}

	/**
	 * Ids with no restaurant are skipped, so the answer can be shorter than the request; otherwise
	 * it follows the request's order.
	 */
	private JSONArray restaurantDetails(JSONArray ids) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject r = restaurant(ids.getInt(i));
			if (r == null)
				continue;
			// A restaurant without a promotion still gets an empty promotion object rather than no
			// key.
			JSONObject promotion = new JSONObject();
			JSONObject pr = r.optJSONObject("promotion");
			if (pr != null) {
				promotion.put("title", pr.getString("title")).put("content", pr.getString("content"))
						.put("promotionImages", images(pr.getJSONArray("images")))
						.put("dateScope", pr.getJSONArray("dateScope"));
			}
			out.put(new JSONObject().put("restaurantID", r.getInt("id")).put("restaurantName", r.getString("name"))
					.put("districtID", r.getInt("districtID")).put("address", r.getString("address"))
					.put("currencySymbol", "¥").put("averageCost", r.optInt("averageCost", -1))
					.put("recommendation", r.getString("recommendation")).put("charge", r.optDouble("charge", 0))
					.put("deliveryTime", r.getString("deliveryTime")).put("comment", r.getString("comment"))
					.put("timestamp", r.getInt("timestamp")).put("minOrder", r.optInt("minOrder", 0))
					.put("deliveryScope", r.optDouble("deliveryScope", -1))
					.put("tels", wrap(r.getJSONArray("tels"), "value"))
					.put("menuImage", images(r.getJSONArray("menu"))).put("geoCoor", gps(r))
					.put("promotion", promotion).put("score", score(r)));
		}
		return out;
	}

	private JSONObject report(String method, JSONObject p, boolean accepted) throws JSONException {
		if (accepted) {
			// The stored report is the params object itself with method added; score() filters the
			// list on that key.
			reports.add(p.put("method", method));
		}
		return value(accepted ? 0 : -1);
	}

	// ------------------------------------------------------------------ accounts

	private JSONObject user(String email) throws JSONException {
		// Emails match ignoring case, so login and the duplicate check in register treat
		// differently cased emails as one.
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email))
				return users.getJSONObject(i);
		return null;
	}

	private JSONObject login(JSONObject p) throws JSONException {
		JSONObject u = user(p.getString("email"));
		// The password field is compared exactly as sent with the stored md5 value; no hashing
		// happens here.
		if (u == null || !u.getString("md5").equals(p.getString("password")))
			return status(1).put("message", "电邮或密码错误");
		return status(0).put("returnValue", new JSONObject().put("userID", u.getInt("id")));
	}

	private JSONObject register(JSONObject p) throws JSONException {
		String email = p.getString("email");
		if (user(email) != null)
			return status(1).put("message", "该电邮已被注册");
		JSONArray users = data.getJSONArray("users");
		// The new id is one past the highest existing id, or 1 for an empty list: ids 3 and 7 give
		// 8.
		int id = 1;
		for (int i = 0; i < users.length(); i++)
			id = Math.max(id, users.getJSONObject(i).getInt("id") + 1);
		users.put(new JSONObject().put("id", id).put("userName", p.getString("userName")).put("email", email)
				.put("md5", p.getString("password")).put("defaultCityID", p.optInt("defaultCityID")));
		return status(0).put("message", "注册成功");
	}

	private JSONObject account(JSONObject p) throws JSONException {
		// An empty account is created on first use, so any userID, even one with no user record,
		// gets empty lists rather than an error.
		int userID = p.getInt("userID");
		JSONObject a = accounts.get(userID);
		if (a == null) {
			a = new JSONObject().put("restaurants", new JSONArray()).put("locations", new JSONArray())
					.put("coupons", new JSONArray());
			accounts.put(userID, a);
		}
		return a;
	}

	private static int indexOf(JSONArray items, String key, Object value) throws JSONException {
		// Compares string forms, so 5 and "5" match; the first match wins, and -1 means none.
		for (int i = 0; i < items.length(); i++)
			if (String.valueOf(items.getJSONObject(i).get(key)).equals(String.valueOf(value)))
				return i;
		return -1;
	}

	/** Deletes the item whose key has the value; success carries no message. */
	private static JSONObject remove(JSONArray items, String key, Object value) throws JSONException {
		int i = indexOf(items, key, value);
		// A missing entry answers status 1 with a message, and the list stays unchanged.
		if (i < 0)
			return status(1).put("message", "删除失败，记录不存在");
		items.remove(i);
		return status(0);
	}

	/**
	 * Answers through returnValue alone: -1 for an unknown restaurant, 1 when it is already a
	 * favourite, 0 when it is added.
	 */
	private JSONObject addFavouriteRestaurant(JSONObject p) throws JSONException {
		int id = p.getInt("restaurantID");
		if (restaurant(id) == null)
			return value(-1);
		JSONArray favs = account(p).getJSONArray("restaurants");
		// The check keeps each restaurant at most once in a user's favourites.
		if (indexOf(favs, "restaurantID", id) >= 0)
			return value(1);
		favs.put(new JSONObject().put("restaurantID", id));
		return value(0);
	}

	private JSONArray favouriteRestaurants(int userID) throws JSONException {
		JSONArray favs = account(new JSONObject().put("userID", userID)).getJSONArray("restaurants");
		JSONArray out = new JSONArray();
		for (int i = 0; i < favs.length(); i++) {
			// r is not null here, because addFavouriteRestaurant only stores ids that exist and
			// restaurants are never removed from data.
			JSONObject r = restaurant(favs.getJSONObject(i).getInt("restaurantID"));
			JSONArray pictures = new JSONArray();
			for (int j = 0; j < r.getJSONArray("images").length(); j++)
				pictures.put(new JSONObject().put("intValue", j).put("strValue", r.getJSONArray("images").getString(j)));
			JSONObject item = listItem(r, -1).put("restaurantImage", pictures);
			// Favourite rows are search rows without distance and GPS.
			item.remove("distance");
			item.remove("GPS");
			out.put(item);
		}
		return out;
	}

	private JSONArray favouriteLocations(int userID) throws JSONException {
		JSONArray locations = account(new JSONObject().put("userID", userID)).getJSONArray("locations");
		JSONArray out = new JSONArray();
		for (int i = 0; i < locations.length(); i++) {
			JSONObject l = locations.getJSONObject(i);
			out.put(new JSONObject().put("name", l.getString("name")).put("coor", new JSONObject()
					.put("longitude", l.getDouble("longitude")).put("latitude", l.getDouble("latitude"))));
		}
		return out;
	}

	private JSONObject addFavouriteLocation(JSONObject p) throws JSONException {
		// The label is trimmed before the blank and duplicate checks, so " Home " and "Home" are
		// one name. The account is created even when the label is then rejected.
		String name = p.getString("label").trim();
		JSONArray locations = account(p).getJSONArray("locations");
		if (name.isEmpty())
			return failure("地点名称不能为空");
		if (indexOf(locations, "name", name) >= 0)
			return failure("地点名称已存在");
		locations.put(new JSONObject().put("name", name).put("longitude", p.getDouble("longitude"))
				.put("latitude", p.getDouble("latitude")));
		// Success also carries returnValue 0 and a message.
		return value(0).put("status", 0).put("message", "添加成功");
	}

	// ------------------------------------------------------------------ coupons

	private JSONObject coupon(int id) throws JSONException {
		JSONArray all = data.getJSONArray("coupons");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id)
				return all.getJSONObject(i);
		return null;
	}

	private JSONArray couponList(int districtID) throws JSONException {
		// A city id lists coupons of all the city's restaurants, and a district id only those
		// whose restaurant lies in that district. An unknown id gets -1 from cityOf, so the
		// district test is used.
		boolean wholeCity = cityOf(districtID) == districtID;
		JSONArray all = data.getJSONArray("coupons");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			JSONObject r = restaurant(c.getInt("restaurantID"));
			// Each coupon in the data must name an existing restaurant, since r is used here
			// without a null check.
			if (wholeCity ? r.getInt("cityID") != districtID : r.getInt("districtID") != districtID)
				continue;
			out.put(new JSONObject().put("couponID", c.getInt("id")).put("couponTitle", c.getString("title"))
					.put("restaurantName", r.getString("name")).put("expireDate", c.getString("expireDate"))
					.put("headImage", c.getJSONArray("images").getString(0))
					.put("downloadNum", c.getInt("downloadNum")));
		}
		return out;
	}

	private JSONArray couponDetails(JSONArray ids) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject c = coupon(ids.getInt(i));
			// Unknown coupon ids are skipped, so the answer can be shorter than the request.
			if (c == null)
				continue;
			JSONObject r = restaurant(c.getInt("restaurantID"));
			out.put(new JSONObject().put("couponID", c.getInt("id")).put("couponTitle", c.getString("title"))
					.put("restaurantName", r.getString("name")).put("address", r.getString("address"))
					.put("terms", c.getString("terms")).put("downloadNum", c.getInt("downloadNum"))
					.put("couponContent", c.getString("content")).put("couponImage", images(c.getJSONArray("images")))
					.put("expireDate", c.getString("expireDate")).put("restaurantID", r.getInt("id"))
					.put("tels", wrap(r.getJSONArray("tels"), "value")));
		}
		return out;
	}

	/**
	 * A user can hold one copy of each coupon. A download also raises the coupon's downloadNum in
	 * data, which every user's list then shows: a coupon at 10 downloads shows 11 after the first
	 * copy is taken.
	 */
	private JSONObject downloadCoupon(JSONObject p) throws JSONException {
		JSONObject c = coupon(p.getInt("couponID"));
		if (c == null)
			return failure("优惠券不存在");
		JSONArray mine = account(p).getJSONArray("coupons");
		if (indexOf(mine, "couponID", c.getInt("id")) >= 0)
			return failure("您已下载过此优惠券");
		// A new copy starts with useStatus 0, unused.
		mine.put(new JSONObject().put("userCouponID", nextUserCouponID++).put("couponID", c.getInt("id")).put("useStatus", 0));
		c.put("downloadNum", c.getInt("downloadNum") + 1);
		return value(0).put("status", 0);
	}

	private JSONArray userCoupons(int userID) throws JSONException {
		JSONArray mine = account(new JSONObject().put("userID", userID)).getJSONArray("coupons");
		JSONArray out = new JSONArray();
		for (int i = 0; i < mine.length(); i++) {
			JSONObject m = mine.getJSONObject(i);
			JSONObject c = coupon(m.getInt("couponID"));
			out.put(new JSONObject().put("userCouponID", m.getInt("userCouponID")).put("couponID", c.getInt("id"))
					.put("useStatus", m.getInt("useStatus")).put("couponTitle", c.getString("title"))
					.put("restaurantName", restaurant(c.getInt("restaurantID")).getString("name"))
					.put("expireDate", c.getString("expireDate")).put("headImage", c.getJSONArray("images").getString(0))
					.put("downloadNum", c.getInt("downloadNum")));
		}
		return out;
	}

	/**
	 * A copy can be used only once: useStatus goes from 0 to 1, and a second use answers a failure
	 * with a message.
	 */
	private JSONObject useCoupon(JSONObject p) throws JSONException {
		JSONArray mine = account(p).getJSONArray("coupons");
		int i = indexOf(mine, "userCouponID", p.get("userCouponID"));
		if (i < 0)
			return failure("优惠券不存在");
		if (mine.getJSONObject(i).getInt("useStatus") != 0)
			return failure("优惠券已使用");
		mine.getJSONObject(i).put("useStatus", 1);
		return value(0).put("status", 0);
	}

	// ------------------------------------------------------------------ plain HTTP

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until end of stream in 4 KB steps; an empty body gives an empty array.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Pairs without = or with an empty name are dropped, and a repeated name keeps its last value.
	 * An empty body gives an empty map, since its only piece has no =.
	 */
	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** A file of 64 KB whose bytes follow from its path. */
	private static byte[] downloadFile(String path) {
		byte[] file = new byte[64 * 1024];
		// The same path always gives the same bytes. The seed starts as the path's hash, each step
		// is a linear congruential update that wraps around on int overflow, and each byte keeps
		// bits 16 to 23 of the seed.
		int seed = path.hashCode();
		for (int i = 0; i < file.length; i++) {
			seed = seed * 1103515245 + 12345;
			file[i] = (byte) (seed >>> 16);
		}
		return file;
	}

	/** A 96x64 PNG of one colour, taken from the path, so that different pictures look different. */
	private static byte[] placeholderPng(String path) throws IOException {
		int w = 96, h = 64;
		// Each channel keeps 7 bits of the hash and then has 0x40 set, so it lies between 0x40 and
		// 0x7f: mid-dark colours, never black or white.
		int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
		// Each row starts with a filter byte left at 0 (none), followed by 3 bytes per pixel: 64
		// rows of 1 + 96 * 3 = 289 bytes, 18496 bytes in all.
		byte[] raw = new byte[h * (w * 3 + 1)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int o = y * (w * 3 + 1) + 1 + x * 3;
				raw[o] = (byte) (rgb >> 16);
				raw[o + 1] = (byte) (rgb >> 8);
				raw[o + 2] = (byte) rgb;
			}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buf = new byte[raw.length];
		// The buffer is as large as the raw data, which is plenty for one repeated colour; deflate
		// returns how many bytes it wrote, and copyOf keeps just those.
		byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// Width and height are 4-byte big-endian values; both are under 256, so each fits its last
		// byte. Then come bit depth 8, colour type 2 (RGB), and compression, filter and interlace
		// all 0.
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", idat);
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		// A PNG chunk is its body length, its type, the body, then a CRC-32 over type and body;
		// the length counts the body only.
		out.write(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
