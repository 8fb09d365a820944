/*
 * Drives the login and registration screens of one Activity by swapping its layout in response to
 * messages posted to a single Handler. Button and key listeners post status codes, the Handler
 * rebuilds the matching layout or finishes the Activity, and the two background tasks report back
 * through the same Handler with their own codes. A successful registration immediately starts a
 * login with the same credentials. A successful login writes the user id and email to Shared
 * preferences and to static fields that other code can read.
 */
package com.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovik.Channel;
import com.welrovik.F;
import com.welrovik.R;
import com.privivan.Shared;

import java.util.Timer;
import java.util.TimerTask;

public class PCenterActivity extends Activity  implements TextWatcher
{
    /**
     * Static, so the values outlive this Activity; they are filled by isLogIn from stored
     * preferences and cleared or set by saveUserLogOn.
     */
    public static String user_email;
    public static String user_pw;
    public static int user_id;
	/**
	 * Keys under which the user id, email and password are stored through Shared.
	 */
	public static final String user_id_mark = "user_id";
	public static final String user_email_mark = "user_name";
	public static final String user_pw_mark   = "user_pw";
	
	private ListView listViewFav0;
	private ListView listViewFav1;
	private ListView listViewFav2;
	
	/**
	 * Used as Message.what values on the Handler; they stay clear of the task codes 500/501 and
	 * 600/601, so one switch can dispatch all of them.
	 */
	public static final int STATUS_LOG_ON = 1;
	public static final int STATUS_LOG_OUT = 0;
	public static final int STATUS_LOG_REG  = 2;
	public static final int STATUS_LOG_IN = 3;
	public static final int STATUS_ADDLOCATION = 4;
	
	public static final int DELETE_FAV_SPACE = 43;
	public static final int OPEN_FAV_SPACE = 44;
	public static final int ADD_FAVLOCATION = 45;
	public static final int DELE_FAV_RESTAURANT = 46;
	public static final int OPEN_RESTAURANT = 47;
	public static final int DELE_FAV_LOCATION = 48;
	public static final int OPEN_LOCATION = 49;
	public static final int DELETE_FAV_COUPON = 50;
	
	public static final int s = 0;
	
	public static int nowFavIndex = 0;

	private Button button_fav0,button_fav1,button_fav2;
    private TextView TextDataIsNull;
	private RelativeLayout DataIsNullLayout;
    
    /**
     * Dialog ids passed to showDialog and removeDialog; only DLG_LOADING and DLG_REG_OK are
     * handled in onCreateDialog.
     */
    private static final int DLG_LOADING = 0;
    private static final int DLG_NETWORK_ERROR = 1;
    private static final int DLG_REG_OK = 2;
    
    public static Channel channelCoupon;
    
    /**
     * True when the caller passed status "LOG_ON"; after a successful login, or on back, the
     * Activity then finishes directly instead of posting STATUS_LOG_IN or STATUS_LOG_OUT.
     */
    boolean justLogOn;
    boolean doNull;
    boolean beAddFavLocation;
    
    public Button buttonLeft;
    public Button buttonRight;
    
