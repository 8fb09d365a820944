/*
 * Shows recommended coupons for the stored city, narrowed to a district the user picks, with every
 * step routed through one Handler. Each resume sends INIT. When the stored city id differs from
 * defaultCityId, the district list is fetched, and its SUCCESS resets the district to the whole
 * city and sends INIT_COUPON. That message loads the coupons, and their SUCCESS builds a fresh
 * Adapter_Recom. The district button rebuilds its picker from districtsList and sends INIT_COUPON
 * again, and a row tap sends OPEN_COUPON. The showLoading flag is shared by the handler, the
 * listeners and onCreateDialog, which builds nothing while it is true.
 */
package com.welbelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welrovik.WelroVik;
import com.welrovik.Channel;
import com.welrovik.F;
import com.welrovik.Item_Coupon;
import com.welrovik.R;

import java.util.ArrayList;

public class Activity_Recom extends Activity {

	private ImageView titleImageView;
	private Button   leftButton;
	private RelativeLayout noItem;
	private Button rightButton;
	private ListView listView;

	/**
	 * Dialog ids passed to showDialog and matched by the switch in onCreateDialog.
	 */
	public static final int DLG_LOADING = 1;
	public static final int DLG_CITY_ERROR = 2;
	public static final int DLG_GET_COUPON_ERROR = 4;
	/**
	 * Message codes for the handler's switch. The two tasks' SUCCESS and FAIL codes share that
	 * switch, so an equal value would be a duplicate case label and would not compile.
	 */
	public static final int INIT = 11;
	public static final int INIT_COUPON = 12;
	public static final int INIT_DISTRICTS = 13;
	public static final int OPEN_COUPON = 14;
	private Adapter_Recom AdapterCoupon;
	public static int nowCityIndex;
	public ArrayList<Districts> districtsList;
	/**
	 * These are static, so the loaded coupons and the chosen district and city are shared by every
	 * Activity_Recom and outlive any one instance.
	 */
	public static Channel channel;
	public static int defaultDistrictsId;
	public static String defaultDistrictsName;
	/**
	 * True while a dialog of this screen is up. onCreateDialog returns null while it is set, and
	 * each dialog's OK, cancel or dismiss path clears it.
	 */
	boolean showLoading;
	
