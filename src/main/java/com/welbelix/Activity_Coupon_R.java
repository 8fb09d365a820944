/*
 * Shows one recommended coupon, held in the static coupon field, and lets the user call the
 * restaurant, share the coupon or save it. onCreate shows the loading dialog and posts INIT. The
 * handler then runs initData, which starts Task_getCouponDetail. On its SUCCESS the views are
 * filled and a SearchTask loads the coupon's restaurant, which clickMenuBtn needs. The download
 * button starts Task_FavCoupon after a login check. The static showLoading flag gates
 * onCreateDialog so that no new dialog is built while one is marked as showing.
 */
package com.welbelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovik.WelroVik;
import com.welrovik.CallSpan;
import com.welrovik.F;
import com.welrovik.Item_Coupon;
import com.welrovik.MenuActivity;
import com.welrovik.R;
import com.welrovik.Restaurant;
import com.welrovik.Results;
import com.welrovik.SearchTask;
import com.privivan.AsyncImageLoader;
import com.privivan.PCenterActivity;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Activity_Coupon_R extends Activity{
	/** 默认状态 **/
	public final static int INIT = 0;
	/** 数据为空 **/
	public final static int COUPON_IS_NULL = 0;
	/** 开始对话框 **/
	public final static int DLG_LOADING = 1;
	/** 下载成功 **/
	public final static int DOWNLOAD_OK = 2;
	/** 下载失败 **/
	public final static int DOWNLOAD_ERROR = 3;
	/** 使用成功 **/
	public final static int USE_OK = 4;
	/** 使用失败 **/
	public final static int USE_ERROR = 5;
	/** 未登陆 **/
	public final static int LOGOUT = 6;
	
	/**
	 * Set while a dialog from this screen is up. onCreateDialog builds nothing while it is true,
	 * so each dialog's button, cancel or dismiss path must clear it again.
	 */
	public static boolean showLoading;
	
	/**
	 * Message for the DOWNLOAD_ERROR dialog; the handler sets it just before showDialog.
	 */
	String dlg;
	
	/**
	 * Static input that must be assigned before this screen starts. If it is null, initData shows
	 * the COUPON_IS_NULL dialog instead of loading.
	 */
	public static Item_Coupon coupon;
	private AsyncImageLoader asyncImageLoader;
	
	ImageView topBar_imageTitle;
	Button topBar_rightButton;
	Button topBar_leftButton;
	Button shareButton;
	Button downloadButton;
	public TextView lastTime;
	/** 图片位置指示点 **/
	ImageView[] dot;
	/**图片集*/
	private Gallery imageGallery;
	/**酒店档案*/
	private Results results = new Results();
	private SearchTask detailTask;
	private Restaurant restaurant;
	/**
	 * Index into coupon.tels of the phone number chosen in the call dialog.
	 */
	int DIALOG_which;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_rec);
		findViews();
		setListeners();
		// The loading dialog goes up before INIT is handled. initData asks for it again, and the
		// Activity reuses the dialog it already created for that id.
		showDialog(DLG_LOADING);
		F.sendMessage(handler, INIT);
	}
	public void findViews(){
		topBar_imageTitle = (ImageView)findViewById(R.id.image_title);
		topBar_rightButton = (Button)findViewById(R.id.button_right);
		topBar_leftButton = (Button)findViewById(R.id.button_back);
		shareButton = (Button)findViewById(R.id.button_share);
		downloadButton = (Button)findViewById(R.id.button_download);
		lastTime = (TextView)findViewById(R.id.text_lastTime);
		dot = new ImageView[5];
		dot[0] = (ImageView)findViewById(R.id.dot0);
		dot[1] = (ImageView)findViewById(R.id.dot1);
		dot[2] = (ImageView)findViewById(R.id.dot2);
		dot[3] = (ImageView)findViewById(R.id.dot3);
		dot[4] = (ImageView)findViewById(R.id.dot4);
		
	}
	public void setListeners(){
		topBar_leftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();	
			}
		});
		topBar_rightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 默认选中第一个电话
				DIALOG_which = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Coupon_R.this);
				 builder.setTitle("请选择电话"); 
				 // The single-choice list preselects index 0, which matches the DIALOG_which reset
				 // above.
				 String[] items = new String[Activity_Coupon_R.coupon.tels.length];
				 for(int i = 0;i < items.length;i++){
					 items[i] = Activity_Coupon_R.coupon.tels[i];
					 F.ot("items[i] "+items[i]);
				 }
				 builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {  
	                    	DIALOG_which = which;  
	                    }  
	                 });
				 	builder.setPositiveButton("拨 打", new DialogInterface.OnClickListener() {  
	                            public void onClick(DialogInterface dialog, int which) {  
	                            	Intent callIntent = new Intent(Intent.ACTION_CALL);
	              		    		// ACTION_CALL dials the chosen number directly instead of
	              		    		// opening the dialer.
	              		    		callIntent.setData(Uri.parse("tel:"+Activity_Coupon_R.coupon.tels[DIALOG_which]));
	              		    		startActivity(callIntent);
	                            }  
	                    });
				 	Dialog dialog = builder.create();
				 	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				 		public void onDismiss(DialogInterface dialog) {
				 			showLoading = false;
				 		}
				 	});
					dialog.show();
					// The flag is set after show so that other dialogs stay blocked until this one
					// is dismissed.
					showLoading = true;

			}
		});
		shareButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				share(coupon.restaurantName);
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cleared so the loading or login dialog below is actually built, whatever an
				// earlier dialog left in the flag.
				showLoading = false;
				if(PCenterActivity.isLogIn(Activity_Coupon_R.this)){
					showDialog(DLG_LOADING);
					// Task_FavCoupon reports through the same handler with its SUCCESS or FAIL
					// code.
					new Task_FavCoupon(PCenterActivity.user_id,coupon).execute(handler);
				}else{
					showDialog(LOGOUT);
				}
			}
			});
		
		}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			try{
				F.ot("msg.what:" + msg.what);
				super.handleMessage(msg);
				switch (msg.what) {
					// INIT and COUPON_IS_NULL share the value 0, so every message with what 0 runs
					// initData.
					case INIT:
						initData();
						break;
					case Task_getCouponDetail.SUCCESS:
						removeDialog(DLG_LOADING);
						showLoading = false;
						showCoupon();	
						// SearchTask takes an array of IDs; here it holds only this coupon's
						// restaurant. The result lands in results and comes back as
						// SearchTask.SUCCESS.
						int[] restaurantIDs = new int[1];
						restaurantIDs[0] = coupon.restaurantID; 
						detailTask = new SearchTask(restaurantIDs, results);
						detailTask.execute(handler);
						break;
					case Task_FavCoupon.SUCCESS:
						removeDialog(DLG_LOADING);
						showLoading = false;
						showDialog(DOWNLOAD_OK);
						break;
					case Task_FavCoupon.FAIL:
						removeDialog(DLG_LOADING);
						showLoading = false;
						String Smsg = (String) msg.obj;
						// The message comes from msg.obj. When F.isNull holds for it, the fixed
						// retry text is shown instead.
						if(F.isNull(Smsg)){
							dlg = "下载失败，请重试！";
						}else{
							dlg = Smsg;
						}
						showDialog(DOWNLOAD_ERROR);
						break;
					case Task_getCouponDetail.FAIL:
						removeDialog(DLG_LOADING);
						showLoading = false;
						// Id 0 in onCreateDialog is the "数据异常" alert, whose button closes this
						// screen.
						showDialog(COUPON_IS_NULL);
						break;
					case SearchTask.SUCCESS:
						removeDialog(DLG_LOADING);
						// Only the first result is used, and it is also published in the static
						// WelroVik.mRestaurant.
						restaurant = results.lists.get(0);
						WelroVik.mRestaurant = restaurant;
						break;
					default :
						break;
					}}catch(Exception e){e.printStackTrace();}
			
		}
	};
	
	
	public void initData(){
			// Created once and kept when INIT is handled again after a successful download.
			if (asyncImageLoader == null) {
				asyncImageLoader = new AsyncImageLoader();
			}
			if(coupon == null){
				showDialog(COUPON_IS_NULL);
			}else{
				topBar_imageTitle.setImageResource(R.drawable.recom_title);
				topBar_rightButton.setBackgroundResource(R.drawable.tel);
				// The detail task's outcome arrives as Task_getCouponDetail.SUCCESS or FAIL on the
				// handler.
				new Task_getCouponDetail(coupon).execute(handler);
				showDialog(DLG_LOADING);
			}
	}
	/**
	 * 显示优惠券信息
	 */
	public void showCoupon() {
		
		((TextView)findViewById(R.id.text_restaurant)).setText(coupon.restaurantName);

		// The gallery and its adapter are set up only on the first showCoupon; later refreshes
		// keep the existing adapter.
		if(imageGallery == null){
			imageGallery = (Gallery)findViewById(R.id.gallery_imag);
			imageGallery.setAdapter(new Adapter_Gallrey_Coupon(this,coupon.couponImage,imageGallery));
			imageGallery.setOnItemSelectedListener(selectedListener);
		}
		// Dots past the image count are hidden. For example, 3 images hide dot[3] and dot[4].
		for(int i = coupon.couponImage.length;i < dot.length;i++){
			dot[i].setVisibility(View.GONE);
		}
		((TextView)findViewById(R.id.text_footName)).setText(coupon.couponTitle);

		((TextView)findViewById(R.id.text_expireDate)).setText("有效期至 "+coupon.expireDate);
		TextView tvDetail = (TextView)findViewById(R.id.text_detail);
		addTelAndUrl(tvDetail,coupon.couponContent);
		F.ot("coupon.address---------"+coupon.address);
		// When F.isNull holds for the address, the address view keeps its layout text.
		if(!F.isNull(coupon.address)){
			((TextView)findViewById(R.id.text_address)).setText("地址："+coupon.address);
		}
		((TextView)findViewById(R.id.text_provision)).setText(coupon.terms);
		((TextView)findViewById(R.id.text_downloadNus)).setText("已有 "+coupon.downloadNum+" 人下载");
		// Countdown text is computed once here and does not tick afterwards.
		lastTime.setText(getLastTime(coupon.expireDate));
		
	}
	/** 设置内容为超链接 */
	private void addTelAndUrl(TextView tv,String detail){
		// Phone numbers and links found in the text become clickable spans; the text itself is
		// unchanged.
		SpannableStringBuilder ss = new SpannableStringBuilder(detail);
		//电话
		String regex = "\\d{7,15}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(detail);
		while (matcher.find()){
			  String t = matcher.group();
			  int start = matcher.start();
			  int end = matcher.end();
			ss.setSpan(new CallSpan(this,Uri.parse("tel:"+t)),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		//网址
		regex = "(((http|ftp|https|file)://)|((?<!((http|ftp|https|file)://))www\\.)).*?(?=(&nbsp;|\\s|　|<br />|$|[<>]))";
		pattern = Pattern.compile(regex);
		matcher = pattern.matcher(detail);
		while (matcher.find()){
			  String t = matcher.group();
			  int start = matcher.start();
			  int end = matcher.end();
			  ss.setSpan(new URLSpan(t),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(ss);
		// Without LinkMovementMethod the spans would be drawn but would not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	/**
	 * Only DLG_LOADING returns a dialog for the Activity to manage. The alert cases show
	 * themselves and return null, so they are not kept and are built anew on each request.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		// While showLoading is true every request is dropped and null is returned.
		if(!showLoading){
			switch (id) {
				case COUPON_IS_NULL:
					new AlertDialog.Builder(this)
							.setMessage("数据异常")
							.setPositiveButton("确定",new DialogInterface.OnClickListener() {
		
								public void onClick(
										DialogInterface dialoginterface, int i) {
									showLoading = false;
									Activity_Coupon_R.this.finish();
								}
							}).setCancelable(true).show();
					showLoading = true;
					break;
				case DLG_LOADING:
					try {
						dialog = new ProgressDialog(this);
						dialog.setMessage("载入中...");
						dialog.setIndeterminate(true);
						dialog.setCancelable(true);
						// Cancelling the loading dialog leaves this screen rather than only hiding
						// the dialog.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog) {
								showLoading = false;
								Activity_Coupon_R.this.finish();
							}
						});
						// removeDialog does not clear this flag, so each handler branch resets it
						// itself.
						showLoading = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case DOWNLOAD_OK:
					new AlertDialog.Builder(this)
							.setMessage("下载成功")
							.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
									showLoading = false;
									// After a save, INIT is posted again so the coupon details are
									// reloaded.
									F.sendMessage(handler, INIT);
								}
							}).setCancelable(true).show();
					showLoading = true;
					break;
				case DOWNLOAD_ERROR:
					new AlertDialog.Builder(this)
					.setMessage(dlg)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							showLoading = false;
						}
					}).setCancelable(true).show();
					showLoading = true;
					break;
				case LOGOUT:
					new AlertDialog.Builder(this)
							.setMessage("您还未登陆，请先登录")
							.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
									showLoading = false;
									Intent pcenterIntent = new Intent(Activity_Coupon_R.this,
										     PCenterActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("status", "LOG_ON");
									pcenterIntent.putExtras(bundle);
									startActivity(pcenterIntent);
								}
							}).setCancelable(true).show();
					showLoading = true;
					break;
					default :break;
			}
		}
		return dialog;
	}
	
	/** 设置点点 */
	public void setDot(int index){
		try {
			// Every dot belonging to an image turns gray, then the selected position turns white.
			for (int i = 0; i < coupon.couponImage.length; i++) {
				dot[i].setImageResource(R.drawable.graydot);
			}
			dot[index].setImageResource(R.drawable.whitedot);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Keeps the dots in step with the gallery position.
	 */
	public AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			setDot(position);
			F.ot("选择 " + position);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	public void share(String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		shareIntent.putExtra(
				Intent.EXTRA_TEXT,
				"刚刚下载了"
						+ text
						+ "的优惠券，看来不错哦@吃外卖手机APP,推荐你下载iphone/android app http://www.foodorder.example/mobile");
		// The chooser is titled with this Activity's title.
		startActivity(Intent.createChooser(shareIntent, this.getTitle()));

	}
	/**
	 * @param time
	 * @return
	 */
	public static String getLastTime(String time){
		String clock ="";
		try{
			// Expects "yyyy-M-d" with the year in the first four characters; an unparsable value
			// is caught and "" is returned. The countdown runs to 23:59:59 local time on that day,
			// and month is lowered by 1 because Calendar months start at 0. For example, 1 day, 2
			// h, 3 min and 4 s before that time the result is "1天2小时3分", and once the time has
			// passed the expired text is returned.
			String yString = time.substring(0, 4);
			int year = Integer.parseInt(yString);
			
			int indexFirst = time.indexOf("-");
			int secondFirst = time.indexOf("-",indexFirst+1);
			String strmonth = time.substring(indexFirst+1, secondFirst);
			String strday = time.substring(secondFirst+1);
			int month = Integer.parseInt(strmonth)-1;
			int day = Integer.parseInt(strday);
			long mDelay ;
			long mSecond ;
			long mMinute ;
			long mHour ;
			long mDay ;
			Calendar calendar = Calendar.getInstance();
			// set leaves the millisecond field at its current value, so the target can differ by
			// less than one second.
			calendar.set(year, month, day, 23,59,59);
			long tmpMillis = calendar.getTimeInMillis();
			long currentMillis = System.currentTimeMillis();
			mDelay = tmpMillis - currentMillis;
			if(mDelay<0){
				clock = "已过有效期";
			}else{
				mSecond = mDelay/1000;
				mMinute = mSecond/60;
				mHour = mMinute/60;
				mDay = mHour/24;
				mHour = mHour%24;
				mMinute = mMinute%60;
				mSecond = mSecond % 60;
				clock = mDay+"天"+mHour+"小时"+mMinute+"分";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return clock;
	}
	
	public void clickMenuBtn(View v){
		// restaurant stays null until SearchTask succeeds, so earlier taps show the no-menu toast.
		if(restaurant !=null && restaurant.menuImage !=null){
			Intent menuIntent = new Intent(this, MenuActivity.class);
			startActivity(menuIntent);
		}else{
			Toast.makeText(this, "此餐厅暂时没有菜单提供", Toast.LENGTH_LONG).show();
		}
	}
}