    /**
     * Static flag read by the list item listeners; while it is true, item taps post nothing.
     */
    public static boolean editMode;
    int deleIndex;
    int logState;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	F.ot("PCenterActivity-----onCreate-------------------------------------");
        super.onCreate( savedInstanceState);
        Intent intent = getIntent();
    	Bundle bundle = intent.getExtras(); 
        // With no extras the bundle is null and getString throws; the empty catch leaves justLogOn
        // false.
        try{
            justLogOn = false;
            doNull = false;
        	String status = bundle.getString("status");
        	justLogOn = status.equals("LOG_ON");
        	F.ot("status :"+status);            
            bundle.clear();
        }catch(Exception e)
        {
        }
        // The first layout is built by the Handler, not here, so every screen change goes through
        // the same message path.
        F.sendMessage(STATUS_LOG_ON, handler);
    }
    
    /**
     * Toggles the soft keyboard about 200 ms after the call, on a Timer thread rather than the UI
     * thread.
     */
    public static void popSoftInput(final Context c)
    {
    	Timer timer = new Timer();
    	timer.schedule(new TimerTask()
    	{
			@Override
			public void run() 
			{
				  InputMethodManager m = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE); 
				  m.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}   
    	}, 200);
    }
    
    /**
     * Must run before logonOK or collapseSoftInputMethod, because those read editEmail and editPw,
     * which are only assigned here.
     */
    public void layoutLogOn()
    {
    	F.ot("---------登录---------");
    	setContentView(R.layout.pcenter_log_on);
    	ImageView iv = (ImageView)findViewById(R.id.image_title);
    	iv.setImageResource(R.drawable.pcenter_login);
    	editEmail = ((EditText)findViewById(R.id.editText_logon_email));
    	editPw =  (EditText)findViewById(R.id.editText_logon_pw);
    	// Pressing Enter in the password field submits the form through logOnClickListener.
    	editPw.setOnKeyListener(logOnClickListener);    
    	
    	// 注册按钮
    	Button button_to_reg = (Button)findViewById(R.id.button_right);
    	button_to_reg.setBackgroundResource(R.drawable.button_reg);
    	button_to_reg.setOnClickListener(Button_toReg_Listener);
    	
    	Button back = (Button)findViewById(R.id.button_back);
    	back.setOnClickListener(Button_toLogOut_Listener);
    	
    	// 登录
    	Button loginOk = (Button)findViewById(R.id.button_logon);
    	loginOk.setOnClickListener(Button_LogOn_Listener);
    	
		
    }
    
    /**
     * The back button and the right button both return to the login layout; text1 is cleared each
     * time the layout is built.
     */
    public void layoutLogReg()
    {
    	setContentView(R.layout.pcenter_log_reg);
    	// set title
    	ImageView iv = (ImageView)findViewById(R.id.image_title);
    	iv.setImageResource(R.drawable.title_reg);
    	
    	// 登录按钮 
    	Button button_to_logon = (Button)findViewById(R.id.button_right);
    	button_to_logon.setBackgroundResource(R.drawable.button_login);
    	button_to_logon.setOnClickListener(Button_toLogon_Listener);
    	
    	// 返回按钮
    	Button back = (Button)findViewById(R.id.button_back);
    	back.setOnClickListener(Button_toLogon_Listener); 
    	
    	//注册按钮
    	Button buttonReg = (Button)findViewById(R.id.button_reg);
    	buttonReg.setOnClickListener(Button_Reg_Listener);
    	
    	TextView text1 = (TextView)findViewById(R.id.textView1);
    	TextView text2 = (TextView)findViewById(R.id.textView2);
    	text2.setOnClickListener(tipsTextListener);
    	text1.setText("");
    }
    /**
     * The pw argument is not stored: both the static field and the stored preference are set to
     * null, so only the id and email persist.
     */
    public static void saveUserLogOn(int userid ,String email,String pw ,Context con)
    {
    	try
    	{
    		user_id = userid;
    		user_email = email;
    		user_pw = null;
    		F.ot("userid:"+userid);
    		F.ot("email:"+email);
    		Shared.setValue(con, user_id_mark, userid);
			Shared.setValue(con, user_email_mark, email);
			Shared.setValue(con, user_pw_mark, null);
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public void saveLogin()
    {
    	
    }
    /**
     * Treats the user as logged in when a non-empty email is stored, and copies the stored id,
     * email and password into the static fields; any exception counts as not logged in.
     */
    public static boolean isLogIn(Context con)
    {
    	try
    	{
    		// The id is read with a float default and cast to int, so a missing id yields 0.
    		int id = (int)Shared.getValue(con, user_id_mark, 0.0F);
    		String mail = Shared.getValue(con, user_email_mark, null);
    		String passwd = Shared.getValue(con, user_pw_mark, null);
    		F.ot("mail:"+mail);
    		F.ot("id"+id);
    		if( mail!=null && !mail.equals("") )
    		{
    			user_email = mail;
    			user_id = id;
    			user_pw = passwd;
				return true;
    		}
    		else
    		{
    			return false;
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return false;
    }
    
    

    String inputEmail;
    String inputPw;
    boolean logining;
    
    
    /**
     * Validates in order: email, then password; only the first failure is shown in the tips view,
     * and a request starts only if both pass.
     */
    public void logonOK()
    {
    	try
    	{
    		inputEmail = editEmail.getText().toString().trim();
    		inputPw = editPw.getText().toString();
    		TextView tip = (TextView) findViewById(R.id.tips);
    		if (inputEmail == null || inputEmail.equals("") || inputEmail.indexOf("@")==-1 ||inputEmail.indexOf(".")==-1 )
    		{
    			tip.setText("电邮格式不正确");
    		}
    		else
    		{
    			if (inputPw == null || inputPw.trim().equals(""))
    			{
    				tip.setText("密码格式不正确");
    			}
    			else
    			{
    				// logining blocks a second request until the Handler receives Task_logOn
    				// SUCCESS or FAIL.
    				if(!logining)
    				{
    					logining = true;
    					showDialog(DLG_LOADING);
    					new Task_logOn(inputEmail, inputPw).execute(handler);
    				}
    			}
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public void collapseSoftInputMethod()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(editEmail.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// The ProgressDialog is the only dialog returned; for DLG_REG_OK and unknown ids the
    	// method returns null.
    	ProgressDialog dialog = null; 
    	String text ;
        switch (id) 
        {
            case DLG_LOADING:
            	dialog = new ProgressDialog(this);
                dialog.setMessage("载入中...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
               
                break;
                
            // The alert is built and shown right here; logining stays true until its button is
            // pressed, which clears the flag and returns to the login layout.
            case DLG_REG_OK:
            	text = "注册成功";
    			new AlertDialog.Builder(PCenterActivity.this)
    			.setMessage(text)
    			.setPositiveButton("确定", new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog,int which) 
    				{
    					logining = false;
    					F.sendMessage(STATUS_LOG_ON,handler);
    				}
    			})
    			.setCancelable(true).show();
    			logining = true;
    			break;
        } // end   switch (id) {
        return dialog;
    } // end onCreateDialog()
    
    /**
     * Runs on the UI thread, so layout changes and dialog calls posted from the tasks'
     * onPostExecute are made safely here; an exception in any branch is caught and printed.
     */
    public Handler handler = new Handler() 
    {
		public void handleMessage(Message msg) 
		{
			try
			{
				super.handleMessage(msg); 
				switch (msg.what) 
				{
					case STATUS_LOG_ON:
						layoutLogOn();
						break; 
					case STATUS_LOG_REG:
						layoutLogReg();
						break; 
					case STATUS_LOG_OUT:
					case STATUS_LOG_IN:
						PCenterActivity.this.finish();
						break; 
					// After registration succeeds, a login with the same email and password starts
					// at once; inputEmail and inputPw are set so the login success branch saves
					// the registered email.
					case Task_Reg.SUCCESS:
						removeDialog(DLG_LOADING);
						logining = true;
						showDialog(DLG_LOADING);
						F.ot("strReg_email:"+strReg_email);
						new Task_logOn(strReg_email, strReg_pw).execute(handler);
						inputEmail = strReg_email;
						inputPw = strReg_pw;
						break; 
					case Task_Reg.FAIL:
						removeDialog(DLG_LOADING);
						TextView tip = (TextView) findViewById(R.id.tips);
						// msg.obj holds the server message from Task_Reg.
						tip.setText(msg.obj.toString());
						break; 

					case Task_logOn.SUCCESS: 
						logining = false;
						collapseSoftInputMethod();
						F.ot("inputEmail:"+inputEmail);
						// msg.arg1 carries the user id that Task_logOn parsed from the response.
						saveUserLogOn(msg.arg1,inputEmail, inputPw, PCenterActivity.this);
						// Reloads the static fields from what was just stored, so user_pw becomes
						// null.
						isLogIn(PCenterActivity.this);
						removeDialog(DLG_LOADING);
						if(justLogOn)
						{
							justLogOn = false;
							PCenterActivity.this.finish();
						}
						else
						{
							F.sendMessage(STATUS_LOG_IN, handler);
						}
						break; 
					// Shows fixed text; the server message in msg.obj is not used here.
					case Task_logOn.FAIL: 
						logining = false;
						removeDialog(DLG_LOADING);
						tip = (TextView) findViewById(R.id.tips);
						tip.setText("录失败");
						break; 
					default:
						break;
	        	}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
	  	}
    	
    };
    /**
     * Back on the login screen: finishes directly when opened for "LOG_ON", otherwise via
     * STATUS_LOG_OUT, which also finishes.
     */
    public View.OnClickListener Button_toLogOut_Listener = new Button.OnClickListener() 
    {
		public void onClick(View v) 
		{
			try
			{
				if(justLogOn)
				{
					PCenterActivity.this.finish();
				}
				else
				{
					F.sendMessage(STATUS_LOG_OUT,handler);
				}
	    	}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public View.OnClickListener Button_LogOn_Listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			logonOK();
		}
	};
    
    public View.OnClickListener Button_toLogon_Listener = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			try
			{
				F.sendMessage(STATUS_LOG_ON,handler);
	    	}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public View.OnClickListener Button_toReg_Listener = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			try
			{
				F.sendMessage(STATUS_LOG_REG,handler);
	    	}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public View.OnClickListener tipsTextListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			doNull = true;
			Bundle bundle = new Bundle();
			bundle.putInt("status", STATUS_LOG_OUT);
		}
	};
	String strReg_name = "";
	String strReg_email = "";
	String strReg_pw = "";
	public View.OnClickListener Button_Reg_Listener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			try
			{
				System.out.println("rrrrrrrrrrrrr");
				EditText reg_name = (EditText) findViewById(R.id.editText_user_name);
				EditText reg_email = (EditText) findViewById(R.id.editText_email);
				EditText reg_pw = (EditText) findViewById(R.id.editText_pw);
				EditText reg_repw = (EditText) findViewById(R.id.editText_re_pw);

				strReg_name = reg_name.getText().toString();
				strReg_email = reg_email.getText().toString();
				strReg_pw = reg_pw.getText().toString();
				String re_pw = reg_repw.getText().toString();
				TextView tip = (TextView) findViewById(R.id.tips);
				// Checks run in order, name, email, password match, then length, and only the
				// first failing check sets the tip.
				if (strReg_name == null || strReg_name.equals("")) 
				{
					tip.setText("用户名不能为空");
					
				} else
					if (strReg_email == null || strReg_email.equals("")|| strReg_email.indexOf("@")==-1 ||strReg_email.indexOf(".")==-1 ) 
					{
						tip.setText("电邮格式不正确");
					} else
						if ( strReg_pw == null || strReg_pw.trim().equals("") || !strReg_pw.equals(re_pw)) 
						{
							tip.setText("两次输入密码不同");
						} else 
							if (strReg_pw.trim().length()<6) 
							{
								tip.setText("密码最少为6位的哦");
							}else{
								
								F.ot("name:"+strReg_name);
								F.ot("email:"+strReg_email);
								 //注册
		                        
								showDialog(DLG_LOADING);
								new Task_Reg(strReg_name, strReg_email, strReg_pw).execute(handler);
									
								
							}

			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	/**
	 * When hosted inside a parent Activity, back is handled by the parent instead of this one.
	 */
	public void onBackPressed()
    {
    	if(getParent()!=null)
        {
        	getParent().onBackPressed();
        }
        else
        {
        	super.onBackPressed();
        }
    }
	
	EditText editEmail;
	EditText editPw;
	
	
	/**
	 * Enter arrives as both a key-down and a key-up event, so logonOK can run twice; the logining
	 * flag keeps the second call from starting another request.
	 */
	public View.OnKeyListener logOnClickListener = new View.OnKeyListener() 
    {
		public boolean onKey(View arg0, int key, KeyEvent ev) 
		{
			boolean response = false;
			if(ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				response = true;
				logonOK();
			}
			return response;
		}
	};

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	public View.OnClickListener Fav0_Listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			
		}
	};
	public View.OnClickListener Fav1_Listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			
		}
	};
	public View.OnClickListener Fav2_Listener = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			 
		}
	};
	


	/**
	 * Posts the tapped row index as message data; while editMode is true the tap is ignored.
	 */
	private AdapterView.OnItemClickListener listItemClickListenerFav0 = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if(!editMode)
    		{
    			F.sendMessage(handler, OPEN_RESTAURANT, position);
    		}
		}
	};
	
	private AdapterView.OnItemClickListener listItemClickListenerFav1 = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if(!editMode)
    		{
    			F.sendMessage(handler, OPEN_LOCATION, position);
    		}
		}
	};
	
	
	public View.OnClickListener add_FavLocation_Listener = new View.OnClickListener()
	 	{
			public void onClick(View v) 
			{
				F.sendMessage(handler, ADD_FAVLOCATION);
			}                                         
	};


}
