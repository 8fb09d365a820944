/*
 * Runs the personal-center screen: a logged-out page, a log-on form, a registration form and, once
 * logged in, three favourite lists of restaurants, locations and coupons. Every screen change and
 * every background result goes through the one handler, whose switch on msg.what picks a layout
 * builder, starts a request or applies a result to the lists. The logged-in user lives in static
 * fields that isLogIn loads from stored values. The three channel objects and the selected tab
 * index are static too, and are shared with the list adapters and fetch tasks. Each time the
 * activity comes to the front, onResume decides which screen to show and clears cached views so
 * layoutLogIn builds them again.
 */
package com.privivan;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovik.WelroVik;
import com.welrovik.WelroVikActivity;
import com.welrovik.Channel;
import com.welrovik.F;
import com.welrovik.GPSActivity;
import com.welrovik.R;
import com.welrovik.RestaurantActivity;

public class PCenterActivity extends Activity implements TextWatcher{
	/**
	 * Has the same value as STATUS_LOG_OUT, so both reach the logged-out case of the handler.
	 */
	public final static int STATUS_NONE = 0;
	
	// status
	public final static int STATUS_LOG_OUT = 0;
	/**
	 * These codes share the handler's switch with the action codes below and with the Task_
	 * SUCCESS and FAIL constants. Any new code must differ from all of them, or Java rejects the
	 * duplicate case label.
	 */
	public final static int STATUS_LOG_ON = 1;
	public final static int STATUS_LOG_REG = 2;
	public final static int STATUS_LOG_IN = 3;
	public final static int STATUS_ADDLOCATION = 4;
	public final static int STATUS_ADDLOCATION_NAME_IS_NULL = 5;
	
	/**
	 * Where an action needs a row, it carries the list position in arg1, as DELE_FAV_RESTAURANT
	 * and OPEN_LOCATION do.
	 */
	public final static int ADD_FAVLOCATION = 45;
	public final static int DELETE_FAV_SPACE = 43;
	public final static int OPEN_FAV_SPACE = 44;

	public final static int DELE_FAV_RESTAURANT = 46;
	public final static int OPEN_RESTAURANT = 47;

	public final static int DELE_FAV_LOCATION = 48;
	public final static int OPEN_LOCATION = 49;
	
	public final static int DELETE_FAV_COUPON = 50;
	
	
	// login
	boolean justLogOn;
	/**
	 * Set by tipsTextListener before the tips page opens, so the next onResume only clears it and
	 * leaves the registration form and its typed text in place.
	 */
	boolean doNull;
	int logState;
	/**
	 * Lets logonOK start only one log-on request at a time; the log-on result cases clear it.
	 */
	boolean logining;
	EditText editEmail;
	EditText editPw;
	/**
	 * Credentials of the pending log-on. The success case saves inputEmail, which is why the
	 * registration success case copies its values here.
	 */
	String inputEmail;
	String inputPw;
	
	// edit
	public static boolean editMode;
	
	// user
	public static int user_id;
	/**
	 * Filled by isLogIn and saveUserLogOn and reset by LogOut; requests take user_id from here.
	 */
	public static String user_email = null;
	public static String user_pw = null;
	/**
	 * Keys under which Shared stores the login. The email key's text is user_name, so stored data
	 * must keep using that key.
	 */
	public final static String user_id_mark = "user_id";
	public final static String user_email_mark = "user_name";
	public final static String user_pw_mark = "user_pw";
	
	// data is null layout
	private RelativeLayout DataIsNullLayout;
	private TextView TextDataIsNull;
	
	// dialog
	private static final int DLG_LOADING = 0;
	private static final int DLG_NETWORK_ERROR = 1;
	private static final int DLG_REG_OK = 2;
	
	// favlist
	private Button button_fav0;
	private Button button_fav1;
	private Button button_fav2;
	/**
	 * Selected favourite tab: 0 restaurants, 1 locations, 2 coupons. It is static, so the last tab
	 * stays selected across resumes.
	 */
	public static int nowFavIndex=0;
	
	// fav restaurant
	private ListView listViewFav0;
	private ListViewAdapter_Restaurant Adapter_Fav0;
	
	// fav location
	private ListView listViewFav1;
	private ListViewAdapter_Location Adapter_Fav1;
	
	// fav Coupon
	private ListView listViewFav2;
	private ListViewAdapter_Coupon Adapter_Fav2;
	
	// left and right button
	public Button buttonLeft;
	public Button buttonRight;
	

