/*
 * Shows the details of the coupon held in the static coupon field and lets the user call its phone
 * numbers or mark it used. onCreate shows the loading dialog and posts INIT. initData then starts
 * Task_getCouponDetail, and its reply reaches handler, which closes the loading dialog and either
 * fills the screen through showCoupon or shows an error alert. The use button runs Task_useCoupon
 * the same way. The static showLoading flag is shared by every dialog: while it is true,
 * onCreateDialog builds nothing.
 */
package com.privivan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovik.F;
import com.welrovik.Item_Coupon;
import com.welrovik.R;
import com.welbelix.Task_FavCoupon;
import com.welbelix.Task_getCouponDetail;

/**
 * 收藏优惠券详情页面(收藏到我的优惠券)
 *
 */
public class Activity_Coupon_Fav extends Activity{

	
	/**
	 * Read by this class but never assigned here; only its intValue is changed, after a successful
	 * use.
	 */
	public static Item_Coupon coupon = null;
	
	ImageView used_mark,topBar_imageTitle;
	ImageView imageview;

	
	/**
	 * INIT is a handler message code and the other constants are dialog ids for showDialog, so
	 * COUPON_IS_NULL sharing the value 0 with INIT does not clash.
	 */
	public static final int INIT=0;
	public static final int DLG_LOADING=1;
	public static final int COUPON_IS_NULL=0;
	public static final int DOWNLOAD_OK=2;
	public static final int DOWNLOAD_ERROR=3;
	public static final int USE_OK=4;
	public static final int USE_ERROR=5;
	
	public static boolean showLoading = false;	
	