	/**
	 * The city whose districts are loaded. It is -1 after clearData or a failed district fetch, so
	 * the next INIT refetches unless the stored id is also -1.
	 */
	public static int defaultCityId;
	public static String defaultCityName;
	/**
	 * Created with the activity on the main thread, so task results and UI updates all run there
	 * one message at a time. An exception in any case is printed and dropped, so the switch never
	 * throws out of the message loop.
	 */
	Handler handler=new Handler() {
		public void handleMessage(Message msg) {
		    try{
		    	F.ot("msg.what:"+msg.what);
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT:{
				F.ot("newCityId-------------刷新城市ID--:");
				int newCityId=WelroVik.getPreferenceInt("defaultCityId");
				F.ot("newCityId---------------:"+newCityId);
				F.ot("defaultCityId-----------:"+defaultCityId);
				// Only a changed city resets state. Example: a stored 5 with defaultCityId 5 does
				// nothing, so returning from a coupon keeps the list, while a stored 5 after -1
				// reloads everything.
				if(defaultCityId!=newCityId){
					// Drops the old city's coupons and districts before the new fetch starts.
					channel=null;
					districtsList=null;
					defaultCityId=newCityId;
					defaultCityName="全部地区";
					
					showLoading(true);
					// The list is filled by the task, and its SUCCESS only arrives after it finishes.
					// Until then the picker sees an empty or partial list.
					districtsList = new ArrayList<Districts>();
					new Task_getDistrictsList(districtsList,defaultCityId).execute(handler);
				}
				break;
			}
			
			case INIT_COUPON:{
				
				// A fresh Channel per request, so rows from the previous district never mix in.
				// The list keeps the old one until the task's SUCCESS hands it this one.
				channel = new Channel();
				new Task_getRecomList(channel,defaultDistrictsId).execute(handler);
				break;
			}
			// districts loaded
			case Task_getDistrictsList.SUCCESS: {
				F.ot("newCityId-------------成功获取地区列表--:");
				// The district starts as the whole city: the city id stands in as the district id,
				// the same choice as picker row 0.
				defaultDistrictsId=defaultCityId;
				defaultDistrictsName=defaultCityName;
				
				rightButton.setText(defaultDistrictsName);
				F.sendMessage(INIT_COUPON, handler);
				break;
			}
			// districts failed
			case Task_getDistrictsList.FAIL: {			
				showLoading(false);
				// Forgets the city, so the next resume asks for its districts again.
				defaultCityId = -1;
				Toast.makeText(Activity_Recom.this, "获取地区数据失败", Toast.LENGTH_LONG).show();
				break;
			}
			
			// recommendations failed
			case Task_getRecomList.FAIL: {
				showLoading(false);
				showDialog(DLG_GET_COUPON_ERROR);
				break;
			}
			// recommendations loaded
			case Task_getRecomList.SUCCESS:{
				showLoading(false);
            	// An empty result shows the noItem panel but still installs an adapter, whose
            	// count is then 0.
            	if(channel.itemList.size() == 0){
            		noItem.setVisibility(View.VISIBLE);
            	}else{
            		noItem.setVisibility(View.GONE);
            	}
            	// A new adapter per load binds it to the Channel this request filled; false is its
            	// editMode.
            	AdapterCoupon = new Adapter_Recom(Activity_Recom.this,channel,false,handler,listView);
            	listView.setAdapter(AdapterCoupon);
            	AdapterCoupon.notifyDataSetChanged();
            	break;
			}
			case OPEN_COUPON:{
				openCoupon(msg.arg1);
				break;
			}
			
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		}
	};
	/**
	 * Row last picked in the district dialog. Each opening resets it to row 0, the row shown as
	 * checked.
	 */
	int DIALOG_which;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		F.ot("------------------------------Activity_Recom-------onCreate--------------------------------");
		setContentView(R.layout.recom);
		findViews();
		setListeners();
		// Leaves defaultCityId at -1, so the first resume's INIT compares the stored city against
		// -1.
		clearData();
	}

	private void findViews() {
		titleImageView=(ImageView)findViewById(R.id.image_title);

		leftButton=(Button) findViewById(R.id.button_back);
		
		noItem=(RelativeLayout) findViewById(R.id.relativeLayout1);
				
		rightButton=(Button) findViewById(R.id.button_right);
		rightButton.setBackgroundResource(R.drawable.button_edit);
		
		listView=(ListView) findViewById(R.id.recom_list);
	}

