/*
 * Builds a focusable log-on popup from the manage_log_on layout and shows it beneath a given
 * anchor view as soon as it is constructed. The constructor wires the email and password fields
 * and the three buttons. The back button reports to the caller only by posting
 * RESTAURANT_LOGON_CANCEL through the caller's Handler. ishowing, dismiss and showAsDropDown then
 * act on that same PopupWindow, so the caller keeps the instance to hide or re-show it.
 */
package com.manage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.welrovik.F;
import com.welrovik.R;
import com.welrovik.SettingActivity;

public class popupLogOn
{
	String inputEmail;
	String inputPw;
	private Handler handler;
	private Context con;
	private View relateView;
	private PopupWindow pw;
	EditText editEmail;
	EditText editPw;
	
	//////////////////////////////////	
	public popupLogOn(Context mCon , View RelateView, Handler mhandler)
	{
		relateView = RelateView;
		handler = mhandler;
		con = mCon;
		// The Context must be an Activity, since it is cast to one to get the inflater; any other
		// Context throws ClassCastException here.
		LayoutInflater inflater = ((Activity)con).getLayoutInflater();
		View view = inflater.inflate(R.layout.manage_log_on, null);
		// The final true makes the popup focusable, so the two EditText fields can take keyboard
		// input.
		pw = new PopupWindow(view,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,true);//pop out 
		pw.showAsDropDown(relateView, 0,0);
		
		ImageView image_title = (ImageView)view.findViewById(R.id.image_title);
		image_title.setImageResource(R.drawable.title_restaurant_logon);
		
		editEmail = (EditText)view.findViewById(R.id.editText_logon_email);
		editPw = (EditText)view.findViewById(R.id.editText_logon_pw);
		editPw.setOnKeyListener(logOnClickListener);
		
		Button button_to_reg = (Button)view.findViewById(R.id.button_right);
		button_to_reg.setBackgroundResource(R.drawable.button_reg);
		button_to_reg.setOnClickListener(Button_toReg_Listener);
		
		Button back = (Button)view.findViewById(R.id.button_back);
		back.setOnClickListener(Button_toLogOut_Listener);
		
		Button loginOk = (Button)view.findViewById(R.id.button_logon);
		loginOk.setOnClickListener(Button_LogOn_Listener);
	}

	public View.OnClickListener onClickListener_button1 = new View.OnClickListener() {  
		public void onClick(View v) { 
			F.out("onClick button1");
		}
	}; //end OnClickListener	

	public boolean ishowing()
	{
		boolean isShowing = false;
		try{
			// If reading the popup state throws, the exception is swallowed and false is returned.
			isShowing = pw.isShowing();
		}
		catch(Exception e)
		{
		}
		return isShowing;
	}
	
	public void dismiss()
	{
		try
		{
			pw.dismiss();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void showAsDropDown()
	{
		try
		{
			// Re-shows the popup at the same anchor with no offset, as the constructor does.
			pw.showAsDropDown(relateView, 0, 0);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//密码框回车键
	public View.OnKeyListener logOnClickListener = new View.OnKeyListener() {  
	    public boolean onKey(View v, int keyCode, KeyEvent event) {   	    	
		   	// Returns true for any Enter key event, down or up, so the password field consumes
		   	// those events; every other key passes on to default handling.
		   	return ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER));
	    }  
	};
	
	//注册
	public View.OnClickListener Button_toReg_Listener = new View.OnClickListener() {  
		public void onClick(View v) {
		}
	};  
	
	//Button_toLogOut
	public View.OnClickListener Button_toLogOut_Listener = new View.OnClickListener() {  
		// Only tells the handler; dismissing the popup is left to whoever handles it.
		public void onClick(View v) {
			try
			{
				F.sendMessage(SettingActivity.RESTAURANT_LOGON_CANCEL, handler);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};  
	
	//登录
	public View.OnClickListener Button_LogOn_Listener = new View.OnClickListener() {  
		public void onClick(View v) {
		}
	}; 
}
