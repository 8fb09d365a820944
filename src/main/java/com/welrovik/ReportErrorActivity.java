/*
 * Collects an error report about one restaurant, whose id arrives as the intent extra "id", from
 * three optional inputs: a typed minimum-order price, a delivery time range chosen in a two-picker
 * dialog, and an error type chosen from a single-choice list. Each dialog stores its choice in
 * fields and sets a flag, so the report button can require at least one input before sending. The
 * report is built and posted as a JSON-RPC request on a background task. The reply's returnValue
 * comes back as a Message to the handler, which shows a toast on the UI thread and closes the
 * screen on success.
 */
package com.welrovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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

public class ReportErrorActivity extends Activity {
	/**
	 * Added to the zero-based list position to form the errorTypeID sent; position 2, for example,
	 * gives 59.
	 */
	private static final int ERROR_0 = 57;		// 错误类型id的起始值
	private EditText et_price;
	private TextView tv_time;
	private TextView tv_error;
	private RelativeLayout other_error;
	private Button btn_ok;
	private Button btn_cancel;
	private Dialog timeDialog;
	private TimePicker tp_am;
	private TimePicker tp_pm;
	private int hour_am;
	private int minute_am;
	private int hour_pm;
	private int minute_pm;
	private int restaurantID;
	private boolean isSetError;
	private boolean isSetTime;
	/**
	 * Stays -1 until an item is picked, and -1 is then sent as the errorTypeID unchanged.
	 */
	private int error_position=-1;
	