	private void setListeners() {
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Recom.this);
		        builder.setTitle("请选择地区");
		        // One extra row for "all districts" at index 0. So picker row i maps to
		        // districtsList entry i-1. With 3 districts there are 4 rows, and row 2 is entry 1.
		        String[] items = new String[districtsList.size()+1];
		        F.ot("items.length:"+items.length);
		        F.ot("districtsList.size()："+districtsList.size());
		        for (int i = 0; i < items.length; i++)
		        {
		        	 if (i == 0)
		        	 {
		        		 items[i]="全部地区";
		        	 }else {
		        		 F.ot("i："+i);
		        		 F.ot("(i - 1)="+(i - 1));
		        		 items[i]=districtsList.get(i-1).strValue;
		        		 F.ot("items[i]:"+items[i]);
		        	 }
		        }
		        DIALOG_which = 0;
		        // Row 0 starts checked, matching the reset DIALOG_which, so pressing OK without a
		        // tap picks the whole city.
		        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int i) {
		            	DIALOG_which=i;
		            	
		            }
		         });
		         builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton) {
		            	 // Row 0 queries by the city id under the city's label; any other row
		            	 // takes both id and label from its district.
		            	 if (DIALOG_which == 0) {
		            		 	defaultDistrictsId=defaultCityId;
		            		 	defaultDistrictsName=defaultCityName;
		            		}else {
		            			defaultDistrictsId=districtsList.get(DIALOG_which-1).intValue;
                            	defaultDistrictsName=districtsList.get(DIALOG_which-1).strValue;
		            		}
		            	 rightButton.setText(defaultDistrictsName);
		            	 // This reload shows no progress dialog, unlike the first load. Clearing
		            	 // the flag before it lets DLG_GET_COUPON_ERROR be built if the reload
		            	 // fails.
		            	 showLoading=false;
                         F.sendMessage(INIT_COUPON, handler);
		             }
		         });
		         Dialog dialog =  builder.create();
		         // Runs on any close, by OK or by cancel, and clears the flag set after show().
		         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        	 public void onDismiss(DialogInterface dialog) {
		        		 showLoading=false;
		        	 }
		         });
		         dialog.show();
		         // Set after show(), which blocks onCreateDialog until the dialog is closed.
		         showLoading=true;
			}
		}); 
		
		
		// Only the position is sent; openCoupon looks the coupon up when the handler reads it back
		// from arg1.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				F.ot("position:"+position);
				F.sendMessage(handler, OPEN_COUPON, position);
			}

        });
		
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
            }  
            public void onScroll(AbsListView view, int firstVisibleItem,  
                    int visibleItemCount, int totalItemCount) {  
            }  
        });
		
	}

	/**
	 * Reapplied on each resume: the district button is shown, the back button is hidden and the
	 * title image is set.
	 */
	private void initView() {
		rightButton.setVisibility(View.VISIBLE);
		titleImageView.setImageResource(R.drawable.recom_title);
		leftButton.setVisibility(View.GONE);
	}

	private void clearData() {
		defaultCityId = -1;
	}
	
	/**
	 * Runs after every resume, including the first after onCreate and each return from
	 * Activity_Coupon_R, so INIT rechecks the stored city each time.
	 */
	@Override
	protected void onPostResume() {
		F.ot("------------------------------Activity_Recom-------onPostResume--------------------------------");
		super.onPostResume();
		initView();
		F.sendMessage(INIT, handler);
		
	}


	/**
	 * Returning null while showLoading is set means no second dialog is built over one already
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (showLoading) {
			return null;
		}
		Dialog dialog = null;
		switch (id) {
		case DLG_LOADING:
			try {
				// The only dialog returned to the framework. showDialog keeps it under DLG_LOADING
				// until removeDialog in showLoading(false) drops it, and the next showDialog
				// builds it again.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("载入中...");
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(true);
				// Cancelling the spinner, for example with back, finishes the whole screen instead
				// of leaving an empty list behind.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showLoading = false;
						Activity_Recom.this.finish();
					}
				});
				showLoading = true;
				return dialog;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case DLG_CITY_ERROR:

			// Shown directly with show() and returned as null, so the framework keeps no copy.
			// Each showDialog of this id runs this code again once the flag is clear.
			dialog = new AlertDialog.Builder(this).setMessage("请选择有效城市")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							showLoading = false;
						}
					}).setCancelable(true).show();
			showLoading = true;
			return null;
		case DLG_GET_COUPON_ERROR:

			// Same pattern as DLG_CITY_ERROR, except that cancelling the dialog also clears the
			// flag.
			dialog = new AlertDialog.Builder(this).setMessage("数据获取失败")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							showLoading = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialoginterface) {
							showLoading = false;
						}
					}).setCancelable(true).show();
			showLoading = true;
			return null;

		}
		return null;
	}
	/**
	 * With true it only asks for the spinner, and the spinner's creation sets the flag. With false
	 * it removes the spinner and clears the flag even when no spinner exists.
	 */
	private void showLoading(boolean show) {
		
		if (show) {
			showDialog(DLG_LOADING);
		} else {
			removeDialog(DLG_LOADING);
			showLoading = false;
		}
		
	}
	
	public void openCoupon(int position) {
		F.ot("go tp openCoupon --------------");
		// The coupon is handed over through a static field on the target activity, not through the
		// intent. The position is read from the list shown, which a reload only replaces when done.
		Activity_Coupon_R.coupon=(Item_Coupon) AdapterCoupon.getItem(position);
		Intent intent = new Intent(this, Activity_Coupon_R.class);
		F.ot("go tp openCoupon ----ok---------");
		startActivity(intent);
	}
	/**
	 * Hands back to the parent activity that hosts this one, so the parent, not this screen,
	 * decides what back does.
	 */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
	
}
