/*
 * Lets the user either report a restaurant or send free-text feedback, each on its own panel of
 * one screen, and posts the entered fields to a JSON-RPC service over HTTP. The tab buttons swap
 * which panel is visible and set isFeedbackPage, and input checks run on click. The request runs
 * in an AsyncTask, which reports the outcome as message 0 or -1 to a Handler. The Handler shows a
 * toast on the main thread and closes the screen only on success.
 */
package com.welrovik;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.privivan.PCenterActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	/**
	 * Records which panel is showing. It starts false, so the report panel comes first, matching
	 * the pressed report button set in onCreate. The handler reads it when a reply arrives, so the
	 * toast wording follows the panel shown at that moment, not the one shown when the request was
	 * sent.
	 */
	private boolean isFeedbackPage;
	private ImageButton btn_report_restaurant,btn_feedback;
	private EditText et_restaurant_name,et_tel,et_address,et_name,et_email,et_feedback;
	/**
	 * Created with no Looper argument while the activity is constructed, so it is bound to that
	 * thread's looper and handleMessage runs on the UI thread. This lets the background tasks show
	 * toasts and call finish through it. Message 0 means success and closes the screen; -1 means
	 * failure and keeps the inputs for a retry; any other value is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (!isFeedbackPage) {
					Toast.makeText(getApplicationContext(), "提交餐厅成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "反馈成功", Toast.LENGTH_LONG).show();
				}
				finish();
				break;
			case -1:
				if (!isFeedbackPage) {
					Toast.makeText(getApplicationContext(), "提交餐厅失败，请重试", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "反馈失败，请重试", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
	/**
	 * Both endpoints take a JSON-RPC 2.0 envelope, and the method names below select the call on
	 * each one.
	 */
	private String url_report = "http://service.takeout.example/restaurant/manage/json";
	private String url_feedback = "http://service.takeout.example/account/manipulate/json";
	private String method_report = "reportRestaurant";
	private String method_feedback = "remark";
	private String version = Profile.version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		et_restaurant_name = (EditText) findViewById(R.id.et_restaurant_name);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_address = (EditText) findViewById(R.id.et_address);
		et_name = (EditText) findViewById(R.id.et_name);
		et_email = (EditText) findViewById(R.id.et_email);
		et_feedback = (EditText) findViewById(R.id.et_feedback);
		btn_report_restaurant = (ImageButton) findViewById(R.id.btn_report_restaurant);
		btn_feedback = (ImageButton) findViewById(R.id.btn_feedback);

		// Marks the report tab as pressed at start; the tab methods below swap between the press
		// and selector backgrounds.
		btn_report_restaurant
				.setBackgroundResource(R.drawable.btn_report_restaurant_press);
	}

	public void clickBackBtn(View v) {
		finish();
	}

	public void clickFeedbackBtn(View v) {
		isFeedbackPage = true;
		// Only one tab shows its pressed background at a time; the report button goes back to its
		// selector.
		btn_feedback.setBackgroundResource(R.drawable.btn_feedback_press);
		btn_report_restaurant
				.setBackgroundResource(R.drawable.btn_report_restaurant_selector);
		findViewById(R.id.ReportLayout).setVisibility(View.GONE);
		findViewById(R.id.FeedbackLayout).setVisibility(View.VISIBLE);
	}

	public void clickReportRestaurantBtn(View v) {
		isFeedbackPage = false;
		btn_report_restaurant
				.setBackgroundResource(R.drawable.btn_report_restaurant_press);
		btn_feedback.setBackgroundResource(R.drawable.btn_feedback_selector);
		findViewById(R.id.FeedbackLayout).setVisibility(View.GONE);
		findViewById(R.id.ReportLayout).setVisibility(View.VISIBLE);
	}

	public void clickReportBtn(View v) {
		// Name, address and phone must each be non-empty after trimming. For example, a name of
		// three spaces has length 0, so the prompt toast appears and nothing is sent.
		if (getTextLength(et_restaurant_name) != 0&&getTextLength(et_address)!=0&&getTextLength(et_tel)!=0) {
			executeReport();
		} else {
			Toast.makeText(getApplicationContext(), "请填写相关内容",
					Toast.LENGTH_LONG).show();
		}
	}

	public void clickCommitBtn(View v) {
		// Only the comment is required; name and email may be sent empty.
		if (getTextLength(et_feedback)==0) {
			Toast.makeText(getApplicationContext(), "请写些什么吧",
					Toast.LENGTH_LONG).show();
		} else {
			executeFeedback();
		}
	}

	private int getTextLength(EditText et) {
		// Counts characters after trim, so input made only of whitespace counts as empty.
		return et.getText().toString().trim().length();
	}

	
	private void executeReport() {
		// Builds params and sends the request on a background thread. The result comes back only
		// through handler messages, since the task itself returns null.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				JSONObject jparams = new JSONObject();
				try {
					// Signed-out users are sent with userID -1.
					if (PCenterActivity.isLogIn(FeedbackActivity.this)) {
						jparams.put("userID", PCenterActivity.user_id);
					} else {
						jparams.put("userID", -1);
					}
					jparams.put("restaurantName", et_restaurant_name.getText()
							.toString().trim());
					jparams.put("tel", et_tel.getText().toString()
							.trim());
					// The district comes from the stored defaultCityId preference, and the food
					// style is always sent as -1.
					jparams.put("districtID",WelroVik.getPreferenceInt("defaultCityId"));
					jparams.put("address", et_address.getText().toString()
							.trim());
					jparams.put("foodStyleID", -1);
					jparams.put("version", version);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					URL url = new URL(url_report);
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
					obj.put("method", method_report);
					obj.put("params", jparams);
					obj.put("id", 1);

					// The body is the JSON text itself, encoded with the platform default charset
					// (UTF-8 on Android).
					byte[] buffer = obj.toString().getBytes();

					objOutputStrm.write(buffer);
					objOutputStrm.flush();

					InputStream is = urlconn.getInputStream();

					String jsonString = F.convertStreamToString(is);
					F.ot("jsonString:" + jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					// The reply must carry result.returnValue. 0 posts success, -1 posts failure,
					// and any other number posts nothing, so no toast appears and the screen stays
					// open.
					JSONObject jsonResult = jsonObject.getJSONObject("result");
					int status = jsonResult.getInt("returnValue");

					if (status == 0) {
						Message msg = Message.obtain();
						msg.what = 0;
						handler.sendMessage(msg);
					} else if (status == -1) {
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				} catch (MalformedURLException e) {
					// Any exception, including a reply that is not the expected JSON, is reported
					// as failure -1.
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Uses the same request and reply handling as executeReport, but calls the feedback method
	 * with name, email and comment, under a fixed title.
	 */
	private void executeFeedback() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				JSONObject jparams = new JSONObject();
				try {
					if (PCenterActivity.isLogIn(FeedbackActivity.this)) {
						jparams.put("userID", PCenterActivity.user_id);
					} else {
						jparams.put("userID", -1);
					}
					jparams.put("userName", et_name.getText().toString().trim());
					jparams.put("email", et_email.getText().toString()
							.trim());
					jparams.put("title", "Android Phone Feedback");
					jparams.put("comment", et_feedback.getText().toString().trim());
					jparams.put("version", version);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					URL url = new URL(url_feedback);
					HttpURLConnection urlconn = (HttpURLConnection) url
							.openConnection();
					urlconn.setDoOutput(true);
					urlconn.setDoInput(true);
					urlconn.setRequestMethod("POST");
					urlconn.setUseCaches(false);
					urlconn.setInstanceFollowRedirects(true);
					urlconn.setRequestProperty("Connection", "keep-alive");
					urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					OutputStream objOutputStrm = urlconn.getOutputStream();
					JSONObject obj = new JSONObject();
					obj.put("jsonrpc", "2.0");
					obj.put("method", method_feedback);
					obj.put("params", jparams);
					obj.put("id", 1);

					byte[] buffer = obj.toString().getBytes();

					objOutputStrm.write(buffer);
					objOutputStrm.flush();

					InputStream is = urlconn.getInputStream();

					String jsonString = F.convertStreamToString(is);
					F.ot("jsonString:" + jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);
					JSONObject jsonResult = jsonObject.getJSONObject("result");
					int status = jsonResult.getInt("returnValue");

					if (status == 0) {
						Message msg = Message.obtain();
						msg.what = 0;
						handler.sendMessage(msg);
					} else if (status == -1) {
						Message msg = Message.obtain();
						msg.what = -1;
						handler.sendMessage(msg);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = -1;
					handler.sendMessage(msg);
				}
				return null;
			}
		}.execute();
	}
}
