/*
 * Runs one form POST on a background thread. It URL-encodes both sides of each map entry through
 * F, joins them into key=value pairs and sends them UTF-8 encoded to the first URL passed to
 * execute. It returns the reply body read through F, and any exception is printed and gives a null
 * result.
 */
package com.welrovik;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs its fields as a form to the URL given to execute(); the result is the reply text, or
 * null when the post failed.
 */
public class AsyncHttpPost extends AsyncTask<String, Object, String> {
	private HashMap<String, String> data;

	public AsyncHttpPost(HashMap<String, String> data) {
		this.data = data;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : data.entrySet()) {
				// The separator goes before every pair but the first, so a=1 and b=2 give a=1&b=2,
				// in the map's iteration order.
				if (form.length() > 0)
					form.append('&');
				form.append(F.URLEncoder(e.getKey())).append('=').append(F.URLEncoder(e.getValue()));
			}
			HttpURLConnection urlconn = (HttpURLConnection) new URL(urls[0]).openConnection();
			urlconn.setDoOutput(true);
			urlconn.setDoInput(true);
			urlconn.setRequestMethod("POST");
			urlconn.setUseCaches(false);
			urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = urlconn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.flush();
			String reply = F.convertStreamToString(urlconn.getInputStream());
			F.ot("AsyncHttpPost:" + reply);
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
