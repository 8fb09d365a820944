/*
 * Shows the details of one restaurant. onCreate reads the caller's intent extras, shows a loading
 * dialog and starts a SearchTask for that single id. The search fills the shared Results and
 * reports to the handler. The handler copies the caller's list-level values onto the fetched
 * Restaurant, publishes it as WelroVik.mRestaurant, and fills the screen. The click handlers
 * (call, menu, share, favourite, rate, tag, map, report) then act on that restaurant. Favourite
 * and rating go through the login screen when logged out, and onActivityResult resumes them using
 * request codes 45 and 55.
 */
package com.welrovik;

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
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privivan.PCenterActivity;

public class RestaurantActivity extends Activity {
 
	/**
	 * SearchTask fills this list; the handler reads only its first entry.
	 */
	private Results results = new Results();
	private String restaurant_name;
	private String type;
	private SearchTask detailTask;
	/**
	 * Stays null until the detail search succeeds, so most click handlers return early before
	 * then.
	 */
	private Restaurant restaurant;
	
	/**
	 * These four values come from the caller's intent and are copied onto the fetched restaurant
	 * in the handler, overwriting whatever the search set.
	 */
	private float distance;
	private float startNum;
	private boolean hasMenu;
	private boolean hasPromotion;
	private boolean isFavRestaurant;
	private boolean isTaged;
	
	/**
	 * Looked up once in onCreate and written by the handler after the details arrive.
	 */
	private TextView send_price,send_scope,send_time,others,address,recommend_food;
	
	private static final int DLG_LOADING = 0;
	private static final int DLG_SUBMIT = 1;
	
	private Dialog starDialog;
	/**
	 * Ratings kept while the user logs in; onActivityResult submits them under request code 55.
	 */
	private float tempTasteRating,tempHygieneRating,tempSpeedRating,tempServiceRating;
	
	/**
	 * Index into the phone list of the call dialog; the positive button reads it to choose the
	 * number to dial.
	 */
	private int which_tel;
	
