/*
 * An AsyncTask whose background step does no work and passes the Handler through. onPostExecute,
 * on the UI thread, then sends a message whose what is TaskId. The constructor stores nothing, and
 * TaskId starts at 0, the same value as FAIL, unless a caller sets it.
 */
package com.welbelix;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.welrovik.Item_Coupon;

public class NetTask  extends AsyncTask<Handler, Object, Handler>{

	public int Status;
	public int code;
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;
	public int TaskId;
	
	public NetTask(int userID,Item_Coupon item) {
	}
	
	@Override
	protected Handler doInBackground(Handler... params) {
		return params[0];
	}
	
	@Override
	protected void onPostExecute(Handler result) {
		Message message = Message.obtain();
		message.what = TaskId;
		try {
			result.sendMessage(message);
			super.onPostExecute(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
