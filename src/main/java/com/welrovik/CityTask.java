/*
 * Loads the city list and the scope values from the server in the background, then reports one
 * result code to a Handler. The constructor empties the shared WelroVik.citys and WelroVik.scopes
 * lists and builds the params object with the version. doInBackground then posts two JSON-RPC 2.0
 * requests to the same URL, getCities and then getDisScopes, and fills those lists. onPostExecute
 * runs on the UI thread and sends SUCCESS or FAIL, taken from the message field, to the Handler
 * passed as the first argument to execute. The two fetches must run in this order, because
 * fetchScopes keeps a FAIL already set by fetchCitys.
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

public class CityTask extends AsyncTask<Handler, Object, Handler> {
	/**
	 * Result codes sent as Message.what: 7101 when both requests succeed, 7100 when either fails.
	 */
	public final static int SUCCESS = 7101;
	public final static int FAIL = 7100;
	/**
	 * Sent unchanged as the "params" member of both requests, so both carry the same version.
	 */
	private JSONObject params; //参数列表
	/**
	 * Set by each fetch; fetchScopes runs last and reports SUCCESS only if the cities also
	 * loaded.
	 */
	private int message;

	public CityTask() {
		super();
		try {
			// The lists are cleared here rather than per fetch, so a task must be created anew for
			// each reload or the old entries stay.
			WelroVik.citys.clear();
			WelroVik.scopes.clear();
			params = new JSONObject();
			params.put("version", Profile.version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Handler doInBackground(Handler... params) {
		fetchCitys();
		fetchScopes();
		// execute must be given at least one Handler, or params[0] throws; that Handler becomes
		// the onPostExecute argument.
		return params[0];
	}

	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		// The local Message shadows the field, so this.message is needed to read the result code.
		message.what = this.message;
		result.sendMessage(message);
		super.onPostExecute(result);
	}

	private void fetchCitys() {
		try {
			URL url = new URL(WelroVik.getUrlLocation());

			F.ot(url.toString());

			// A fresh connection per fetch; both use the same endpoint and differ only in the
			// method name.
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
			obj.put("method", "getCities");
			obj.put("params", params);
			obj.put("id", 1);
			// The body has the form
			// {"jsonrpc":"2.0","method":"getCities","params":{"version":...},"id":1} and is
			// encoded with the platform default charset.
			byte[] buffer = obj.toString().getBytes();
			objOutputStrm.write(buffer);
			objOutputStrm.flush();
			String jsonString = F.convertStreamToString(urlconn
					.getInputStream());
			F.ot("jsonString--:" + jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			// Expects result.returnValue as an array of groups, each holding a locValue array of
			// city objects; missing result or returnValue throws and sets FAIL.
			JSONArray jsonArray = jsonResult.getJSONArray("returnValue");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				JSONArray locValue = o.getJSONArray("locValue");
				for (int j = 0; j < locValue.length(); j++) {
					City city = new City();
					JSONObject c = locValue.getJSONObject(j);
					// Missing or null id, name or zoom do not fail; the F getters give 0 or ""
					// instead.
					city.id = F.getJsonInt(c, "id");
					city.name = F.getJsonValue(c, "name");
					// A city without a GPS object throws here, so cities added before it stay in
					// the list while the task still reports FAIL.
					JSONObject gps = c.getJSONObject("GPS");
					city.latitude = F.getJsonDouble(gps, "latitude");
					city.longitude = F.getJsonDouble(gps, "longitude");
					city.zoom = F.getJsonInt(c, "zoom");
					WelroVik.citys.add(city);
				}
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

	private void fetchScopes() {
		try {
			URL url = new URL(WelroVik.getUrlLocation());
			F.ot(url.toString());
			HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);
			urlconn.setRequestMethod("POST");
			urlconn.setUseCaches(false);
			urlconn.setInstanceFollowRedirects(true);
			urlconn.setRequestProperty("Connection", "keep-alive");
			urlconn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream objOutputStrm =
					urlconn.getOutputStream();
			JSONObject obj = new JSONObject();
			obj.put("jsonrpc", "2.0");
			obj.put("method", "getDisScopes");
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
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				// Each returnValue entry gives one float; a missing floatValue adds 0.0 rather
				// than failing.
				float scope = F.getJsonFloat(o, "floatValue");
				F.ot(String.valueOf(scope));
				WelroVik.scopes.add(scope);
			}
			// Example: getCities threw, so message is FAIL; the scopes still load into the list,
			// but the code stays FAIL.
			if (message != FAIL)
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