	/**
	 * Static data sources handed to both the adapters and the fetch tasks. onResume nulls them and
	 * layoutLogIn creates them empty, which makes setFavButton fetch the selected tab again.
	 */
	public static ChannelRestaurants channelRestaurants;
	public static ChannelLocation channelLocation;
	public static Channel channelCoupon;

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

	};

	
	private AdapterView.OnItemClickListener listItemClickListenerFav0 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Taps are ignored while editMode is on; otherwise the row position goes to the
			// handler's OPEN_RESTAURANT case in arg1.
			if (!editMode) {

				F.sendMessage(handler, OPEN_RESTAURANT,position);
				
			}

		}
	};
	
	/**
	 * Set just before GPSActivity opens to pick a new favourite location, so the following
	 * onResume shows the name dialog instead of the normal logged-in screen.
	 */
	boolean beAddFavLocation;
	
	private AdapterView.OnItemClickListener listItemClickListenerFav1 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (!editMode) {

				F.sendMessage(handler, OPEN_LOCATION,position);
				
			}

		}
	};
	
	
	private AdapterView.OnItemClickListener listItemClickListenerFav2 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (!editMode) {

				// The coupon is handed over through a static field of Activity_Coupon_Fav, which
				// must be set before startActivity.
				Activity_Coupon_Fav.coupon = channelCoupon.itemList.get(position);
				Intent intent  = new Intent(PCenterActivity.this, Activity_Coupon_Fav.class);
				startActivity(intent);
			}

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		F.ot("PCenterActivity-----onCreate-------------------------------------");
		// No layout is set here; onResume picks one through the handler.
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

	
		// A missing extras bundle or status string throws inside the try and leaves justLogOn
		// false, so the normal flow runs.
		try {
			justLogOn=false;
			doNull  = false;
			String status = bundle.getString("status");
			// LOG_ON marks a visit made only to log on. The log-on form is shown first, and
			// success or back finishes the activity instead of showing the favourites.
			justLogOn = status.equals("LOG_ON");
			
			F.ot("status :" + status);
			bundle.clear();
			
		} catch (Exception e) {
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		if(doNull){
			doNull = false;
		}
		else{
			F.ot("PCenterActivity-----onResume-------------------------------------");
			// A log-on request from the starting intent takes priority over the stored login
			// state.
			if(justLogOn){
				logState = STATUS_LOG_ON;
				F.sendMessage(handler, STATUS_LOG_ON);
			}
			else
				if(!isLogIn(this)){
					F.sendMessage(handler,STATUS_LOG_OUT);
				}
				else{
					
					// setContentView in layoutLogIn inflates fresh views, and layoutLogIn only
					// looks views up while these fields are null, so they are cleared here.
					// Clearing the channels makes each resume reload the selected tab.
					DataIsNullLayout = null;
					TextDataIsNull = null;
					listViewFav0  = null;
					listViewFav1  = null;
					listViewFav2  = null;
					button_fav0 = null;
					button_fav1 = null;
					button_fav2 = null;
					Adapter_Fav0 = null;
					Adapter_Fav1 = null;
					Adapter_Fav2 = null;
					channelRestaurants = null;
					channelLocation = null;
					channelCoupon = null;
					
					// After GPSActivity returns, only the name dialog is shown. The logged-in
					// layout is rebuilt when an add result case sends STATUS_LOG_IN.
					if(beAddFavLocation){
						beAddFavLocation = false;
						F.sendMessage(handler,STATUS_ADDLOCATION);
					}
					else
						F.sendMessage(handler,STATUS_LOG_IN);
				}
		}
		
	}
	
	 /**
	  * Builds a prompt for a location name that back cannot dismiss. A name for which F.isNull
	  * holds reopens the prompt through STATUS_ADDLOCATION_NAME_IS_NULL. Any other name starts
	  * Task_addFavLocation with the current user_id and the static fav_Longitude and fav_Latitude
	  * fields.
	  */
	 private Dialog buildInputDialog(Context context, String title) {

	        final View textEntryView = LayoutInflater.from(context).inflate(
	                R.layout.dialog_input, null);

	        AlertDialog.Builder  builder = new AlertDialog.Builder(context);
	        builder.setTitle(title);
	        builder.setView(textEntryView);
	        builder.setCancelable(false);
	        
	        builder.setPositiveButton("确定",
	                new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {

	                    	final EditText input = (EditText)( textEntryView.findViewById(R.id.input_address));
	                    	String str = input.getText().toString();
	                    	if(F.isNull(str)){
	                    		F.sendMessage(handler, STATUS_ADDLOCATION_NAME_IS_NULL);
	                    	}
	                    	else{
		                    	new Task_addFavLocation(user_id,WelroVik.fav_Longitude,WelroVik.fav_Latitude,str).
								execute(handler);
	                    	}
	                    	
	                    }
	                });

	        // Cancel only closes the dialog; no location is added and STATUS_LOG_IN is not sent.
	        builder.setNegativeButton("取消",
	                new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	
	                    }
	                });

	        return builder.create();
	    }
	 
	
	 // 弹出软件盘
	 public static void popSoftInput(final Context c) 
	 { 
	     // The Handler binds to the calling thread's looper, so callers such as the
	     // STATUS_ADDLOCATION case call this on the UI thread. The 200 ms delay runs the toggle
	     // after the caller has shown its dialog.
	     Handler handler = new Handler(); 
	
	     handler.postDelayed(new Runnable() 
	     { 
	         public void run() 
	         { 
	        	 	
	            InputMethodManager imm =
	                (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE); 
	            // toggleSoftInput flips the keyboard's state, so a keyboard that is already
	            // showing gets hidden.
	            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
	         } 
	     }, 200);
	 }
	
	/**
	 * All cases run one at a time on the thread that created the activity. The surrounding try
	 * prints any exception thrown inside a case instead of letting it propagate.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {

				case STATUS_LOG_OUT:
					layoutLogOut();
					break;
				case STATUS_LOG_ON:
					layoutLogOn();
					break;
				case STATUS_LOG_REG:
					layoutLogReg();
					break;
					
				case STATUS_LOG_IN:
					layoutLogIn();
					break;
				case STATUS_ADDLOCATION:
					buildInputDialog(PCenterActivity.this, "请输入地点名称").show();
					PCenterActivity.popSoftInput(PCenterActivity.this);
					break;
				case STATUS_ADDLOCATION_NAME_IS_NULL:
					buildInputDialog(PCenterActivity.this, "地点名称不能为空，请输入地点名称").show();
					break;
					
				case Task_logOn.SUCCESS: // 登录成功
					 
					logining = false; 
					
					// Takes its window token from editEmail, so this case relies on layoutLogOn
					// having run first.
					collapseSoftInputMethod();

					F.ot("inputEmail:" + inputEmail);
					
					saveUserLogOn(msg.arg1,inputEmail, inputPw, PCenterActivity.this); // 保存 登陆信息
					
					isLogIn(PCenterActivity.this);  // 将 登陆信息 载入 user_id  user_email  user_pw ;
					
					removeDialog(DLG_LOADING); // close Dialog
					
					if(justLogOn){  // 登录是否从外部跳转过来
						
						justLogOn = false;
						
						// Returns to the screen that asked for the log-on instead of showing the
						// favourites.
						finish();
						
					}
					else{
						F.sendMessage(STATUS_LOG_IN, handler);
					}
					
					break;
				case Task_logOn.FAIL: // 登录失败
					
					logining = false;
					
					removeDialog(DLG_LOADING); // close Dialog
					TextView tip1 = (TextView)findViewById(R.id.tips);
					tip1.setText("录失败");
					break;
				case Task_Reg.SUCCESS: // 注册成功，自动登录
					
					removeDialog(DLG_LOADING); // close Dialog
					
					logining = true;
					showDialog(DLG_LOADING);
					
					F.ot("strReg_email:" + strReg_email);
					// Logs on with the email and password just registered. They are copied into
					// inputEmail and inputPw because the Task_logOn.SUCCESS case saves inputEmail.
					new Task_logOn(strReg_email,strReg_pw).
					execute(handler);
					
					inputEmail = strReg_email;
					inputPw = strReg_pw;
					break;
					
				case Task_deleFavLocation.SUCCESS: // 删除收藏地点成功
					
					removeDialog(DLG_LOADING);
					
					// deleIndex was set when this request started. The loading dialog cannot be
					// cancelled, so it blocks further taps until this case removes it, and
					// deleIndex still names the deleted row.
					channelLocation.deleSize();
					channelLocation.remove(deleIndex);
					Adapter_Fav1.notifyDataSetChanged();
					
					break;
				case Task_deleFavLocation.FAIL: // 删除收藏地点失败
					removeDialog(DLG_LOADING);
					// msg.obj's text is shown as the failure message.
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
					
				// Success and failure both rebuild the logged-in layout, which onResume left
				// unbuilt while the name dialog was shown.
				case Task_addFavLocation.SUCCESS: // 收藏新地点
					F.sendMessage(handler, STATUS_LOG_IN);
					Toast.makeText(PCenterActivity.this, "添加成功", Toast.LENGTH_SHORT).show(); 
					break;
				case Task_addFavLocation.FAIL:
					F.sendMessage(handler, STATUS_LOG_IN);
					Toast.makeText(PCenterActivity.this, "添加失败", Toast.LENGTH_SHORT).show(); 
					break;
						
				case ADD_FAVLOCATION: // 收藏新地点
					beAddFavLocation = true;
					
					Intent intent = new Intent(PCenterActivity.this,GPSActivity.class);
					Bundle bun = new Bundle();
					bun.putBoolean("isFavLocation", true);
					intent.putExtras(bun);
					startActivity(intent);
					
					break;
				
				case Task_deleFavRestaurant.FAIL: // 删除收藏餐厅失败
					removeDialog(DLG_LOADING);
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case Task_deleFavRestaurant.SUCCESS: // 删除收藏餐厅成功
					
					removeDialog(DLG_LOADING);
					
					channelRestaurants.deleSize();
					Adapter_Fav0.notifyDataSetChanged();
					channelRestaurants.remove(deleIndex);
					break;
					
				case DELE_FAV_RESTAURANT:
					// arg1 is the row position in channelRestaurants.listRestaurants; it is kept
					// in deleIndex for the success case.
					deleIndex = msg.arg1;
					new Task_deleFavRestaurant(user_id, channelRestaurants.listRestaurants.get(msg.arg1).restaurantID).
					execute(handler);
					showDialog(DLG_LOADING);
					break;
					
				case OPEN_RESTAURANT:
					Intent detailIntent = new Intent(PCenterActivity.this, RestaurantActivity.class);
					Bundle bundle = new Bundle();
					Item_Restaurant restaurant = channelRestaurants.listRestaurants.get(msg.arg1);
					
					bundle.putInt("id", restaurant.restaurantID);
					bundle.putString("name", restaurant.restaurantName);
					bundle.putString("type", restaurant.foodStyle);
					bundle.putFloat("startNum",restaurant.userRemarkScore);
					// The flags are ints and only 1 counts as true: a menuFlag of 0 or 2 both give
					// hasMenu false.
					bundle.putBoolean("hasMenu", restaurant.menuFlag==1);
					bundle.putBoolean("hasPromotion",restaurant.promotionFlag==1);
					bundle.putBoolean("isFavRestaurant", true);
					
					detailIntent.putExtras(bundle);
					
					startActivity(detailIntent);
					break;	
				
				case DELE_FAV_LOCATION:
						deleIndex = msg.arg1;
						new Task_deleFavLocation(user_id, channelLocation.listLocation.get(msg.arg1).name).
						execute(handler);
						showDialog(DLG_LOADING);
					break;
					
				case OPEN_LOCATION: 
						
					// Hands the favourite's coordinates to other screens through static fields,
					// coor[0] as longitude and coor[1] as latitude. It then switches the hosting
					// tab widget to its first tab.
					WelroVik.isFavLocation = true;
					WelroVik.FavLongitude = channelLocation.listLocation.get(msg.arg1).coor[0];
					WelroVik.FavLatitude = channelLocation.listLocation.get(msg.arg1).coor[1];
					WelroVikActivity.tabHost.setCurrentTab(0);
					break;

				case DELETE_FAV_COUPON:
					deleIndex = msg.arg1;
					new Task_deleFavCoupon(user_id,channelCoupon.itemList.get(msg.arg1).userCouponID).
					execute(handler);
					showDialog(DLG_LOADING);
					break;
				case Task_deleFavCoupon.SUCCESS: // 删除收藏优惠成功
					removeDialog(DLG_LOADING);
					channelCoupon.deleSize();
					Adapter_Fav2.notifyDataSetChanged();
					channelCoupon.remove(deleIndex);
					break;
				case Task_deleFavCoupon.FAIL: // 删除收藏优惠失败
					removeDialog(DLG_LOADING);
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
					
				case Task_getFavCoupon.SUCCESS: // 获取收藏优惠成功

					// A result for a tab that is no longer selected is ignored, so it cannot
					// change the empty-state text of the visible tab.
					if (nowFavIndex == 2) {
						removeDialog(DLG_LOADING);
						// Calling setFavButton again, now with the loaded count, shows the edit
						// button once the list is not empty.
						setFavButton(2, false);
						
						if (channelCoupon.getSize() == 0) {
							DataIsNullLayout.setVisibility(View.VISIBLE);
							TextDataIsNull.setText("请到精选推荐下载我们最新的推介");

						} else {
							DataIsNullLayout.setVisibility(View.GONE);
						}
					}
					break;
				case Task_getFavCoupon.FAIL: // 获取收藏优惠失败

					if (nowFavIndex == 2) {
						removeDialog(DLG_LOADING);
						// On failure the list is redrawn as it stands and the empty-state message
						// is shown, whatever the list holds.
						Adapter_Fav2.notifyDataSetChanged();

						DataIsNullLayout.setVisibility(View.VISIBLE);
						TextDataIsNull.setText("请到精选推荐下载我们最新的推介");
					}
					break;
						
				case Task_getFavLocation.SUCCESS: // 获取收藏地点成功
					F.ot("---- Task_getFavLocation.SUCCESS----- ");
					if (nowFavIndex == 1) {
						removeDialog(DLG_LOADING);
						setFavButton(1,false);
						
						// The location channel's count is read from nowSize, while the coupon case
						// above uses getSize().
						if (channelLocation.nowSize == 0) {
							DataIsNullLayout.setVisibility(View.VISIBLE);
							TextDataIsNull.setText("你可以右上角的“+”添加你经常叫外卖的地方");

						} else {
							DataIsNullLayout.setVisibility(View.GONE);
						}
					}
					break;
				case Task_getFavLocation.FAIL: // 获取收藏地点失败

					if (nowFavIndex == 1) {
						removeDialog(DLG_LOADING);
						Adapter_Fav1.notifyDataSetChanged();

						DataIsNullLayout.setVisibility(View.VISIBLE);
						TextDataIsNull.setText("你可以右上角的“+”添加你经常叫外卖的地方");
					}
					break;
					
				case Task_getFavRestaurant.SUCCESS: // 获取收藏餐厅成功

					if (nowFavIndex == 0) {
						removeDialog(DLG_LOADING);
						setFavButton(0,false);
						// Unlike the other two tabs there is no count check: every success hides
						// the empty-state view.
						DataIsNullLayout.setVisibility(View.GONE);
					}
					break;
				case Task_getFavRestaurant.FAIL: // 获取收藏餐厅失败

					if (nowFavIndex == 0) {
						removeDialog(DLG_LOADING);
						
						// A failed restaurant load hides both title buttons as well as showing the
						// empty-state message.
						buttonLeft.setVisibility(View.GONE);
						buttonRight.setVisibility(View.GONE);
						Adapter_Fav0.notifyDataSetChanged();

						DataIsNullLayout.setVisibility(View.VISIBLE);
						TextDataIsNull.setText("你可以在餐厅独立页按“别针”按钮收藏餐厅");
					}else{
						F.ot("nowFavIndex;" + nowFavIndex);
					}
					break;
					
				case Task_Reg.FAIL: // 注册失败

					removeDialog(DLG_LOADING);
					
					TextView tip2 = (TextView)findViewById(R.id.tips);
					
					tip2.setText(msg.obj.toString());
					
					
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	
	int deleIndex; // 删除的 item index;
	
	
	public View.OnClickListener Button_toLogOut_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {

				// If the activity was opened only to log on, back from the log-on form closes it;
				// otherwise it returns to the logged-out page.
				if(justLogOn)
					finish();
				else
					F.sendMessage(STATUS_LOG_OUT, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public View.OnClickListener Button_LogOn_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			logonOK();
		}
			
	};
	
	public View.OnClickListener Button_toLogon_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				F.sendMessage(STATUS_LOG_ON, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public View.OnClickListener Button_toReg_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				F.sendMessage(STATUS_LOG_REG, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	 public View.OnClickListener tipsTextListener = new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {

	        	doNull  = true;
	        	 Intent intent  = new Intent(PCenterActivity.this, Activity_Tips.class);
	        	 Bundle bundle  = new Bundle();
	        	 bundle.putInt("status", 0);
	        	 intent.putExtras(bundle);
	        	 startActivity(intent);
	        }

	    };
	    

	/**
	 * Kept as fields so the Task_Reg.SUCCESS case can log on with them after registration.
	 */
	String strReg_name = "";
	String strReg_email = "";
	String strReg_pw = "";
	
	public View.OnClickListener Button_Reg_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				
				System.out.println("rrrrrrrrrrrrr");
				
				EditText reg_name = (EditText)findViewById(R.id.editText_user_name);
				EditText reg_email = (EditText)findViewById(R.id.editText_email);
				EditText reg_pw = (EditText)findViewById(R.id.editText_pw);
				EditText reg_repw = (EditText)findViewById(R.id.editText_re_pw);
				
				strReg_name = reg_name.getText().toString();
				strReg_email = reg_email.getText().toString();
				strReg_pw = reg_pw.getText().toString();
				String re_pw = reg_repw.getText().toString();
				
				TextView tip = (TextView)findViewById(R.id.tips);
				
				// Checks run in this order and stop at the first failure, showing its message in
				// the tips view. The name must be non-empty and the email must contain both @ and
				// a dot. The password must be non-blank, match the repeat, and be at least 6
				// characters once trimmed.
				if(strReg_name==null||strReg_name.equals("")){
					tip.setText("用户名不能为空");
					return;
				}
				else
					if(strReg_email!=null&&!strReg_email.equals("")){
						if(strReg_email.indexOf("@")!=-1&&strReg_email.indexOf(".")!=-1){
							
						}
						else{
							tip.setText("电邮格式不正确");
							return;
						}
					}
					else{
						tip.setText("电邮格式不正确");
						return;
					}
				
				if(strReg_pw!=null&&!strReg_pw.trim().equals("")){
					if(!strReg_pw.equals(re_pw)){
						tip.setText("两次输入密码不同");
						return;
					}
				}
				else{
					// A blank password shows the same message as a mismatch.
					tip.setText("两次输入密码不同");
					return;
				}
				
				
				// Length is counted after trimming, but the untrimmed password is sent. " 12345 "
				// is rejected at 5 characters, while " 123456" passes and is registered with its
				// leading space.
				if(strReg_pw.trim().length()<6){
					tip.setText("密码最少为6位的哦");
					return;
				}
				
				F.ot("name:"+strReg_name);
				F.ot("email:"+strReg_email);
				
				// The loading dialog is shown before the task starts; both Task_Reg result cases
				// remove it.
				showDialog(DLG_LOADING);
				new Task_Reg(strReg_name,strReg_email,strReg_pw).execute(handler);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

    public View.OnKeyListener logOnClickListener =new View.OnKeyListener() {

        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		  // Attached to the password field. onKey fires for both the press and the release
        		  // of Enter, so logonOK runs twice, and its logining check keeps this to one
        		  // request. Returning true consumes the key.
        		  if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
        			  logonOK();
        			  return true;
        		  }
        		return false;
        	}
        };
	
	// ---------------------- layout 0 : pcenter_log_out---------------------- //
	public void layoutLogOut(){
		
		// The logged-out page offers only the right-hand button, which leads to the log-on form.
		setContentView(R.layout.pcenter_log_out);

		View button = findViewById(R.id.button_back);
		button.setVisibility(View.GONE);
		
		ImageView image_title = (ImageView)findViewById(R.id.image_title);
		image_title.setImageResource(R.drawable.pcenter_title);
		
		Button buttonLogin = (Button) findViewById(R.id.button_right);
		buttonLogin.setVisibility(View.VISIBLE);
		buttonLogin.setBackgroundResource(R.drawable.button_login);
		buttonLogin.setOnClickListener(Button_toLogon_Listener);
	}
	
	// ---------------------- layout 1: pcenter_log_on ---------------------- //
	public void layoutLogOn(){
		F.ot("---------登录---------");
		setContentView(R.layout.pcenter_log_on);
		
		ImageView image_title = (ImageView)findViewById(R.id.image_title);
		image_title.setImageResource(R.drawable.pcenter_login);
		
		// logonOK and collapseSoftInputMethod later read editEmail and editPw, so both rely on
		// this layout having been built.
		editEmail = (EditText)findViewById(R.id.editText_logon_email);
		editPw = (EditText)findViewById(R.id.editText_logon_pw);
		
		editPw.setOnKeyListener(logOnClickListener);
		
		Button button_to_reg = (Button) findViewById(R.id.button_right);
		button_to_reg.setBackgroundResource(R.drawable.button_reg);
		button_to_reg.setOnClickListener(Button_toReg_Listener);
		
		Button back = (Button)findViewById(R.id.button_back);
		back.setOnClickListener(Button_toLogOut_Listener);
		
		Button login_ok = (Button)findViewById(R.id.button_logon);
		login_ok.setOnClickListener(Button_LogOn_Listener);
	}
	
	// ---------------------- layout 2: pcenter_log_reg ---------------------- //
	public void layoutLogReg(){
		
		setContentView(R.layout.pcenter_log_reg);
		
		ImageView image_title = (ImageView)findViewById(R.id.image_title);
		image_title.setImageResource(R.drawable.title_reg);
		
		Button button_to_logon = (Button) findViewById(R.id.button_right);
		button_to_logon.setBackgroundResource(R.drawable.button_login);
		button_to_logon.setOnClickListener(Button_toLogon_Listener);


		Button back = (Button)findViewById(R.id.button_back);
		// Both the back button and the right button return to the log-on form.
		back.setOnClickListener(Button_toLogon_Listener);
		
		Button button_Reg = (Button)findViewById(R.id.button_reg);
		button_Reg.setOnClickListener(Button_Reg_Listener);
		
		TextView text1 = (TextView)findViewById(R.id.textView1);
		TextView text2 = (TextView)findViewById(R.id.textView2);
		
		
		text2.setOnClickListener(tipsTextListener);
		text1.setText("");
	}
	

	// ---------------------- layout 3 : pcenter_login ---------------------- //
	public void layoutLogIn(){
		
		// Expects onResume to have nulled the cached views and channels. Views are looked up and
		// adapters built only while those fields are null. Nothing here fetches directly; the
		// final setFavButton call starts the fetch for the selected tab.
		setContentView(R.layout.pcenter_login);
		((ImageView)findViewById(R.id.image_title)).setImageResource(R.drawable.pcenter_title);
		
		buttonLeft = (Button) findViewById(R.id.button_back);
		buttonLeft.setBackgroundResource(R.drawable.button_edit);
		buttonLeft.setOnClickListener(Button_toEdit_Listener);
		
		buttonRight = (Button) findViewById(R.id.button_right);
		buttonRight.setVisibility(View.GONE);
		
		// The view ids count from 1 while fields and tab indexes count from 0: button_fav1 is tab
		// 0.
		button_fav0 = (Button)findViewById(R.id.button_fav1);
		button_fav0.setOnClickListener(Fav0_Listener);
		
		button_fav1 = (Button)findViewById(R.id.button_fav2);
		button_fav1.setOnClickListener(Fav1_Listener);
		
		button_fav2 = (Button)findViewById(R.id.button_fav3);
		button_fav2.setOnClickListener(Fav2_Listener);
		
		if(channelRestaurants==null)
			channelRestaurants  = new ChannelRestaurants();
		
		if(channelLocation==null)
			channelLocation = new ChannelLocation();
		
		if(channelCoupon==null)
			channelCoupon = new Channel();
		
		if (DataIsNullLayout == null) {
			DataIsNullLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
			TextDataIsNull = (TextView) findViewById(R.id.data_is_null);
		}
		
		// ------------------- 收藏的餐店 --------------------------//
		if (listViewFav0 == null) {

			listViewFav0 = (ListView) findViewById(R.id.listView1);
			listViewFav0.setOnItemClickListener(listItemClickListenerFav0);
			listViewFav0.setOnScrollListener(scrollListener);
			// Each adapter is built over the same static channel that setFavButton later hands to
			// that tab's fetch task.
			Adapter_Fav0 = new ListViewAdapter_Restaurant(this, handler,listViewFav0, channelRestaurants);
			listViewFav0.setAdapter(Adapter_Fav0);
			
		}
		
		// ------------------- 收藏的地址 --------------------------//
		if (listViewFav1 == null) {

			listViewFav1 = (ListView) findViewById(R.id.listView2);
			listViewFav1.setOnItemClickListener(listItemClickListenerFav1);
			listViewFav1.setOnScrollListener(scrollListener);
			Adapter_Fav1 = new ListViewAdapter_Location(this,listViewFav1,channelLocation,false,handler);
			listViewFav1.setAdapter(Adapter_Fav1);
			
			
		}
		
		// ------------------- 收藏的优惠 --------------------------//
		if (listViewFav2 == null) {

			listViewFav2 = (ListView) findViewById(R.id.listView3);
			listViewFav2.setOnItemClickListener(listItemClickListenerFav2);
			listViewFav2.setOnScrollListener(scrollListener);
			Adapter_Fav2 = new ListViewAdapter_Coupon(this,listViewFav2,channelCoupon,false,handler);
			listViewFav2.setAdapter(Adapter_Fav2);

			
		}
		
		
		// Passes false, so every rebuild starts with the adapters out of edit mode.
		setFavButton(nowFavIndex,false);
	}
	
	
	public Button.OnClickListener Button_toEdit_Listener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {

				// editMode is static and is also read by the item-click listeners, which ignore
				// taps while it is true.
				editMode = !editMode;
					
				setFavButton(nowFavIndex,editMode);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public Button.OnClickListener Fav0_Listener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing the channel first makes setFavButton see an empty list, so every tap on a
			// tab button starts a fresh fetch.
			channelRestaurants.clear();
			setFavButton(0,false);
		}
	};
	
	public Button.OnClickListener Fav1_Listener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			channelLocation.clear();
			setFavButton(1,false);
		}
	};
	
	public Button.OnClickListener Fav2_Listener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			channelCoupon.clear();
			setFavButton(2,false);
		}
	};
	 public Button.OnClickListener add_FavLocation_Listener = new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				F.sendMessage(handler, ADD_FAVLOCATION);
			}

	};
	
	public static boolean isLogIn(Context con) {
		try {
			
			// The id is read with a float default and cast to int, so a missing id gives 0.
			int id = (int) Shared.getValue(con, user_id_mark, 0.0f);
			String mail = Shared.getValue(con, user_email_mark, null);
			String passwd = Shared.getValue(con, user_pw_mark, null);
			
			F.ot("mail:" + mail);
			F.ot("id" + id );
			
			// A login exists only when a non-empty email is stored; LogOut stores an empty one.
			// When this returns false, the static fields keep their earlier values.
			if (mail == null || mail.equals(""))
				return false;
			else {
				user_email = mail;
				user_id = id;
				user_pw = passwd;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	public static void LogOut(Context con){
		
		// Storing id 0 and an empty email makes later isLogIn calls return false.
		saveUserLogOn(0,"", "", con);  // user_id = 0;
		
		user_email = null;
		user_id = 0;
		user_pw = null;
	}
	
	public static void saveUserLogOn(int userid,String email,String pw,Context con) {
		try{
			user_id = userid;
			user_email = email;
			// The pw argument is not kept: both the static field and the stored value are set to
			// null, so a stored login holds only the id and email.
			user_pw = null;
			
			F.ot("userid:" + userid);
			F.ot("email:" + email);

			Shared.setValue(con, user_id_mark, userid);
			Shared.setValue(con, user_email_mark, email);
			Shared.setValue(con, user_pw_mark, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void saveLogin(){
		
	}
	
	
	/**
	 * The email is trimmed before it is checked and sent. The password is only checked for being
	 * non-blank and is sent exactly as typed. Each validation message goes to the tips view and
	 * stops the attempt. While a log-on is already running, the call does nothing.
	 */
	public void logonOK(){
		
		try {

			inputEmail = editEmail.getText().toString().trim();

			inputPw = editPw.getText().toString();

			TextView tip = (TextView) findViewById(R.id.tips);

			if (inputEmail != null && !inputEmail.equals("")) {
				if (inputEmail.indexOf("@") != -1
						&& inputEmail.indexOf(".") != -1) {

				} else {
					tip.setText("电邮格式不正确");
					return;
				}
			} else {
				tip.setText("电邮格式不正确");
				return;
			}

			if (inputPw != null && !inputPw.trim().equals("")) {

			} else {
				tip.setText("密码格式不正确");
				return;
			}

			if (!logining) {

				logining = true;
				showDialog(DLG_LOADING);

				new Task_logOn(inputEmail, inputPw).execute(handler);
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    
    public void collapseSoftInputMethod(){
	     //隐藏软键盘
	     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	     imm.hideSoftInputFromWindow(editEmail.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
	
	/**
	 * Resets all three tab buttons and lists, then highlights and shows the one for index; an
	 * index outside 0 to 2 leaves every list hidden. When the selected channel is empty, it starts
	 * that tab's fetch and shows the loading dialog. The edit button stays hidden while the count
	 * is 0, so it only appears once the success case calls this again.
	 */
	public void setFavButton(int index, boolean edit_Mode){
		
		// Set first, so the fetch result cases, which compare against nowFavIndex, accept the
		// result of the fetch started below.
		nowFavIndex = index;
			
		button_fav0.setBackgroundResource(R.drawable.button_fav1);
		button_fav1.setBackgroundResource(R.drawable.button_fav2);
		button_fav2.setBackgroundResource(R.drawable.button_fav3);
		
		listViewFav0.setVisibility(View.GONE);
		listViewFav1.setVisibility(View.GONE);
		listViewFav2.setVisibility(View.GONE);
		
		switch (nowFavIndex) {
		case 0:

			button_fav0.setBackgroundResource(R.drawable.button_fav1_press);
			listViewFav0.setVisibility(View.VISIBLE);
			Adapter_Fav0.setEditMode(edit_Mode);
			Adapter_Fav0.notifyDataSetChanged();
			
			
			
			buttonRight.setVisibility(View.GONE);
			
			
			if (channelRestaurants.nowSize== 0) {
				
				new Task_getFavRestaurant(channelRestaurants,user_id)
				.execute(handler);
				
				showDialog(DLG_LOADING);
			}
			
			if(channelRestaurants.nowSize==0)
				buttonLeft.setVisibility(View.GONE);
			else
				buttonLeft.setVisibility(View.VISIBLE);
			
			if(edit_Mode){
				buttonLeft.setText("完成");
			}
			else{
				buttonLeft.setText("编辑");
			}
			
			break;
			
		case 1:
			button_fav1.setBackgroundResource(R.drawable.button_fav2_press);
			listViewFav1.setVisibility(View.VISIBLE);
			Adapter_Fav1.setEditMode(edit_Mode);
			Adapter_Fav1.notifyDataSetChanged();
			
			// Only the location tab uses the right-hand button, as its add button; edit mode hides
			// it.
			buttonRight.setVisibility(View.VISIBLE);
			buttonRight.setBackgroundResource(R.drawable.button_add);
			buttonRight.setOnClickListener(add_FavLocation_Listener);
			
			
			F.ot("favLocation.size()-----:" + channelLocation.nowSize);
			if (channelLocation.nowSize== 0) {
				
				new Task_getFavLocation(channelLocation,user_id)
				.execute(handler);
				
				showDialog(DLG_LOADING);
			}
				
			if(channelLocation.nowSize==0)
				buttonLeft.setVisibility(View.GONE);
			else
				buttonLeft.setVisibility(View.VISIBLE);
			
			if(edit_Mode){
				buttonLeft.setText("完成");
				buttonRight.setVisibility(View.GONE);
			}
			else{
				buttonLeft.setText("编辑");
				buttonRight.setBackgroundResource(R.drawable.button_add);
				buttonRight.setVisibility(View.VISIBLE);
			}
			
			break;
			
		case 2:
			button_fav2.setBackgroundResource(R.drawable.button_fav3_press);
			listViewFav2.setVisibility(View.VISIBLE);
			Adapter_Fav2.setEditMode(edit_Mode);
			Adapter_Fav2.notifyDataSetChanged();
			buttonRight.setVisibility(View.GONE);
			
			
			if (channelCoupon.getSize()== 0) {
				
				new Task_getFavCoupon(channelCoupon,user_id)
				.execute(handler);
				
				showDialog(DLG_LOADING);
			}
				
			if(channelCoupon.getSize()==0)
				buttonLeft.setVisibility(View.GONE);
			else
				buttonLeft.setVisibility(View.VISIBLE);
			
			if(edit_Mode){
				buttonLeft.setText("完成");
			}
			else{
				buttonLeft.setText("编辑");
			}
			
			break;	
	}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		// showDialog keeps this dialog cached by id until removeDialog drops it, so each
		// removeDialog makes the next showDialog build a new one. Because it cannot be cancelled,
		// input waits until a result case removes it.
		case DLG_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("载入中...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;

		case DLG_REG_OK:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setMessage("注册成功")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface,
										int whichButton) {
									logining = false;
									F.sendMessage(STATUS_LOG_ON, handler);
								}
							}).setCancelable(true);

			alertDialog.show();
			logining = true;
			break;

		default:
			break;
		}

		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		
		// When this activity is hosted inside a parent activity, back is passed to the parent,
		// which decides what back does.
		if (this.getParent() != null)
			this.getParent().onBackPressed();
		else
			super.onBackPressed();
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
