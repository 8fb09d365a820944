/*
 * Launcher tab activity. onCreate reads the installed package info, builds the home,
 * recommendation, personal-centre and settings tabs, selects the first and starts Task_CheckVer
 * with the handler. When the task reports SUCCESS with a server versionCode above the installed
 * one, the handler shows a dialog. Its update button starts UpdateService with the download URL
 * and a name built from the app name and version number.
 */
package com.welrovik;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TabHost;

import com.privivan.PCenterActivity;
import com.welbelix.Activity_Recom;

/**
 * 启动界面: the four tabs, and the version check at start.
 */
public class WelroVikActivity extends TabActivity {
	/**
	 * Static, so it refers to the tab host of the most recently created launcher.
	 */
	public static TabHost tabHost;
	public static PackageInfo packInfo;
	private CheckAndroidVer checkAndroidVer = new CheckAndroidVer();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Relies on packInfo having been read in onCreate.
			if (msg.what == Task_CheckVer.SUCCESS && checkAndroidVer.versionCode > packInfo.versionCode) {
				showUpdateDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		try {
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tabHost = getTabHost();
		addTab("home", R.string.tab_home, R.drawable.icon_home, HomeActivity.class);
		addTab("recom", R.string.tab_commend, R.drawable.icon_commend, Activity_Recom.class);
		addTab("pcenter", R.string.tab_personal, R.drawable.icon_personal, PCenterActivity.class);
		addTab("setting", R.string.tab_setting, R.drawable.icon_setting, SettingActivity.class);
		tabHost.setCurrentTab(0);

		new Task_CheckVer(checkAndroidVer).execute(handler);
	}

	private void addTab(String tag, int label, int icon, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(label), getResources().getDrawable(icon))
				.setContent(new Intent(this, activity)));
	}

	private void showUpdateDialog() {
		new AlertDialog.Builder(this)
				.setTitle("发现新版本 " + checkAndroidVer.versionNum)
				.setMessage(checkAndroidVer.comment)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(WelroVikActivity.this, UpdateService.class);
						intent.putExtra("url", checkAndroidVer.URL);
						// UpdateService uses this name as the notification title and as the file's
						// base name, appending .apk.
						intent.putExtra("name", getString(R.string.app_name) + checkAndroidVer.versionNum);
						startService(intent);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
