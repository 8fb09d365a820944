/*
 * Robolectric tests for the settings tab and the screens it opens: city choice, log-out, the about
 * and disclaimer pages, feedback mail, recommended apps and the manager popup. Each test launches
 * Home and switches to tab 3 through openTab(). It then clicks controls and checks views, saved
 * preferences, started intents and what the shared test server recorded. login() saves a log-on so
 * a test can start logged in, and stopping the server drives the failure paths.
 */
package com.welrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.privivan.Activity_Tips;
import com.privivan.PCenterActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingTest extends AppCase {
	private SettingActivity openTab() throws Exception {
		launchHome();
		// Tab 3 is settings; below, tab 0 is Home and tab 2 the personal center.
		return tab(3);
	}

	private static void login() {
		PCenterActivity.saveUserLogOn(1001, "demo@takeout.example", "123456", RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns the intent offered inside the chooser, failing if the next started activity is not a
	 * chooser.
	 */
	private static Intent chosen() {
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private AppRecomActivity openRecommendations(SettingActivity setting) throws Exception {
		setting.findViewById(R.id.btn_softRecom).performClick();
		// The recommendation screen is built from the intent the button started, then settled so
		// its list is filled.
		AppRecomActivity apps = Robolectric.buildActivity(AppRecomActivity.class, nextStarted()).setup().get();
		settle();
		return apps;
	}

	@Test
	public void pageShowsTheCityAndTheAccount() throws Exception {
		SettingActivity setting = openTab();
		assertEquals("上海", text(setting, R.id.btn_city));
		// With no saved log-on, the account button offers log-in and opens PCenterActivity with
		// status LOG_ON.
		assertEquals("登录", text(setting, R.id.btn_log));
		setting.findViewById(R.id.btn_log).performClick();
		Intent logOn = nextStarted();
		assertEquals(PCenterActivity.class.getName(), logOn.getComponent().getClassName());
		assertEquals("LOG_ON", logOn.getStringExtra("status"));
	}

	@Test
	public void changedCityIsUsedByTheSearch() throws Exception {
		SettingActivity setting = openTab();
		setting.findViewById(R.id.btn_city).performClick();
		AlertDialog cities = dialog("请选择所在城市");
		((ShadowAlertDialog) Shadow.extract(cities)).clickOnItem(3);
		// Negative discards the pick of item 3.
		press(cities, DialogInterface.BUTTON_NEGATIVE);
		// reopened, the first city shows checked and is what OK takes
		setting.findViewById(R.id.btn_city).performClick();
		press(dialog("请选择所在城市"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("上海", text(setting, R.id.btn_city));
		setting.findViewById(R.id.btn_city).performClick();
		cities = dialog("请选择所在城市");
		((ShadowAlertDialog) Shadow.extract(cities)).clickOnItem(2);
		// Item 2 with OK changes the label and saves the city id in defaultCityId.
		press(cities, DialogInterface.BUTTON_POSITIVE);
		assertEquals("北京", text(setting, R.id.btn_city));
		assertEquals(10000002, WelroVik.getPreferenceInt("defaultCityId"));
		HomeActivity home = tab(0);
		search(home, "烤鸭");
		// Home's search then runs in the new city and finds a single match.
		assertEquals(1, rows(home).size());
		assertTrue(rows(home).get(0).startsWith("京味烤鸭店"));
	}

	@Test
	public void loggingOut() throws Exception {
		login();
		SettingActivity setting = openTab();
		assertEquals("登出", text(setting, R.id.btn_log));
		setting.findViewById(R.id.btn_log).performClick();
		press(dialog("确认登出?"), DialogInterface.BUTTON_NEGATIVE);
		// Negative on the confirmation keeps the user logged in.
		assertTrue(PCenterActivity.isLogIn(setting));
		setting.findViewById(R.id.btn_log).performClick();
		press(dialog("确认登出?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("登录", text(setting, R.id.btn_log));
		assertFalse(PCenterActivity.isLogIn(setting));
		PCenterActivity pcenter = tab(2);
		settle();
		// After log-out, the personal center tab shows the log-in button background.
		assertEquals(R.drawable.button_login, shadowOf(pcenter.findViewById(R.id.button_right).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutAndItsEmail() throws Exception {
		SettingActivity setting = openTab();
		setting.findViewById(R.id.img_cwm).performClick();
		// Both the logo and the about text open Activity_About.
		assertEquals(Activity_About.class.getName(), nextStarted().getComponent().getClassName());
		setting.findViewById(R.id.tv_about).performClick();
		Activity_About about = Robolectric.buildActivity(Activity_About.class, nextStarted()).setup().get();
		about.findViewById(R.id.btn_email).performClick();
		Intent email = chosen();
		assertEquals("android_support@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("吃外卖 Android 版反馈", email.getStringExtra(Intent.EXTRA_SUBJECT));
		about.findViewById(R.id.btn_back).performClick();
		// The back button finishes the about screen.
		assertTrue(about.isFinishing());
	}

	@Test
	public void disclaimer() throws Exception {
		SettingActivity setting = openTab();
		setting.findViewById(R.id.tv_disclaimer).performClick();
		Activity_Tips tips = Robolectric.buildActivity(Activity_Tips.class, nextStarted()).setup().get();
		assertEquals(tips.getString(R.string.mianze), text(tips, R.id.textView1));
		tips.findViewById(R.id.button_back).performClick();
		// The disclaimer text comes from the mianze string resource, and back finishes the screen.
		assertTrue(tips.isFinishing());
	}

	@Test
	public void inlineAboutSendsFeedbackMail() throws Exception {
		SettingActivity setting = openTab();
		// The title swaps the settings table for an inline about panel with its own mail button
		// and back button.
		setting.findViewById(R.id.title).performClick();
		assertTrue(visible(setting, R.id.email_relativeLayout));
		assertTrue(visible(setting, R.id.btn_back));
		assertFalse(visible(setting, R.id.setting_tableLayout));
		setting.findViewById(R.id.btn_email).performClick();
		// The inline panel mails a different address from the one Activity_About uses.
		Intent email = chosen();
		assertEquals("feedback@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("吃外卖 Android 版反馈", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// Back restores the table and hides the panel and the back button itself.
		setting.findViewById(R.id.btn_back).performClick();
		assertTrue(visible(setting, R.id.setting_tableLayout));
		assertFalse(visible(setting, R.id.email_relativeLayout));
		assertFalse(visible(setting, R.id.btn_back));
	}

	@Test
	public void recommendedAppIsDownloadedAndLogged() throws Exception {
		AppRecomActivity apps = openRecommendations(openTab());
		ListView list = apps.findViewById(R.id.recom_list);
		// Three apps are listed, and the first app's icon has already been requested.
		assertEquals(3, list.getAdapter().getCount());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("优惠券夹", text(second, R.id.txtName));
		assertEquals("收好每一张优惠券", text(second, R.id.txtDesc));
		assertTrue(server.downloads.contains("/apps/app1.png"));
		list.performItemClick(second, 1, 1);
		// Confirming starts UpdateService with the app's name and download url.
		press(dialog("确定下载?"), DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		assertEquals("优惠券夹", download.getStringExtra("name"));
		assertEquals("http://download.takeout.example/apps/coupons.apk", download.getStringExtra("url"));
		// The download log is posted in the background, so the test waits for it; it carries the
		// action, app id 2 and an imei key.
		waitFor(() -> server.logs.size() == 1);
		Map<String, String> log = server.logs.get(0);
		assertEquals("download_recomend_app", log.get("action"));
		assertEquals("2", log.get("app_id"));
		assertTrue(log.containsKey("imei"));
	}

	@Test
	public void recommendationsEmptyAndFailing() throws Exception {
		server.data.put("apps", new org.json.JSONArray());
		SettingActivity setting = openTab();
		AppRecomActivity apps = openRecommendations(setting);
		// An empty apps array shows the noItem view.
		assertTrue(visible(apps, R.id.noItem));
		server.stop();
		// With the server stopped, a failure dialog appears and noItem stays hidden, so an empty
		// list and a failed fetch look different.
		AppRecomActivity failed = openRecommendations(setting);
		assertNotNull(dialog("数据获取失败"));
		assertFalse(visible(failed, R.id.noItem));
	}

	@Test
	public void managerPopupOpensAndCloses() throws Exception {
		SettingActivity setting = openTab();
		setting.findViewById(R.id.tv_manage).performClick();
		// The manager entry toasts and opens a popup holding a log-on form.
		assertEquals("餐厅管理", toast());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNotNull(popup.getContentView().findViewById(R.id.editText_logon_email));
		popup.getContentView().findViewById(R.id.button_back).performClick();
		settle();
		// The popup's back button dismisses it.
		assertFalse(popup.isShowing());
	}
}
