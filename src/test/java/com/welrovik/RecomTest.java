/*
 * Tests the coupon tab Activity_Recom and the coupon screen Activity_Coupon_R against the stub
 * server. The tests cover the city's coupon list and its images, loading and filtering by
 * district, failed loads, and coupon details with their links. They also cover calling, sharing,
 * downloading and the remaining-time text from getLastTime. openTab and openCoupon carry each test
 * to the screen it checks and wait on stub replies before returning.
 */
package com.welrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privivan.PCenterActivity;
import com.welbelix.Activity_Coupon_R;
import com.welbelix.Activity_Recom;
import com.welrovik.stub.StubServer;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RecomTest extends AppCase {
	private Activity_Recom openTab() throws Exception {
		launchHome();
		Activity_Recom recom = tab(1);
		// Returns on whichever comes first: the list adapter being set, the load-failure dialog or
		// any toast, so tests of failing loads use it too.
		waitFor(() -> ((ListView) recom.findViewById(R.id.recom_list)).getAdapter() != null
				|| dialog("数据获取失败") != null || toast() != null);
		return recom;
	}

	private Activity_Coupon_R openCoupon(Activity_Recom recom, int row) throws Exception {
		((ListView) recom.findViewById(R.id.recom_list)).performItemClick(null, row, row);
		settle();
		// Robolectric only records the started intent, so the intent is checked, and the screen is
		// built from it and settled before being returned.
		Intent intent = nextStarted();
		assertEquals(Activity_Coupon_R.class.getName(), intent.getComponent().getClassName());
		Activity_Coupon_R coupon = Robolectric.buildActivity(Activity_Coupon_R.class, intent).setup().get();
		settle();
		return coupon;
	}

	private static View row(Activity_Recom recom, int position) {
		ListView list = recom.findViewById(R.id.recom_list);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void tabListsTheCityCoupons() throws Exception {
		Activity_Recom recom = openTab();
		ListView list = recom.findViewById(R.id.recom_list);
		// The default city has 5 coupons under the all-districts filter.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("全部地区", ((TextView) recom.findViewById(R.id.button_right)).getText().toString());
		View first = row(recom, 0);
		assertEquals("老王茶餐厅", text(first, R.id.textView_Restaurant));
		assertEquals("满50减10元", text(first, R.id.textView_Coupon));
		assertEquals("有效期至 2027-06-30", text(first, R.id.textView_date));
		View second = row(recom, 1);
		assertEquals("免费送饮料一份", text(second, R.id.TextView_Food));
		assertEquals("有效期至 2027-03-31", text(second, R.id.text_endTime));
		settle();
		// Images are fetched as the list renders: a full image for one coupon and a _tn thumbnail
		// for another.
		assertTrue(server.downloads.contains("/coupon/c501_1.jpg"));
		assertTrue(server.downloads.contains("/coupon/c502_1_tn.jpg"));
		assertFalse(visible(recom, R.id.relativeLayout1));

		comeBack();
		settle();
		// Coming back does not fetch districts again: one call in all.
		assertEquals(1, Collections.frequency(server.calls, "getDistricts"));
	}

	@Test
	public void newDefaultCityReloadsTheDistricts() throws Exception {
		Activity_Recom recom = openTab();
		SettingActivity setting = tab(3);
		setting.findViewById(R.id.btn_city).performClick();
		AlertDialog cities = dialog("请选择所在城市");
		((ShadowAlertDialog) Shadow.extract(cities)).clickOnItem(1);
		press(cities, DialogInterface.BUTTON_POSITIVE);
		tab(1);
		settle();
		assertEquals(2, Collections.frequency(server.calls, "getDistricts"));
		// Hangzhou has no coupons
		assertTrue(visible(recom, R.id.relativeLayout1));
	}

	@Test
	public void pickingADistrictReloadsTheList() throws Exception {
		Activity_Recom recom = openTab();
		recom.findViewById(R.id.button_right).performClick();
		AlertDialog districts = dialog("请选择地区");
		ShadowAlertDialog shadow = Shadow.extract(districts);
		// Item 0 is the all-districts choice; item 2 is a named district whose filter leaves one
		// coupon.
		assertEquals("全部地区", shadow.getItems()[0]);
		assertEquals("静安区", shadow.getItems()[2]);
		shadow.clickOnItem(2);
		press(districts, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("静安区", ((TextView) recom.findViewById(R.id.button_right)).getText().toString());
		assertEquals(1, ((ListView) recom.findViewById(R.id.recom_list)).getAdapter().getCount());
		assertEquals("云海茶餐厅", text(row(recom, 0), R.id.textView_Restaurant));

		// reopened, row 0 shows checked and is what OK takes
		recom.findViewById(R.id.button_right).performClick();
		press(dialog("请选择地区"), DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("全部地区", ((TextView) recom.findViewById(R.id.button_right)).getText().toString());
		assertEquals(5, ((ListView) recom.findViewById(R.id.recom_list)).getAdapter().getCount());
	}

	@Test
	public void failedLoadsSaySo() throws Exception {
		// Removing coupons alone makes the list load fail with the dialog.
		server.data.remove("coupons");
		openTab();
		assertNotNull(dialog("数据获取失败"));
		server.stop();
		// With the server stopped, the next visit's district request fails with a toast.
		WelroVik.savePreference("defaultCityId", 10000002);
		comeBack();
		waitFor(() -> "获取地区数据失败".equals(toast()));
		// the next visit asks again
		server = StubServer.start();
		// A fresh stub starts on a new port, and http.proxyPort is pointed at it so the app's HTTP
		// requests reach it again.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		comeBack();
		waitFor(() -> server.calls.contains("getCouponIDs"));
		assertTrue(server.calls.contains("getDistricts"));
	}

	@Test
	public void couponDetailIsShown() throws Exception {
		Activity_Coupon_R coupon = openCoupon(openTab(), 0);
		assertEquals("老王茶餐厅", text(coupon, R.id.text_restaurant));
		assertEquals("满50减10元", text(coupon, R.id.text_footName));
		assertEquals("有效期至 2027-06-30", text(coupon, R.id.text_expireDate));
		// The remaining time reads as days, hours and minutes, whatever the current clock.
		assertTrue(text(coupon, R.id.text_lastTime).matches("\\d+天\\d+小时\\d+分"));
		assertEquals("地址：上海市徐汇区漕溪路100号", text(coupon, R.id.text_address));
		assertEquals("每单限用一张，不与其他优惠同享。", text(coupon, R.id.text_provision));
		assertEquals("已有 128 人下载", text(coupon, R.id.text_downloadNus));
		assertTrue(visible(coupon, R.id.dot1));
		// Among dots 1 to 4 only dot1 shows, and dot0 carries the whitedot drawable.
		assertFalse(visible(coupon, R.id.dot2) || visible(coupon, R.id.dot3) || visible(coupon, R.id.dot4));
		assertEquals(R.drawable.whitedot, shadowOf(((android.widget.ImageView) coupon.findViewById(R.id.dot0)).getDrawable()).getCreatedFromResId());

		Spanned detail = (Spanned) ((TextView) coupon.findViewById(R.id.text_detail)).getText();
		assertEquals("http://www.takeout.example/c501", detail.getSpans(0, detail.length(), URLSpan.class)[0].getURL());
		// The detail text carries a URLSpan for the link and a CallSpan over the phone digits;
		// clicking the CallSpan starts an intent with a tel: URI of those digits.
		CallSpan[] calls = detail.getSpans(0, detail.length(), CallSpan.class);
		assertEquals("02164001379", detail.subSequence(detail.getSpanStart(calls[0]), detail.getSpanEnd(calls[0])).toString());
		calls[0].onClick(coupon.findViewById(R.id.text_detail));
		assertEquals(Uri.parse("tel:02164001379"), nextStarted().getData());

		coupon.findViewById(R.id.imageButton1).performClick();
		// imageButton1 opens the menu when the restaurant has one.
		assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void couponWithoutMenuAndFailedDetail() throws Exception {
		Activity_Recom recom = openTab();
		Activity_Coupon_R coupon = openCoupon(recom, 1);
		coupon.findViewById(R.id.imageButton1).performClick();
		// The restaurant on coupon row 1 has no menu, so the same button only shows a toast.
		assertEquals("此餐厅暂时没有菜单提供", toast());
		// With the server stopped, opening row 2 gets no detail and shows the data-error dialog;
		// OK finishes the screen.
		server.stop();
		Activity_Coupon_R failed = openCoupon(recom, 2);
		AlertDialog error = dialog("数据异常");
		press(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(failed.isFinishing());
	}

	@Test
	public void callAndShare() throws Exception {
		Activity_Coupon_R coupon = openCoupon(openTab(), 0);
		coupon.findViewById(R.id.button_right).performClick();
		AlertDialog tels = dialog("请选择电话");
		((ShadowAlertDialog) Shadow.extract(tels)).clickOnItem(2);
		press(tels, DialogInterface.BUTTON_POSITIVE);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:021-52000917"), dial.getData());
		coupon.findViewById(R.id.button_share).performClick();
		// The share starts a chooser; the actual share intent is its EXTRA_INTENT, whose text
		// begins with the restaurant's name.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("刚刚下载了老王茶餐厅的优惠券"));
		// the phone dialog, once closed, holds back no later dialog
		Robolectric.buildActivity(Activity_Coupon_R.class).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void downloadingACoupon() throws Exception {
		PCenterActivity.saveUserLogOn(1001, "demo@takeout.example", "123456", RuntimeEnvironment.getApplication());
		Activity_Coupon_R coupon = openCoupon(openTab(), 0);
		String detail = text(coupon, R.id.text_detail);
		coupon.findViewById(R.id.button_download).performClick();
		waitFor(() -> dialog("下载成功") != null);
		press(dialog("下载成功"), DialogInterface.BUTTON_POSITIVE);
		settle();
		// A successful download raises the shown count from 128 to 129 and leaves the detail text
		// unchanged.
		assertEquals("已有 129 人下载", text(coupon, R.id.text_downloadNus));
		assertEquals(detail, text(coupon, R.id.text_detail));
		coupon.findViewById(R.id.button_download).performClick();
		// A second download is refused as already done; the account holds coupon 501, the one on
		// row 0.
		waitFor(() -> dialog("您已下载过此优惠券") != null);
		assertEquals(501, server.accounts.get(1001).getJSONArray("coupons").getJSONObject(0).getInt("couponID"));
	}

	@Test
	public void downloadWhenLoggedOutAsksToLogOn() throws Exception {
		Activity_Coupon_R coupon = openCoupon(openTab(), 0);
		coupon.findViewById(R.id.button_download).performClick();
		AlertDialog ask = dialog("您还未登陆，请先登录");
		press(ask, DialogInterface.BUTTON_POSITIVE);
		Intent logOn = nextStarted();
		assertEquals(PCenterActivity.class.getName(), logOn.getComponent().getClassName());
		assertEquals("LOG_ON", logOn.getStringExtra("status"));
		// Logged out, download only prompts; OK starts PCenterActivity with status LOG_ON, and
		// nothing reaches the server.
		assertFalse(server.calls.contains("downloadCoupon"));
	}

	@Test
	public void downloadAfterThePhoneDialogAndWithoutServer() throws Exception {
		Activity_Coupon_R coupon = openCoupon(openTab(), 0);
		coupon.findViewById(R.id.button_right).performClick();
		// Cancelling the phone dialog must not block the log-on prompt that download shows next.
		dialog("请选择电话").cancel();
		coupon.findViewById(R.id.button_download).performClick();
		press(dialog("您还未登陆，请先登录"), DialogInterface.BUTTON_POSITIVE);
		PCenterActivity.saveUserLogOn(1001, "demo@takeout.example", "123456", RuntimeEnvironment.getApplication());
		// Logged on but with the server stopped, the download request fails with the retry dialog.
		server.stop();
		coupon.findViewById(R.id.button_download).performClick();
		waitFor(() -> dialog("下载失败，请重试！") != null);
	}

	@Test
	public void timeLeft() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// A date two days ahead in yyyy-MM-dd form yields text starting with 2天; a past date gives
		// the expired text, and an unparseable one gives the empty string.
		String inTwoDays = day.format(new Date(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L));
		assertTrue(Activity_Coupon_R.getLastTime(inTwoDays).startsWith("2天"));
		assertEquals("已过有效期", Activity_Coupon_R.getLastTime("2020-01-31"));
		assertEquals("", Activity_Coupon_R.getLastTime("明年"));
	}
}