	private AsyncImageLoader asyncImageLoader;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_fav);
		findViews();
		setListeners();
		showDialog(DLG_LOADING);
		F.sendMessage(handler, INIT);
	}
	
	public void findViews(){
		topBar_imageTitle = (ImageView)findViewById(R.id.image_title);
		topBar_rightButton = (Button)findViewById(R.id.button_right);
		topBar_leftButton = (Button)findViewById(R.id.button_back);
		but_use_coupon = (Button)findViewById(R.id.button_use_coupon);
	}
	
	public void setListeners(){
		topBar_leftButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Activity_Coupon_Fav.this.finish();
			}
		});	
		topBar_rightButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Coupon_Fav.this);
				builder.setTitle("请选择电话");
				// The phone list is copied entry by entry into a new array for the single-choice
				// list; a coupon with no numbers gives an empty list.
				String[] items =new String[coupon.tels.length]; 
				for(int i =0 ; i < items.length; i++)
				{
					items[i] = coupon.tels[i];
					F.ot("items[i] " + items[i]);
				}
				// Reset on each opening to match the preselected row 0, so pressing call without
				// choosing dials the first number.
				DIALOG_which = 0;
				builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        	// Remembers the chosen row; each opening starts at 0, the preselected
				        	// first entry.
				        	DIALOG_which = which;
				    }
				});
				
				builder.setPositiveButton("拨 打", new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int which) {		
	                	
	                	Intent callIntent = new Intent(Intent.ACTION_CALL);
	                	// Dials directly with ACTION_CALL using the remembered row, not the which
	                	// argument of this button callback.
	                	callIntent.setData(Uri.parse("tel:"+ coupon.tels[DIALOG_which]));
	                	startActivity(callIntent);	
						
	                	
	                }   
	            });
				Dialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Clears the flag that this click sets below, once the phone dialog closes
						// in any way.
						showLoading = false;
					}
				});
				dialog.show(); 	
				
				// Set after this dialog shows, so onCreateDialog creates no further dialogs until
				// it is closed.
				showLoading = true;
			}
		});	
		
		but_use_coupon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				showDialog(DLG_LOADING);
				new Task_useCoupon(PCenterActivity.user_id,coupon.userCouponID).execute(handler);
			}
		});	
	}
	
	Button topBar_leftButton;
	Button topBar_rightButton;
	Button but_use_coupon;
	int DIALOG_which;
	/**
	 * Created with the activity, so it runs on the thread that built the activity. Every task
	 * result and the INIT message are handled here, and any exception raised while handling is
	 * printed and dropped.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			try{
				F.ot("msg.what:" + msg.what);
				super.handleMessage(msg);
			    switch(msg.what){
				    case INIT:
				    	initData();
				    	break;
				    // Each reply closes the loading dialog first.
				    case Task_getCouponDetail.FAIL:
				    	removeDialog(DLG_LOADING);
				    	showLoading=false;
				    	showDialog(COUPON_IS_NULL);
				    	break;
				    case Task_getCouponDetail.SUCCESS:
				    	removeDialog(DLG_LOADING);
				    	showLoading=false;
				    	showCoupon();
				    	break;
				    case Task_FavCoupon.SUCCESS:
				    	removeDialog(DLG_LOADING);
				    	showLoading=false;
				    	showDialog(DOWNLOAD_OK);
				    	break;
				    case Task_FavCoupon.FAIL:
				    	removeDialog(DLG_LOADING);
				    	showLoading=false;
				    	showDialog(DOWNLOAD_ERROR);
				    	break;
				    case Task_useCoupon.SUCCESS:
				    	removeDialog(DLG_LOADING);
				    	showLoading=false;
				    	showDialog(USE_OK);
				    	// Marks the coupon used locally, so the redraw below hides the use button
				    	// and shows the used mark without fetching the coupon again.
				    	coupon.intValue = 1;
				    	showCoupon();
				    	break;
				    case Task_useCoupon.FAIL:
				    	removeDialog(DLG_LOADING);
				    	showLoading=false;
				    	showDialog(USE_ERROR);
				    	break;
			    }	
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	

	/**
	 * 初始化界面数据
	 */
	public void initData(){
		// Created once and kept, since INIT can run again after a successful use.
		if(asyncImageLoader == null)
			asyncImageLoader = new AsyncImageLoader();
		// With no coupon, the loading dialog is closed and the data error alert is shown; its
		// button finishes the activity.
		if(coupon == null){
			removeDialog(DLG_LOADING);
			showLoading = false;
			showDialog(COUPON_IS_NULL);
		}
		else{
			
			if(coupon.beFav == false)
			{				
				topBar_imageTitle.setImageResource(R.drawable.recom_title);
			}
			else
			{				
				topBar_imageTitle.setImageResource(R.drawable.title_coupon);
			}
			// The use button stays hidden until the detail reply lets showCoupon decide it from
			// intValue.
			but_use_coupon.setVisibility(View.GONE);
			topBar_rightButton.setBackgroundResource(R.drawable.tel);
			new Task_getCouponDetail(coupon).execute(handler);
			showDialog(DLG_LOADING);
			
		}
		
	}
	
	public void showCoupon(){
		((TextView)findViewById(R.id.text_restaurant)).setText(coupon.restaurantName);
		// The big image is looked up and loaded only the first time; later redraws keep the image
		// already set.
		if(imageview==null){
			imageview = (ImageView)findViewById(R.id.Image_coupon_big);
			try{
				// The view is tagged with the first image URL so the callback can find it by that
				// tag. An empty image array throws here, is caught, and leaves no image.
				imageview.setTag(coupon.couponImage[0]);
				asyncImageLoader.loadDrawable(coupon.couponImage[0],new AsyncImageLoader.ImageCallback() {
	
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView imageViewByTag = (ImageView) imageview.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setBackgroundDrawable(imageDrawable);
						}
					}
				});
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
				
		}
		used_mark = (ImageView)findViewById(R.id.image_used_mark);
		// intValue 0 means not yet used, so the use button shows and the used mark hides; any
		// other value does the reverse.
		if(coupon.intValue==0){
			but_use_coupon.setVisibility(View.VISIBLE);
			used_mark.setVisibility(View.GONE);
		}
		else {
			but_use_coupon.setVisibility(View.GONE);
			used_mark.setVisibility(View.VISIBLE);
		}
		((TextView)findViewById(R.id.text_footName)).setText(coupon.couponTitle);
		((TextView)findViewById(R.id.text_expireDate)).setText("有效期至 " + coupon.expireDate);
		((TextView)findViewById(R.id.text_detail)).setText(coupon.couponContent);
		F.ot("coupon.address---------" + coupon.address);
		// The address line is set only when F.isNull reports a value; otherwise the layout's text
		// stays.
		if(!F.isNull(coupon.address))
			((TextView)findViewById(R.id.text_address)).setText("地址：" + coupon.address);
		((TextView)findViewById(R.id.text_provision)).setText(coupon.terms);
		//TODO 没有下载次数，是0
		((TextView)findViewById(R.id.text_downloadNus)).setVisibility(View.GONE);
		
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// While another dialog holds the flag, every id returns null. The three alerts are built
		// and shown directly and also return null, setting the flag until their button clears it.
		// Ids with no case, such as DOWNLOAD_OK and DOWNLOAD_ERROR, also get null.
		if(!showLoading){
			switch (id) {
			case COUPON_IS_NULL:
				new AlertDialog.Builder(this).setMessage("数据异常").setPositiveButton("确定",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialoginterface, int i) {
	                	showLoading=false;
	                	finish();
                }
            })
            .setCancelable(true).show();
				showLoading=true;
				break;
			case USE_OK:
				new AlertDialog.Builder(this).setMessage("使用成功").setPositiveButton("确定",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialoginterface, int i) {
	                	
	                	showLoading=false;
	                	// Pressing OK after a use reopens the loading dialog and posts INIT, so
	                	// the coupon is fetched and drawn again.
	                	showDialog(DLG_LOADING);
	    				F.sendMessage(handler, INIT);
                }
            })
            .setCancelable(true).show();
				showLoading=true;
				break;
			case USE_ERROR:
				new AlertDialog.Builder(this).setMessage("使用失败，请重试！").setPositiveButton("确定",new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialoginterface, int i) {
	                	showLoading=false;
                }
            })
            .setCancelable(true).show();
				showLoading=true;
				break;
			case DLG_LOADING:
				try{
					dialog = new ProgressDialog(this);
					((ProgressDialog)dialog).setMessage("loading...");
					((ProgressDialog)dialog).setIndeterminate(true);
					((ProgressDialog)dialog).setCancelable(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					     
						showLoading=false;
						finish();
					}});
					// Only the loading dialog is returned to the activity, so it is the one that
					// removeDialog(DLG_LOADING) closes.
					showLoading=true;
				}catch(Exception ex){
					ex.printStackTrace();
				}
            	break;
			}
		}
		return dialog;
	}
	
	public void share(String couponName){
		// Builds a plain-text share intent naming the coupon and opens a chooser titled with the
		// activity's title.
		Intent intent=new Intent(Intent.ACTION_SEND);   
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, "刚刚下载了"+couponName+"的优惠券，看来不错哦@吃外卖手机APP");
		startActivity(Intent.createChooser(intent, getTitle()));
	}
}
