/*
 * Settings screen that shows the saved default city and handles login and logout. It opens the
 * tips, about and app recommendation screens and an email chooser, and swaps in place between the
 * settings table and the email and disclaimer panels. City choice goes through a single-choice
 * dialog: the pick is held in cityPosition until it is confirmed, then written to WelroVik
 * preferences. Each tap on the management entry builds a new popupLogOn and passes it this
 * activity's handler, which dismisses the popup when it gets a cancel message.
 */
package com.welrovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.manage.popupLogOn;
import com.privivan.Activity_Tips;
import com.privivan.PCenterActivity;

/**
 * 设置类。
 */
public class SettingActivity extends Activity {
	/**
	 * Message codes for the handler below; only RESTAURANT_LOGON_CANCEL is acted on, and
	 * RESTAURANT_LOGON_SUCCESS (0) falls to the default case and is ignored.
	 */
	public static final int  RESTAURANT_LOGON_SUCCESS = 0;
	public static final int  RESTAURANT_LOGON_CANCEL = 1;
	
	private ImageButton btn_back;
	private Button btn_city;
	private Button btn_log;
	private ImageView iv_cwm;
	/**
	 * Index of the city currently checked in the dialog; it is reset to 0 before each dialog
	 * opens, matching the dialog's initially checked item.
	 */
	private int cityPosition;
	/**
	 * Chooses which panel clickBackBtn closes: true means the disclaimer panel is showing, false
	 * means the email panel.
	 */
	private boolean isDisclaimerView;
	private TextView title;
	private LinearLayout disclaimer_linearLayout;
	private TableLayout setting_tableLayout;
	private RelativeLayout email_relativeLayout;
	