	private String url_report="http://api.example/restaurant/feedback/json";
	private String method_report="reportError";
	private String version=Profile.version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_error);
        
		et_price=(EditText)findViewById(R.id.et_price);
		tv_time=(TextView)findViewById(R.id.tv_time);
		tv_error=(TextView)findViewById(R.id.tv_error);
		other_error=(RelativeLayout)findViewById(R.id.other_error);
		
		// Defaults to 0 when the extra is absent.
		restaurantID=getIntent().getIntExtra("id", 0);
		
		tv_time.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A new dialog and new pickers are built on every tap, so the pickers start at
				// 08:00 and 20:00 each time rather than at the last confirmed range.
				timeDialog = new AlertDialog.Builder(ReportErrorActivity.this).create();
		        LayoutInflater inflater = getLayoutInflater();
		        View view = inflater.inflate(R.layout.time, null);
		        
		        view.setMinimumWidth(WelroVik.dip2px(320.0f));
		        
		        tp_am=(TimePicker)view.findViewById(R.id.timePicker_am);
		        tp_am.setCurrentHour(8);
		        tp_am.setCurrentMinute(0);
		        tp_pm=(TimePicker)view.findViewById(R.id.timePicker_pm);
		        tp_pm.setCurrentHour(20);
		        tp_pm.setCurrentMinute(0);
		        
		        btn_ok=(Button)view.findViewById(R.id.btn_ok);
		        btn_cancel=(Button)view.findViewById(R.id.btn_cancel);
		        
		    	btn_ok.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Only confirming copies the picker values; cancel leaves the earlier
						// range and flag as they were.
						isSetTime=true;
						hour_am=tp_am.getCurrentHour();
						minute_am=tp_am.getCurrentMinute();
						hour_pm=tp_pm.getCurrentHour();
						minute_pm=tp_pm.getCurrentMinute();
						timeDialog.dismiss();
						tv_time.setText("外送时间        "+pad(hour_am)+":"+pad(minute_am)+"-"+pad(hour_pm)+":"+pad(minute_pm));
					}
		    		
		    	});
		    	
		    	btn_cancel.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						timeDialog.dismiss();
					}
		    		
		    	});
		        
		        tp_am.setIs24HourView(true);
		        tp_pm.setIs24HourView(true);
		        timeDialog.show();
		        // The view is set after show(), once the dialog has created its window content, so
		        // this view replaces that content.
		        timeDialog.setContentView(view);
			}
			
		});
		
		other_error.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog dialog=new AlertDialog.Builder(ReportErrorActivity.this)
				.setSingleChoiceItems(R.array.errors, -1, new DialogInterface.OnClickListener() {
					@Override
	                public void onClick(DialogInterface dialog, int whichButton) {
						isSetError=true;
	                    error_position = whichButton;
	                    // Rereads the same array resource so the label matches the picked index.
	                    tv_error.setText(getResources().getTextArray(R.array.errors)[error_position]);
	                    dialog.dismiss();
	                }
		        }).create();
				dialog.show();
			}
			
		});
	}
	
	private static String pad(int c) {
        // Zero-pads to two digits: 7 becomes "07", while 15 stays "15".
        if (c >= 10) return String.valueOf(c);
        else return "0" + String.valueOf(c);
    }
	
	public void clickBackBtn(View v) {
		finish();
	}
	
	public void clickReportBtn(View v) {
		// A blank or whitespace-only price counts as empty; any one of the three inputs is enough
		// to submit.
		if(et_price.getText().toString().trim().length()==0 && !isSetTime && !isSetError) {
			Toast.makeText(getApplicationContext(), "请填写至少其中一项才能提交哦", Toast.LENGTH_LONG).show();
		}else {
			executeReport();
		}
	}
	
	private void executeReport() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... unused) {
				JSONObject jparams = new JSONObject();
				try {
					// Reports from a user who is not logged in are sent with userID -1.
					if(PCenterActivity.isLogIn(ReportErrorActivity.this)) {
						jparams.put("userID",PCenterActivity.user_id);
					} else {
						jparams.put("userID",-1);
					}
					jparams.put("restaurantID",restaurantID);
					if(error_position!=-1) {
						jparams.put("errorTypeID",ERROR_0+error_position);
					} else {
						jparams.put("errorTypeID",error_position);
					}
					// 起送价可以不填
					String price=et_price.getText().toString().trim();
					if(price.length()>0) {
						jparams.put("minOrder",Float.valueOf(price));
					}
					// Always sent; when no range was confirmed the fields are still 0, giving
					// "00:00-00:00".
					jparams.put("deliveryTime",pad(hour_am)+":"+pad(minute_am)+"-"+pad(hour_pm)+":"+pad(minute_pm));
					jparams.put("version", version);
				} catch (JSONException e) {
					// A JSONException here is only logged, and sending goes on with whatever
					// fields were put so far.
					e.printStackTrace();
				} catch (NumberFormatException e) {
					// A price such as "." that is not a number fails the report.
					e.printStackTrace();
					Message msg=Message.obtain();
					msg.what=-1;
					handler.sendMessage(msg);
					return null;
				}
				try {
					URL url = new URL(url_report);
					HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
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
					obj.put("method", method_report);
					obj.put("params", jparams);
					obj.put("id", 1);
					// The JSON-RPC envelope wraps the params object, and its text is written as
					// the raw body, encoded with the platform default charset.
					byte[] buffer = obj.toString().getBytes();
					objOutputStrm.write(buffer);
					objOutputStrm.flush();
					InputStream is = urlconn.getInputStream();
					String jsonString = F.convertStreamToString(is);
					F.ot("jsonString:"+jsonString);
					obj = new JSONObject(jsonString);
					JSONObject result = obj.getJSONObject("result");
					int status = result.getInt("returnValue");
					// Only a returnValue of 0 or -1 reaches the handler; any other value sends no
					// message, so the user sees no toast.
					if(status==0) {
						Message msg=Message.obtain();
						msg.what=0;
						handler.sendMessage(msg);
					}else if(status==-1) {
						Message msg=Message.obtain();
						msg.what=-1;
						handler.sendMessage(msg);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Message msg=Message.obtain();
					msg.what=-1;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg=Message.obtain();
					msg.what=-1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg=Message.obtain();
					msg.what=-1;
					handler.sendMessage(msg);
				}
                return null;
            }

        }.execute();
    }
	
	/**
	 * Created along with the activity on the UI thread, so handleMessage can show toasts and
	 * finish the screen; what 0 means success and -1 means failure.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case 0:
					Toast.makeText(getApplicationContext(), "提交成功", Toast.LENGTH_LONG).show();
					finish();
					break;
				case -1:
					Toast.makeText(getApplicationContext(), "提交失败，请重试", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
    
}
