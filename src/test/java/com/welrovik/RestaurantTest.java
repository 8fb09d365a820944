/*
 * Robolectric tests for the restaurant detail screen and the screens it opens: map, dialer, share
 * chooser, menu, promotion and error report. They run against the shared test server from AppCase.
 * Most tests start with open(), which searches Home, clicks the first result and builds a
 * RestaurantActivity from the intent Home started. Follow-on screens are built the same way, from
 * the detail screen's next started intent. The server records reports, downloads and accounts, so
 * assertions read what the app sent, and stopping it is how the failure paths are reached.
 */
package com.welrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.privivan.PCenterActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RestaurantTest extends AppCase {
	/**
	 * Set by open() and failedLoadSaysSo so a test can return to the same Home list after visiting
	 * the detail screen; null until one of them runs.
	 */
	private HomeActivity home;

	/** Searches Home for the keyword and opens the first restaurant found. */
	private RestaurantActivity open(String keyword) throws Exception {
		home = launchHome();
		search(home, keyword);
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 1, 1);
		// Position 1 is clicked because position 0 of the home list is a header, as the call-log
		// test shows, so this opens the first search result.
		return detail(nextStarted());
	}

	private static RestaurantActivity detail(Intent intent) throws Exception {
		// The target class is checked before building, so a click that started some other screen
		// fails here rather than in a later view lookup.
		assertEquals(RestaurantActivity.class.getName(), intent.getComponent().getClassName());
		RestaurantActivity r = Robolectric.buildActivity(RestaurantActivity.class, intent).setup().get();
		settle();
		return r;
	}

	private static void login() {
		// Saves user 1001 as logged on without going through the log-on screen; the server's
		// accounts map is later read with the same id.
		PCenterActivity.saveUserLogOn(1001, "demo@takeout.example", "123456", RuntimeEnvironment.getApplication());
	}

	/** Presses the phone button, picks a number and dials it; returns the call intent. */
	private static Intent call(Activity screen, int pick) throws Exception {
		screen.findViewById(R.id.btn_tel).performClick();
		// The number picker is looked up by its title, so this fails if the phone button shows no
		// picker.
		AlertDialog tels = dialog("请选择电话");
		((ShadowAlertDialog) Shadow.extract(tels)).clickOnItem(pick);
		// A list pick alone dials nothing; the positive button commits it, and the call intent is
		// then the next started activity.
		press(tels, DialogInterface.BUTTON_POSITIVE);
		return nextStarted();
	}

	@Test
	public void detailsAreShown() throws Exception {
		RestaurantActivity r = open("老王茶餐厅");
		assertEquals("老王茶餐厅", text(r, R.id.title));
		assertEquals("粤菜", text(r, R.id.type));
		assertEquals("¥ 20 起", text(r, R.id.send_price));
		assertEquals("3.0公里", text(r, R.id.send_scope));
		assertEquals("10:00-21:00", text(r, R.id.send_time));
		assertEquals("其他备注: 满20元免送餐费", text(r, R.id.others));
		assertEquals("上海市徐汇区漕溪路100号", text(r, R.id.address));
		assertEquals("推荐菜: 叉烧饭、虾饺、菠萝包", text(r, R.id.recommend_food));
		assertEquals(2.5f, ((RatingBar) r.findViewById(R.id.rb_taste)).getRating(), 0.01);
		assertEquals("开业八折", text(r, R.id.tv_information));
		assertEquals("有效期:2026-12-01至2027-03-31", text(r, R.id.tv_date));
		// The info and grade panels are exclusive: info is open first when a promotion exists,
		// btn_grade swaps to grades and btn_info swaps back.
		assertTrue(visible(r, R.id.info_view));
		assertFalse(visible(r, R.id.grade_view));
		r.findViewById(R.id.btn_grade).performClick();
		assertTrue(visible(r, R.id.grade_view));
		assertFalse(visible(r, R.id.info_view));
		r.findViewById(R.id.btn_info).performClick();
		assertTrue(visible(r, R.id.info_view));
		assertTrue(visible(r, R.id.btn_gps) && visible(r, R.id.ll_address) && visible(r, R.id.btn_tag));

		r.findViewById(R.id.btn_gps).performClick();
		Intent map = nextStarted();
		assertEquals(GPSActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("isRestaurant", false));
		assertEquals("老王茶餐厅", map.getStringExtra("name"));
		// The 0 default makes a missing latitude extra fail the comparison rather than pass
		// silently.
		assertEquals(31.188, map.getDoubleExtra("latitude", 0), 0.01);
	}

	@Test
	public void withoutPromotionOrPositionThePanelsStayClosed() throws Exception {
		RestaurantActivity r = open("东方川菜馆");
		// This restaurant has no promotion, so the placeholder text shows, the more button is
		// hidden and the grade panel is the one open.
		assertEquals("暂时没有即时信息", text(r, R.id.tv_information));
		assertFalse(visible(r, R.id.ib_more));
		assertTrue(visible(r, R.id.grade_view));
		// Without a position, the map, address and tag controls all stay hidden.
		assertFalse(visible(r, R.id.btn_gps) || visible(r, R.id.ll_address) || visible(r, R.id.btn_tag));
		r.findViewById(R.id.btn_menu).performClick();
		assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void failedLoadSaysSo() throws Exception {
		login();
		home = launchHome();
		search(home, "阿香");
		// The server stops after the search but before the click, so the result list is already
		// filled while the detail request fails.
		server.stop();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 1, 1);
		RestaurantActivity r = detail(nextStarted());
		assertEquals("获取资料失败，请返回重试", toast());
		// without the details, these buttons wait for them
		r.findViewById(R.id.btn_fav).performClick();
		r.findViewById(R.id.btn_star).performClick();
		// With no details loaded, the dialog opened by the star button holds no score button.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_score));
		r.findViewById(R.id.report_error).performClick();
		// Report error starts nothing while the details are missing.
		assertNull(nextStarted());
	}

	@Test
	public void callingDialsAndKeepsTheRestaurantInTheCallLog() throws Exception {
		RestaurantActivity r = open("老王茶餐厅");
		// Item 1 is the second number in the picker, and the dial uses ACTION_CALL.
		Intent dial = call(r, 1);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:13800138001"), dial.getData());
		// Dialing also puts the restaurant at the head of the stored call log.
		assertEquals("老王茶餐厅", SQLite.getTels().get(0).name);

		comeBack();
		ListView list = home.findViewById(R.id.home_list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// header, 1 restaurant, call-log title, then the call log
		assertEquals("老王茶餐厅", text(adapter.getView(3, null, list), R.id.name));
		// Clicking the log entry reopens the restaurant from the stored id 1, with isFavRestaurant
		// set.
		list.performItemClick(null, 3, 3);
		Intent again = nextStarted();
		assertEquals(1, again.getIntExtra("id", 0));
		assertTrue(again.getBooleanExtra("isFavRestaurant", false));
	}

	@Test
	public void callLogKeepsTheFiveNewestAndMovesARecallToTheTop() throws Exception {
		// Home is launched only for its setup; the returned activity is unused before the call log
		// is written directly.
		launchHome();
		for (int id = 1; id <= 6; id++) {
			Restaurant r = new Restaurant();
			r.id = id;
			r.name = "餐厅" + id;
			r.tels = "021-0000000" + id;
			// addToTelHistory takes no argument and records the restaurant held in
			// WelroVik.mRestaurant, so each one is set there first.
			WelroVik.mRestaurant = r;
			SQLite.addToTelHistory();
		}
		// Six entries into a log capped at five: ids 1 to 6 leave 6, 5, 4, 3, 2 newest first, and
		// id 1 is dropped.
		assertEquals(5, SQLite.getTels().size());
		assertEquals("餐厅6", SQLite.getTels().get(0).name);
		assertEquals("餐厅2", SQLite.getTels().get(4).name);
		Restaurant r = new Restaurant();
		r.id = 3;
		r.name = "餐厅3";
		WelroVik.mRestaurant = r;
		// Re-adding id 3 keeps the size at five and moves it to index 0, so id 6 slides to index
		// 1.
		SQLite.addToTelHistory();
		assertEquals(5, SQLite.getTels().size());
		assertEquals("餐厅3", SQLite.getTels().get(0).name);
		assertEquals("餐厅6", SQLite.getTels().get(1).name);
	}

	@Test
	public void sharingOffersARestaurantText() throws Exception {
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.btn_share).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The app starts a chooser, and the real share intent is read from its EXTRA_INTENT; its
		// text carries the full name although the search used only part of it.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("阿香川菜馆"));
	}

	@Test
	public void taggedRestaurantIsRedAndFirstUntilTheNextSearch() throws Exception {
		RestaurantActivity r = open("川菜");
		ListView list = home.findViewById(R.id.home_list);
		// Position 3 is the third result, because position 0 is the header, so a different
		// restaurant from the one open() chose is tagged.
		list.performItemClick(null, 3, 3);
		r = detail(nextStarted());
		String tagged = text(r, R.id.title);
		r.findViewById(R.id.btn_tag).performClick();
		// Tagging swaps the button background to the tagged drawable.
		assertEquals(R.drawable.taged_restaurant, shadowOf(r.findViewById(R.id.btn_tag).getBackground()).getCreatedFromResId());
		comeBack();
		((android.widget.Spinner) home.findViewById(R.id.order_filter)).setSelection(1);
		// After the order filter is switched to its second entry, the tagged restaurant is listed
		// first and in red.
		settle();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		android.widget.TextView first = adapter.getView(1, null, list).findViewById(R.id.name);
		assertEquals(tagged, first.getText().toString());
		assertEquals(home.getResources().getColor(R.color.red), first.getCurrentTextColor());
		// A new search clears every tag, so a tag lasts only until the next search.
		search(home, "川菜");
		assertTrue(SQLite.getTags().isEmpty());
	}

	@Test
	public void tagToggleRoundTrip() throws Exception {
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.btn_tag).performClick();
		// Id 2 is the restaurant the partial-name search opens, as the favourite and report tests
		// also show.
		assertTrue(SQLite.isTaged(2));
		r.findViewById(R.id.btn_tag).performClick();
		assertFalse(SQLite.isTaged(2));
		// A second press untags and restores the plain tag drawable.
		assertEquals(R.drawable.tag_restaurant, shadowOf(r.findViewById(R.id.btn_tag).getBackground()).getCreatedFromResId());
	}

	@Test
	public void favouriteIsAddedOnceWhenLoggedIn() throws Exception {
		login();
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.btn_fav).performClick();
		// The result arrives as a toast, so the test waits for it; a second press answers "already
		// saved" instead of adding twice.
		waitFor(() -> "添加收藏成功".equals(toast()));
		r.findViewById(R.id.btn_fav).performClick();
		waitFor(() -> "已收藏".equals(toast()));
	}

	@Test
	public void favouriteWhenLoggedOutGoesThroughLogOn() throws Exception {
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.btn_fav).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult logOn = shadowOf(r).getNextStartedActivityForResult();
		// When logged out, the favourite press starts the log-on screen for a result, with request
		// code 45 and status LOG_ON.
		assertEquals(45, logOn.requestCode);
		assertEquals("LOG_ON", logOn.intent.getStringExtra("status"));
		PCenterActivity pcenter = Robolectric.buildActivity(PCenterActivity.class, logOn.intent).setup().get();
		settle();
		((EditText) pcenter.findViewById(R.id.editText_logon_email)).setText("demo@takeout.example");
		((EditText) pcenter.findViewById(R.id.editText_logon_pw)).setText("123456");
		pcenter.findViewById(R.id.button_logon).performClick();
		waitFor(pcenter::isFinishing);
		// The result is delivered as RESULT_CANCELED, yet the favourite is still added once the
		// log-on has been saved.
		shadowOf(r).receiveResult(logOn.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> "添加收藏成功".equals(toast()));
		// Account 1001 on the server now lists restaurant 2 first.
		assertEquals(2, server.accounts.get(1001).getJSONArray("restaurants").getJSONObject(0).getInt("restaurantID"));
	}

	@Test
	public void ratingSendsTheFourScores() throws Exception {
		login();
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.btn_star).performClick();
		Dialog stars = ShadowDialog.getLatestDialog();
		((RatingBar) stars.findViewById(R.id.rb_taste1)).setRating(4.5f);
		((RatingBar) stars.findViewById(R.id.rb_service1)).setRating(3f);
		// Only taste and service are set, so hygiene reaches the server as 0.5; an untouched bar
		// reports 0.5, not 0.
		stars.findViewById(R.id.btn_score).performClick();
		// The dialog closes and the success toast shows at once, while the sent report is checked
		// only after settle().
		assertFalse(stars.isShowing());
		assertEquals("打分成功", toast());
		settle();
		assertEquals("score", server.reports.get(0).getString("method"));
		assertEquals(4.5, server.reports.get(0).getDouble("taste"), 0.01);
		assertEquals(0.5, server.reports.get(0).getDouble("hygiene"), 0.01);
		r.findViewById(R.id.btn_star).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// The close button dismisses the dialog without sending anything.
		again.findViewById(R.id.btn_close).performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void ratingWhenLoggedOutAsksForLogOnFirst() throws Exception {
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.btn_star).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_score).performClick();
		// When logged out, scoring asks for log-on with request code 55 and sends no report.
		assertEquals(55, shadowOf(r).getNextStartedActivityForResult().requestCode);
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void reportingAnError() throws Exception {
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.report_error).performClick();
		Intent intent = nextStarted();
		assertEquals(2, intent.getIntExtra("id", 0));
		ReportErrorActivity report = Robolectric.buildActivity(ReportErrorActivity.class, intent).setup().get();
		report.findViewById(R.id.tv_time).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		((TimePicker) time.findViewById(R.id.timePicker_pm)).setHour(22);
		// Only the closing hour was changed, to 22, and the opening part keeps 08:00, giving
		// 08:00-22:00 both in the label and in deliveryTime.
		time.findViewById(R.id.btn_ok).performClick();
		assertEquals("外送时间        08:00-22:00", text(report, R.id.tv_time));
		report.findViewById(R.id.other_error).performClick();
		((ShadowAlertDialog) Shadow.extract(ShadowDialog.getLatestDialog())).clickOnItem(2);
		// Item 2 of the error list is sent as errorTypeID 59.
		assertEquals("地址错误", text(report, R.id.tv_error));
		((EditText) report.findViewById(R.id.et_price)).setText("15");
		// The price text 15 is sent as minOrder 15.0.
		report.findViewById(R.id.btn_report).performClick();
		waitFor(() -> "提交成功".equals(toast()));
		assertTrue(report.isFinishing());
		assertEquals(59, server.reports.get(0).getInt("errorTypeID"));
		assertEquals("08:00-22:00", server.reports.get(0).getString("deliveryTime"));
		assertEquals(15.0, server.reports.get(0).getDouble("minOrder"), 0.01);
	}

	@Test
	public void reportNeedsOneOfTheThreeAndFailureKeepsTheScreen() throws Exception {
		// The report screen is built straight from an intent carrying only id 2, with no
		// restaurant screen opened first.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportErrorActivity.class).putExtra("id", 2);
		ReportErrorActivity report = Robolectric.buildActivity(ReportErrorActivity.class, intent).setup().get();
		// With nothing filled in, the screen refuses with a toast and sends nothing.
		report.findViewById(R.id.btn_report).performClick();
		assertEquals("请填写至少其中一项才能提交哦", toast());
		report.findViewById(R.id.other_error).performClick();
		((ShadowAlertDialog) Shadow.extract(ShadowDialog.getLatestDialog())).clickOnItem(0);
		((EditText) report.findViewById(R.id.et_price)).setText(".");
		// An error type plus a price of just a dot fails with the retry toast and records nothing
		// on the server.
		report.findViewById(R.id.btn_report).performClick();
		waitFor(() -> "提交失败，请重试".equals(toast()));
		assertTrue(server.reports.isEmpty());
		((EditText) report.findViewById(R.id.et_price)).setText("");
		// Toasts are reset so the wait below sees a new failure toast, not the one already shown.
		ShadowToast.reset();
		server.stop();
		// With an error type and an empty price, the request goes out and fails on the stopped
		// server, and the screen stays open for another try.
		report.findViewById(R.id.btn_report).performClick();
		waitFor(() -> "提交失败，请重试".equals(toast()));
		assertFalse(report.isFinishing());
	}

	/**
	 * Casts the drawable to BitmapDrawable, so this throws if the view shows nothing or a
	 * different drawable type.
	 */
	private static Bitmap shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void menuPagesThroughItsImages() throws Exception {
		// the third page has the first page's file name in another folder
		server.data.getJSONArray("restaurants").getJSONObject(0).getJSONArray("menu").put(2, "http://img.takeout.example/menu/old/r1_menu1.jpg");
		RestaurantActivity r = open("老王茶餐厅");
		r.findViewById(R.id.btn_menu).performClick();
		// The controller is kept so the activity can be destroyed at the end while loads may still
		// be running.
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class, nextStarted()).setup();
		MenuActivity menu = c.get();
		settle();
		assertEquals("1/3", text(menu, R.id.tv_pg));
		ImageView page = menu.findViewById(R.id.iv_menu);
		assertTrue(page.getDrawable() != null);
		// Previous on the first page leaves the counter at 1/3.
		menu.findViewById(R.id.btn_pre).performClick();
		assertEquals("1/3", text(menu, R.id.tv_pg));
		menu.findViewById(R.id.btn_next).performClick();
		menu.findViewById(R.id.btn_next).performClick();
		// Two nexts reach page 3 while page 2 is still loading; the third next below stays at 3/3.
		settle();
		menu.findViewById(R.id.btn_next).performClick();
		assertEquals("3/3", text(menu, R.id.tv_pg));
		Bitmap third = shown(page);
		// the second page, left while it loaded, shows its own picture
		menu.findViewById(R.id.btn_pre).performClick();
		settle();
		assertNotSame(third, shown(page));
		menu.findViewById(R.id.btn_pre).performClick();
		settle();
		assertEquals("1/3", text(menu, R.id.tv_pg));
		// Revisited pages are not downloaded again, while the file with page 1's name in the other
		// folder is fetched on its own.
		assertEquals(1, Collections.frequency(server.downloads, "/menu/r1_menu1.jpg"));
		assertEquals(1, Collections.frequency(server.downloads, "/menu/r1_menu2.jpg"));
		assertTrue(server.downloads.contains("/menu/old/r1_menu1.jpg"));

		// A drag from (10,10) to (40,30) shifts the image matrix translation by 30 and 20.
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		float[] m = new float[9];
		page.getImageMatrix().getValues(m);
		assertEquals(30f, m[Matrix.MTRANS_X], 0.01);
		assertEquals(20f, m[Matrix.MTRANS_Y], 0.01);

		// Item 0 of the picker dials the restaurant's first number.
		assertEquals(Uri.parse("tel:021-64001379"), call(menu, 0).getData());
		menu.findViewById(R.id.tv_not_clear).performClick();
		// The not-clear button sends a report with errorTypeID 57.
		waitFor(() -> "已提交，谢谢".equals(toast()));
		assertEquals(57, server.reports.get(0).getInt("errorTypeID"));
		c.destroy();
	}

	@Test
	public void menuPageLoadedWhileTheNextFailsIsKept() throws Exception {
		RestaurantActivity r = open("老王茶餐厅");
		r.findViewById(R.id.btn_menu).performClick();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, nextStarted()).setup().get();
		settle();
		ImageView page = menu.findViewById(R.id.iv_menu);
		Bitmap first = shown(page);
		// the second page loads in the background; its result waits for the main thread
		menu.findViewById(R.id.btn_next).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (!server.downloads.contains("/menu/r1_menu2.jpg") && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// The extra half second lets the download finish while its result is still queued for the
		// main thread.
		Thread.sleep(500);
		// The server stops before page 3 is requested, so that load fails.
		server.stop();
		menu.findViewById(R.id.btn_next).performClick();
		Thread.sleep(500);
		settle();
		menu.findViewById(R.id.btn_pre).performClick();
		// Page 2 shows a bitmap other than page 1's, so its earlier success is kept despite the
		// later failure.
		assertNotSame(first, shown(page));
	}

	@Test
	public void noMenuSaysSo() throws Exception {
		RestaurantActivity r = open("阿香");
		r.findViewById(R.id.btn_menu).performClick();
		// With no menu images, the button toasts and starts nothing.
		assertEquals("此餐厅暂时没有菜单提供", toast());
		assertNull(nextStarted());
	}

	@Test
	public void promotionPagesFromTextToImages() throws Exception {
		RestaurantActivity r = open("老王茶餐厅");
		r.findViewById(R.id.ib_more).performClick();
		PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, nextStarted()).setup().get();
		// Page 1 is the text page; with the two images, that makes three pages.
		assertEquals("1/3", text(promotion, R.id.tv_pg));
		assertEquals("开业八折", text(promotion, R.id.promotion_title));
		assertEquals("有效期:2026-12-01至2027-03-31", text(promotion, R.id.promotion_date));
		assertTrue(visible(promotion, R.id.ll_content));
		promotion.findViewById(R.id.btn_next).performClick();
		settle();
		assertEquals("2/3", text(promotion, R.id.tv_pg));
		assertTrue(visible(promotion, R.id.iv_promotion));
		assertFalse(visible(promotion, R.id.ll_content));
		assertTrue(server.downloads.contains("/promotion/r1_p1.jpg"));
		promotion.findViewById(R.id.btn_pre).performClick();
		assertTrue(visible(promotion, R.id.ll_content));
		promotion.findViewById(R.id.btn_share).performClick();
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("老王茶餐厅的开业八折，看来不错哦"));
		assertEquals(Uri.parse("tel:021-64001379"), call(promotion, 0).getData());
		// Picking item 2 dials and is then ignored; the next picker, confirmed without a pick,
		// dials the first number again, so a pick is not carried over.
		call(promotion, 2);
		promotion.findViewById(R.id.btn_tel).performClick();
		press(dialog("请选择电话"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("tel:021-64001379"), nextStarted().getData());
	}

	@Test
	public void promotionImagesStayOnTheirPagesAndStopWithTheScreen() throws Exception {
		RestaurantActivity r = open("老王茶餐厅");
		r.findViewById(R.id.ib_more).performClick();
		ActivityController<PromotionActivity> c = Robolectric.buildActivity(PromotionActivity.class, nextStarted()).setup();
		PromotionActivity promotion = c.get();
		// back to the text page before the first picture arrives
		promotion.findViewById(R.id.btn_next).performClick();
		promotion.findViewById(R.id.btn_pre).performClick();
		settle();
		assertTrue(visible(promotion, R.id.ll_content));
		promotion.findViewById(R.id.btn_next).performClick();
		// Going forward again shows the image at once without a second download.
		assertNotNull(((ImageView) promotion.findViewById(R.id.iv_promotion)).getDrawable());
		assertEquals(1, Collections.frequency(server.downloads, "/promotion/r1_p1.jpg"));
		// closed while the second picture loads
		promotion.findViewById(R.id.btn_next).performClick();
		// The screen is destroyed while the second image loads, and the settle() that follows must
		// run without error.
		c.destroy();
		settle();
	}

	@Test
	public void failedPromotionImageIsTriedAgainAfterAPause() throws Exception {
		RestaurantActivity r = open("老王茶餐厅");
		r.findViewById(R.id.ib_more).performClick();
		PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, nextStarted()).setup().get();
		// The server stops before the first image page, so loading it fails and toasts a retry
		// message.
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		promotion.findViewById(R.id.btn_next).performClick();
		settle();
		assertEquals("加载失败,重试中...", toast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Advancing the main looper three seconds releases the delayed retry, which shows one more
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void promotionWithoutImagesHasOnePage() throws Exception {
		RestaurantActivity r = open("金满楼");
		r.findViewById(R.id.ib_more).performClick();
		PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, nextStarted()).setup().get();
		// Without images, the promotion is a single text page, and next stays on 1/1.
		assertEquals("1/1", text(promotion, R.id.tv_pg));
		promotion.findViewById(R.id.btn_next).performClick();
		assertEquals("1/1", text(promotion, R.id.tv_pg));
		assertTrue(visible(promotion, R.id.ll_content));
	}
}