	 ImageView popupRelate;
	 /**
	  * Most recent popup built by initiatePopupWindow; show_more and the handler both act on
	  * whichever popup this holds.
	  */
	 private popupLogOn popup_LogOn;
	 

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);

		title = (TextView) findViewById(R.id.title);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		
		iv_cwm = (ImageView) findViewById(R.id.img_cwm);
		iv_cwm.setOnClickListener(aboutListener);
		
		setting_tableLayout = (TableLayout) findViewById(R.id.setting_tableLayout);
		disclaimer_linearLayout = (LinearLayout) findViewById(R.id.disclaimer_linearLayout);
		email_relativeLayout = (RelativeLayout)findViewById(R.id.email_relativeLayout);
		
		btn_city = (Button) findViewById(R.id.btn_city);
		btn_log = (Button) findViewById(R.id.btn_log);
		
		// Reads the same preference key that the city dialog's confirm button writes, so the
		// button shows the last confirmed city.
		btn_city.setText(WelroVik.getPreference("defaultCityName"));
		
		 popupRelate = (ImageView)findViewById(R.id.relate);
		// Order matters here: initiatePopupWindow must run first because show_more shows whatever
		// popup_LogOn holds, and if construction fails, show_more's catch absorbs the error.
		findViewById(R.id.tv_manage).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					initiatePopupWindow();
					show_more();
					
					Toast.makeText(getApplicationContext(), "餐厅管理", Toast.LENGTH_SHORT).show();
					
				}
			});
		
		findViewById(R.id.tv_disclaimer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent disclaimerIntent = new Intent(SettingActivity.this, Activity_Tips.class);
				SettingActivity.this.startActivity(disclaimerIntent);
			}
		});
		
		findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, Activity_About.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		
		/**
		 * 软件推荐。
		 */
		findViewById(R.id.btn_softRecom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, AppRecomActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
	}
	
	@Override  
	protected void onResume() {  
		super.onResume();  
		// Runs on every return to this screen, so a login completed in the PCenterActivity opened
		// by clickLogBtn relabels the button here.
		if(PCenterActivity.isLogIn(SettingActivity.this)){
			btn_log.setText("登出");
		}
	}
	
	/**
	 * 回退按钮。
	 * 点击事件。
	 * @param v
	 */
	public void clickBackBtn (View v) {
		// Both branches restore the settings table and the plain title background; they differ
		// only in which panel they hide.
		if (isDisclaimerView) {
			isDisclaimerView = false;
			btn_back.setVisibility(View.GONE);
			title.setBackgroundResource(R.drawable.img_title_cwm);
			iv_cwm.setVisibility(View.VISIBLE);
			setting_tableLayout.setVisibility(View.VISIBLE);
			disclaimer_linearLayout.setVisibility(View.GONE);
			
		} else {
			btn_back.setVisibility(View.GONE);
			title.setBackgroundResource(R.drawable.img_title_cwm);
			setting_tableLayout.setVisibility(View.VISIBLE);
			email_relativeLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Replaces the settings table with the email panel and shows the back button; clickBackBtn's
	 * else branch undoes exactly these steps.
	 */
	public void clickCwm(View v){
		btn_back.setVisibility(View.VISIBLE);
		title.setBackgroundResource(R.drawable.img_title_about);
		setting_tableLayout.setVisibility(View.GONE);
		email_relativeLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 登 录/ 登出按钮。
	 * 点击事件。
	 * @param v
	 */
	public void clickLogBtn (View v) {
		if (PCenterActivity.isLogIn(SettingActivity.this)) {
			// The dialog is built on the parent activity's context, so this screen is expected to
			// run embedded in another activity; logout and the relabel happen only on "是".
			AlertDialog dialog = new AlertDialog.Builder(getParent())
			.setMessage("确认登出?")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					PCenterActivity.LogOut(SettingActivity.this);
					btn_log.setText("登录");
				}
			})
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			dialog.show();
			
		} else {
			// When not logged in, opens PCenterActivity with status "LOG_ON" in the extras; the
			// label changes later, in onResume, when this screen comes back.
			Intent pcenterIntent = new Intent(SettingActivity.this, PCenterActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("status", "LOG_ON");
			pcenterIntent.putExtras(bundle);
			startActivity(pcenterIntent);
		}
	}
	
	/**
	 * 城市按钮。
	 * 点击事件。
	 * @param v
	 */
	public void clickCityBtn (View v) {
		showCityChoiceDialog();
	}
	
	/**
	 * email反馈
	 * 点击事件。
	 * @param v
	 */
	public void clickEmailBtn(View v){
		Intent emailIntent =new Intent (Intent.ACTION_SEND);   
		emailIntent.setType("text/plain");
		
		// 设置邮件地址  
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});  
		// 设置邮件标题  
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "吃外卖 Android 版反馈");  
		// 调用系统的邮件系统  
		SettingActivity.this.startActivity(Intent.createChooser(emailIntent, "发送电邮"));  
	}
	/**
	 * 显示城市选择。
	 */
	private void showCityChoiceDialog() {
		// Copies the names in list order, so dialog index i matches WelroVik.citys.get(i) when the
		// id is saved.
		final CharSequence[] cityNames = new CharSequence[WelroVik.citys.size()];
		for (int i =0; i < WelroVik.citys.size(); i++) {
			cityNames[i] = WelroVik.citys.get(i).name;
		}
		// Matches the initially checked item 0 passed below, so confirming without tapping saves
		// the first city.
		cityPosition = 0;
		
		AlertDialog dialog = new AlertDialog.Builder(getParent())
			.setTitle("请选择所在城市")
			.setSingleChoiceItems(cityNames, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cityPosition = whichButton;
						}
					}
			)
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// For example, tapping the third city sets cityPosition to 2, so the name and
					// the id both come from index 2. With an empty city list, cityNames[0] throws,
					// and the catch leaves the button and preferences unchanged.
					try {
						btn_city.setText(cityNames[cityPosition].toString());
						
						// 保存默认城市。
						WelroVik.savePreference("isSetDefaultCity", true);
						WelroVik.savePreference("defaultCityName", cityNames[cityPosition].toString());
						WelroVik.savePreference("defaultCityId", WelroVik.citys.get(cityPosition).id);
						cityPosition = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();

		dialog.show();
	}
	
	
	/*
	 * 创建弹出窗口
	 */
	private void initiatePopupWindow() {
		try {
			
			// popupRelate is the anchor view, and the handler lets the popup post
			// RESTAURANT_LOGON_CANCEL back to this activity.
			popup_LogOn = new popupLogOn(SettingActivity.this, popupRelate, handler);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 显示弹出窗口
	 */
	private void show_more() {
		try {
			popup_LogOn.showAsDropDown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
   /**
    * Opens the same screen as the tv_about row; onCreate attaches it to the logo image.
    */
   public View.OnClickListener aboutListener = new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
		       Intent intent = new Intent(SettingActivity.this, Activity_About.class);
		       SettingActivity.this.startActivity(intent);
	       }
	   };
	   
	   
	   public Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					switch (msg.what) {
					case RESTAURANT_LOGON_CANCEL:
						// If no popup was ever created, this throws and the surrounding catch
						// prints the trace.
						popup_LogOn.dismiss();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		public void onBackPressed() {
			// Forwards the back key to the hosting activity, so the host decides what back does
			// instead of this screen finishing itself.
			getParent().onBackPressed();
		}
}