	/**
	 * Every background task here posts to this one handler. SearchTask's replies answer the detail
	 * search and close the loading dialog; AddFavTask's answer a favourite submit and close the
	 * submit dialog.
	 */
	public Handler handler = new Handler(){
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		switch(msg.what){
    		case SearchTask.SUCCESS: //餐厅搜索，返回成功信息
    			removeDialog(DLG_LOADING);
    			// Relies on the single-id search returning at least one entry.
    			restaurant = results.lists.get(0);
    			restaurant.distance = distance;
    			restaurant.startNum = startNum;
    			restaurant.hasMenu = hasMenu;
    			restaurant.hasPromotion = hasPromotion;
    			restaurant.foodStyle = type;
    			
    			WelroVik.mRestaurant = restaurant;
    			
    			//设置所有文本信息
    			if(restaurant.minOrder > 0)
    				send_price.setText(restaurant.symbol + " " + (int)restaurant.minOrder + " 起");
    			// A scope of -1 means unknown, so the text view keeps its layout default.
    			if(restaurant.deliveryScope != -1)
    				send_scope.setText(String.valueOf(restaurant.deliveryScope) + "公里");
    			// The map button and address row appear only when both coordinates are known. The
    			// tag button also stays hidden for a restaurant opened from favourites.
    			if(restaurant.latitude != -1 && restaurant.longitude != -1){
    				findViewById(R.id.btn_gps).setVisibility(View.VISIBLE);
    				findViewById(R.id.ll_address).setVisibility(View.VISIBLE);
    				if(!isFavRestaurant){
    					findViewById(R.id.btn_tag).setVisibility(View.VISIBLE);
    				}
    			}
    			send_time.setText(restaurant.deliveryTime);
    			others.setText("其他备注: " + restaurant.comment);
    			address.setText(restaurant.address);
    			recommend_food.setText("推荐菜: " + restaurant.recommendation);
    			((RatingBar)findViewById(R.id.rb_taste)).setRating(restaurant.taste);
    			((RatingBar)findViewById(R.id.rb_hygiene)).setRating(restaurant.hygiene);
    			((RatingBar)findViewById(R.id.rb_speed)).setRating(restaurant.speed);
    			((RatingBar)findViewById(R.id.rb_service)).setRating(restaurant.service);
    			// With a usable promotion title, the info panel replaces the grade panel.
    			// Otherwise the more button is hidden and a placeholder message is shown.
    			if(restaurant.promotion != null && F.isStringValid(restaurant.promotion.title)){
    				((TextView)findViewById(R.id.tv_information)).setText(restaurant.promotion.title);
    				((TextView)findViewById(R.id.tv_date)).setText("有效期:" + restaurant.promotion.dateScope);
    				findViewById(R.id.info_view).setVisibility(View.VISIBLE);
    				findViewById(R.id.grade_view).setVisibility(View.GONE);
    			}else{
    				findViewById(R.id.ib_more).setVisibility(View.GONE);
    				((TextView)findViewById(R.id.tv_information)).setText("暂时没有即时信息");
    			}
    			// Restores the saved tag state, so the first clickTagBtn toggles from the correct
    			// state and icon.
    			if(SQLite.isTaged(restaurant.id)){
    				isTaged = true;
    				findViewById(R.id.btn_tag).setBackgroundResource(R.drawable.taged_restaurant);
    			}
    			break;
    		case SearchTask.FAIL: //搜索失败或者无返回值
    			removeDialog(DLG_LOADING);
    			Toast.makeText(getApplicationContext(), 
    					"获取资料失败，请返回重试",
    					Toast.LENGTH_LONG).show();
    			break;
    		case AddFavTask.FAIL:
    			removeDialog(DLG_SUBMIT);
    			Toast.makeText(getApplicationContext(),
    					"收藏失败",
    					Toast.LENGTH_LONG).show();
    			break;
    		case AddFavTask.SUCCESS:
    			// The success message carries the server text in msg.obj as a String.
    			removeDialog(DLG_SUBMIT);
    			Toast.makeText(getApplicationContext(), 
    					(String)msg.obj,
    					Toast.LENGTH_LONG).show();
    			break;
    		}
    	}
	};
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restaurant);
		
		restaurant_name = getIntent().getStringExtra("name");
		// Must run after restaurant_name is read, because every share text embeds the name.
		initShareStrings();
		((TextView)findViewById(R.id.title)).setText(restaurant_name);
		
		type = getIntent().getStringExtra("type");
		((TextView)findViewById(R.id.type)).setText(type);
		// Defaults to 0 when the extra is missing. It is wrapped in a one-element array because
		// SearchTask takes a list of ids.
		int id = getIntent().getIntExtra("id", 0);
		int[] ids ={id};
		distance = getIntent().getFloatExtra("distance", 0);
		startNum = getIntent().getFloatExtra("startNum", 0);
		hasMenu = getIntent().getBooleanExtra("hasMenu", false);
		hasPromotion = getIntent().getBooleanExtra("hasPromotion", false);
		boolean isWholeCity = getIntent().getBooleanExtra("isWholeCity", false);
		// A whole-city listing starts with the address row hidden; the handler shows it again if
		// the restaurant has coordinates.
		if(isWholeCity){
			findViewById(R.id.ll_address).setVisibility(View.GONE);
		}
		isFavRestaurant = getIntent().getBooleanExtra("isFavRestaurant", false);
		
		send_price = (TextView)findViewById(R.id.send_price);
		send_scope = (TextView)findViewById(R.id.send_scope);
		send_time = (TextView)findViewById(R.id.send_time);
		others = (TextView)findViewById(R.id.others);
		address = (TextView)findViewById(R.id.address);
		recommend_food = (TextView)findViewById(R.id.recommend_food);
		
		// The loading dialog stays up until the handler gets the search's reply.
		showDialog(DLG_LOADING);
		detailTask = new SearchTask(ids,results);
		detailTask.execute(handler);
	}
	
	/**
	 * Six share texts, each built around the restaurant name; clickShareBtn picks one at random.
	 */
	private String[] shareStrings = new String[6];
	
	private void initShareStrings(){
		shareStrings[0] = "刚点了" + restaurant_name + "的外卖,很美味@吃外卖手机APP，推荐你下载iPhone/Android app http://www.takeout.example/mobile";
		shareStrings[1] = "这家" + restaurant_name + "的外卖蛮好，下次你们加班可试试看@吃外卖手机APP，推荐你下载iPhone/Android app http://www.takeout.example/mobile";
		shareStrings[2] = "太懒不想外出了，试试这家" + restaurant_name + "的外卖@吃外卖手机APP，推荐你下载iPhone/Android app http://www.takeout.example/mobile";
		shareStrings[3] = "很冷！！完全没有心情外出，叫这家" + restaurant_name + "外卖吧@吃外卖手机APP，推荐你下载iPhone/Android app http://www.takeout.example/mobile";
		shareStrings[4] = "还有一关爆机，很饿很饿，先吃" + restaurant_name + "外卖@吃外卖手机APP，推荐你下载iPhone/Android app http://www.takeout.example/mobile";
		shareStrings[5] = "宅在家，煲剧中，点就这家" + restaurant_name + "外卖，看来不错@吃外卖手机APP，推荐你下载iPhone/Android app http://www.takeout.example/mobile";
	}
	
	public void clickGpsBtn(View v){
		if(restaurant != null){
			Intent gpsIntent = new Intent(RestaurantActivity.this,GPSActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isRestaurant", true);
			bundle.putString("name", restaurant.name);
			bundle.putDouble("latitude", restaurant.latitude);
			bundle.putDouble("longitude", restaurant.longitude);
			gpsIntent.putExtras(bundle);
			RestaurantActivity.this.startActivity(gpsIntent);
		}
	}
	
	public void clickBackBtn(View v){
		RestaurantActivity.this.finish();
	}
	
	/**
	 * Builds a single-choice list from telArray, or from the single tels string when telArray is
	 * null. The positive button places an ACTION_CALL to the chosen number and records it in call
	 * history. Any exception, including one raised by touching restaurant before it has loaded, is
	 * caught and printed.
	 */
	public void clickTelBtn(View v){
		try{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择电话");
			which_tel = 0;
			
        	String[] items = null;
        	if(restaurant.telArray != null){
        		items = new String[restaurant.telArray.length];
            	for(int i=0; i<items.length; i++)
            		items[i] = restaurant.telArray[i];
        	}else{
        		items = new String[]{restaurant.tels};
        	}
        	// Picking an item only records its index; nothing dials until the positive button is
        	// pressed. which_tel starts at 0 on each opening, and item 0 is preselected.
        	builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					which_tel = which;
					// Also writes the picked number to the shared restaurant's tels, so screens
					// reading WelroVik.mRestaurant see the choice.
					if(restaurant.telArray != null)
						WelroVik.mRestaurant.tels = restaurant.telArray[which_tel];
				}
			});
        	builder.setPositiveButton("拨 打", new DialogInterface.OnClickListener() {
        		   
                @Override 
                public void onClick(DialogInterface dialog, int which) {
                    Intent callIntent = new Intent(
                    		Intent.ACTION_CALL); 
                    if(restaurant.telArray != null){
                    	callIntent.setData(Uri.parse("tel:" + restaurant.telArray[which_tel])); 
                    }else{
                    	callIntent.setData(Uri.parse("tel:" + restaurant.tels)); 
                    }
    	            RestaurantActivity.this.startActivity(callIntent); 
    	            SQLite.addToTelHistory();
                } 
            }); 
        	Dialog dialog = builder.create();
			dialog.show();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	public void clickMenuBtn(View v){
		//判断是否有菜单图片链接，有则进入图片查看模式，无则显示提示信息
		if(restaurant == null || restaurant.menuImage == null){
			Toast.makeText(this, "此餐厅暂时没有菜单提供", Toast.LENGTH_LONG).show();
			return;
		}else{
			Intent menuIntent = new Intent(RestaurantActivity.this,MenuActivity.class);
			RestaurantActivity.this.startActivity(menuIntent);
		}
	}
	
	public void clickShareBtn(View v){
		// Math.random() is in [0,1), so the index falls in 0..5; for example 0.73 * 6 = 4.38
		// becomes 4.
		shareRestaurant("餐厅分享",shareStrings[(int)(Math.random() * shareStrings.length)]);
	}
	
	public void clickFavBtn(View v){
		// When logged out, login opens with request code 45, and onActivityResult repeats this
		// submit if login succeeds. Nothing happens until the details have loaded.
		if(restaurant == null)
			return;
		if(PCenterActivity.isLogIn(this)){
			AddFavTask addFavTask = new AddFavTask(
					PCenterActivity.user_id,
					restaurant.id,
					restaurant_name);
			addFavTask.execute(handler);
			// The handler removes this dialog when AddFavTask reports success or failure.
			showDialog(DLG_SUBMIT);
		}else{
			Intent pcenterIntent = new Intent(RestaurantActivity.this,PCenterActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("status", "LOG_ON");
			pcenterIntent.putExtras(bundle);
			startActivityForResult(pcenterIntent,45);
		}
	}
	
	/**
	 * Opens a full-screen dialog with four rating bars. When logged in, the score button reads the
	 * four bars and sends them with FeedbackTask. When logged out, it keeps them in the temp
	 * fields and opens login with request code 55.
	 */
	public void clickStarBtn(View v){
		if(restaurant == null)
			return;
		starDialog = new Dialog(this,R.style.dialog_fullscreen);
		final View view = getLayoutInflater().inflate(R.layout.star_dialog, null);
		starDialog.setContentView(view);
		ImageButton btn_close = (ImageButton)view.findViewById(R.id.btn_close);
		ImageButton btn_score = (ImageButton)view.findViewById(R.id.btn_score);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog without submitting anything.
				starDialog.dismiss();
			}
		});
		btn_score.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				starDialog.dismiss();
				if(PCenterActivity.isLogIn(RestaurantActivity.this)){
					float tasteRating = ((RatingBar)view.findViewById(R.id.rb_taste1)).getRating();
	    			float hygieneRating = ((RatingBar)view.findViewById(R.id.rb_hygiene1)).getRating();
	    			float speedRating = ((RatingBar)view.findViewById(R.id.rb_speed1)).getRating();
	    			float serviceRating = ((RatingBar)view.findViewById(R.id.rb_service1)).getRating();
	    			FeedbackTask feedbackTask = new FeedbackTask(PCenterActivity.user_id,restaurant.id,
							tasteRating,hygieneRating,speedRating,serviceRating);
					feedbackTask.execute(handler);
					// This toast appears as soon as the task starts, not when its reply arrives.
					Toast.makeText(getApplicationContext(), 
        					"打分成功",
        					Toast.LENGTH_LONG).show();
				}else{
					tempTasteRating = ((RatingBar)view.findViewById(R.id.rb_taste1)).getRating();
	    			tempHygieneRating = ((RatingBar)view.findViewById(R.id.rb_hygiene1)).getRating();
	    			tempSpeedRating = ((RatingBar)view.findViewById(R.id.rb_speed1)).getRating();
	    			tempServiceRating = ((RatingBar)view.findViewById(R.id.rb_service1)).getRating();
	    			Intent pcenterIntent = new Intent(RestaurantActivity.this,PCenterActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("status", "LOG_ON");
					pcenterIntent.putExtras(bundle);
					startActivityForResult(pcenterIntent,55);
				}
			}
		});
		starDialog.show();
	}
	
	/**
	 * Repeats the action the login screen interrupted. It checks the login state again instead of
	 * resultCode, so a cancelled or failed login does nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Submits the ratings saved by clickStarBtn before it opened login.
    	if(requestCode == 55){
	    	if(PCenterActivity.isLogIn(this)){
	    		FeedbackTask feedbackTask = new FeedbackTask(PCenterActivity.user_id,restaurant.id,
						tempTasteRating,tempHygieneRating,tempSpeedRating,tempServiceRating);
				feedbackTask.execute(handler);
				Toast.makeText(getApplicationContext(), 
    					"打分成功",
    					Toast.LENGTH_LONG).show();
	    	}
    	}
    	// Repeats the favourite submit from clickFavBtn.
    	if(requestCode == 45){
    		if(PCenterActivity.isLogIn(this)){
    			AddFavTask addFavTask = new AddFavTask(
    					PCenterActivity.user_id,
    					restaurant.id,
    					restaurant_name);
    			addFavTask.execute(handler);
    			showDialog(DLG_SUBMIT);
	    	}
    	}
    }
	
	public void clickReportErrorBtn(View v){
		if(restaurant == null)
			return;
		Intent reportIntent = new Intent(RestaurantActivity.this,ReportErrorActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", restaurant.id);
		reportIntent.putExtras(bundle);
		RestaurantActivity.this.startActivity(reportIntent); 
	}
	
	/**
	 * Exactly one of the grade and info panels is visible at a time; these two handlers switch
	 * between them.
	 */
	public void clickGradeBtn(View v){
		findViewById(R.id.grade_view).setVisibility(View.VISIBLE);
		findViewById(R.id.info_view).setVisibility(View.GONE);
	}
	
	public void clickInfoBtn(View v){
		findViewById(R.id.info_view).setVisibility(View.VISIBLE);
		findViewById(R.id.grade_view).setVisibility(View.GONE);
	}
	
	/**
	 * Flips the tag state, swaps the button icon and adds to or removes from the local tag
	 * history. The SQLite calls take no restaurant argument.
	 */
	public void clickTagBtn(View v){
		if(!isTaged){
			v.setBackgroundResource(R.drawable.taged_restaurant);
			isTaged = true;
			SQLite.addToTagHistory();
		}else{
			v.setBackgroundResource(R.drawable.tag_restaurant);
			isTaged = false;
			SQLite.delTagHistory();
		}
	}
	
	public void clickMoreBtn(View v){
		Intent promotionIntent = new Intent(RestaurantActivity.this,PromotionActivity.class);
		RestaurantActivity.this.startActivity(promotionIntent);
	}
	
	/**
	 * Sends plain text through the system chooser, so the user picks which app shares it.
	 */
	public void shareRestaurant(String subject,String text) {    
		final Intent intent = new Intent(Intent.ACTION_SEND);    
		intent.setType("text/plain");    
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);    
		intent.putExtra(Intent.EXTRA_TEXT, text);    
		startActivity(Intent.createChooser(intent, "分享"));    
	}
	
	/**
	 * showDialog calls this the first time an id is shown. The handler's removeDialog discards the
	 * cached dialog, so the next showDialog builds a new one. Both dialogs can be cancelled, and
	 * an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id){
 		ProgressDialog dialog;
		
 		switch(id){
 		case DLG_LOADING:
 			dialog = new ProgressDialog(this);
 			dialog.setMessage("正在载入...");
 			dialog.setIndeterminate(true);
 			dialog.setCancelable(true);
 			return dialog;
 		case DLG_SUBMIT:
 			dialog = new ProgressDialog(this);
 			dialog.setMessage("正在提交...");
 			dialog.setIndeterminate(true);
 			dialog.setCancelable(true);
 			return dialog;
 		}
 		return null;
 	}
}
