/*
 * Drives app start-up under Robolectric against a stub server that a test may stop or strip before
 * calling launch(): the four tabs with home selected, the first-run city prompt and what
 * confirming or cancelling it stores, the app finishing when the city fetch fails, and the update
 * offer. Replies arrive off the main thread, so each test polls with waitFor before it asserts.
 */
package com.welrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

public class LaunchTest extends AppCase {
	@Test
	public void opensOnFourTabsWithHomeSelected() throws Exception {
		launch();
		ShadowTabHost host = Shadow.extract(WelroVikActivity.tabHost);
		// The two arrays are parallel: index i pairs a tab tag with the indicator label expected
		// on it.
		String[] tags = { "home", "recom", "pcenter", "setting" };
		String[] labels = { "首页", "推荐", "个人中心", "设置" };
		for (int i = 0; i < tags.length; i++) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tags[i]));
			assertEquals(labels[i], spec.getIndicatorLabel());
		}
		assertEquals(0, WelroVikActivity.tabHost.getCurrentTab());
		HomeActivity home = shown();
		assertTrue(visible(home, R.id.search_box));
		assertTrue(visible(home, R.id.btn_gps));
		assertFalse(visible(home, R.id.FilterBar));
		ListView list = home.findViewById(R.id.home_list);
		// only the call-log title: no restaurant rows
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void firstRunAsksForTheCityAndSavesIt() throws Exception {
		launch();
		waitFor(() -> dialog("请选择所在城市") != null);
		AlertDialog cities = dialog("请选择所在城市");
		ShadowAlertDialog shadow = Shadow.extract(cities);
		// Items count from 0, so the third entry checked here is the one clickOnItem(2) picks
		// before OK commits it.
		assertEquals("北京", shadow.getItems()[2]);
		shadow.clickOnItem(2);
		press(cities, DialogInterface.BUTTON_POSITIVE);
		assertTrue(WelroVik.getPreferenceBoolean("isSetDefaultCity"));
		assertEquals("北京", WelroVik.getPreference("defaultCityName"));
		assertEquals(10000002, WelroVik.getPreferenceInt("defaultCityId"));
		// Confirming also fills the scope and food lists, 4 and 8 entries from the stub data.
		assertEquals(4, WelroVik.scopes.size());
		assertEquals(8, WelroVik.foods.size());
	}

	@Test
	public void cancellingTheCityChoiceClosesTheApp() throws Exception {
		launch();
		waitFor(() -> dialog("请选择所在城市") != null);
		press(dialog("请选择所在城市"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shown().isFinishing());
		assertFalse(WelroVik.getPreferenceBoolean("isSetDefaultCity"));
	}

	@Test
	public void unreachableServerToastsThatCitiesFailed() throws Exception {
		server.stop();
		launch();
		waitFor(() -> "获取城市数据失败".equals(toast()));
		assertTrue(shown().isFinishing());
	}

	@Test
	public void citiesFailingAloneStillSaysSo() throws Exception {
		// Only cities is removed: scopes still load, as the 4 below show, yet the failure toast
		// and the finish still follow.
		server.data.remove("cities");
		launch();
		waitFor(() -> "获取城市数据失败".equals(toast()));
		assertTrue(shown().isFinishing());
		assertEquals(4, WelroVik.scopes.size());
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		launch();
		waitFor(() -> dialog("发现新版本 1.0.4") != null);
		AlertDialog update = dialog("发现新版本 1.0.4");
		assertEquals("新增全城外送餐厅，修正已知问题。", String.valueOf(((ShadowAlertDialog) Shadow.extract(update)).getMessage()));
		press(update, DialogInterface.BUTTON_POSITIVE);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("http://download.takeout.example/app/takeout-1.0.4.apk", service.getStringExtra("url"));

		// Robolectric only records the started intent, so the service is created by hand and
		// onStartCommand is called directly to begin the download.
		UpdateService updater = Robolectric.buildService(UpdateService.class, service).create().get();
		updater.onStartCommand(service, 0, 1);
		NotificationManager nm = (NotificationManager) updater.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getAllNotifications().get(0).contentView);
		Intent install = null;
		// The download runs off the main thread, so the loop settles the looper and polls for a
		// started activity for up to 10 seconds; if none appears, install stays null and the next
		// line throws.
		long end = System.currentTimeMillis() + 10000;
		while (install == null && System.currentTimeMillis() < end) {
			settle();
			install = nextStarted();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(64 * 1024, new File(install.getData().getPath()).length());
		// Index 0 is read again: the same notification now carries the finished text.
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("下载完成，点击安装", shadowOf(done).getContentText());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		server.data.getJSONObject("version").put("versionCode", 3);
		launch();
		// The city prompt is awaited as a sign that start-up has run before checking that no
		// update dialog appeared.
		waitFor(() -> dialog("请选择所在城市") != null);
		assertNull(dialog("发现新版本"));
	}
}
