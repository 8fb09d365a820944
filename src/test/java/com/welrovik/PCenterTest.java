/*
 * Tests the PCenterActivity tab and the screens it opens against a stub server whose account 1001
 * (DEMO) the tests seed directly through server.call before the tab opens. The tests cover log-on
 * and registration with their field checks. They then cover the three favourite lists for
 * restaurants, places and coupons: listing, opening an entry, and deleting in the edit mode that
 * the back button toggles. Coupon use, its refusal and the coupon screen without data close the
 * file.
 */
package com.welrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.privivan.Activity_Coupon_Fav;
import com.privivan.Activity_Tips;
import com.privivan.PCenterActivity;
import com.privivan.Shared;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PCenterTest extends AppCase {
	/**
	 * The stub server and saveUserLogOn share this account id; favourite() sends it as userID with
	 * every seeded call.
	 */
	private static final int DEMO = 1001;

	private PCenterActivity openTab() throws Exception {
		launchHome();
		// Tab index 2 is the third tab, pcenter; settle lets its first load finish.
		PCenterActivity pcenter = tab(2);
		settle();
		return pcenter;
	}

	private PCenterActivity openLoggedIn() throws Exception {
		// Log-on is saved before the tab is created, so the activity starts in the logged-on
		// state.
		PCenterActivity.saveUserLogOn(DEMO, "demo@takeout.example", "123456", RuntimeEnvironment.getApplication());
		return openTab();
	}

	private static void type(PCenterActivity p, int id, String text) {
		((EditText) p.findViewById(id)).setText(text);
	}

	private static View row(PCenterActivity p, int list, int position) {
		ListView l = p.findViewById(list);
		// Builds a fresh row view from the adapter with no convertView, so each call reads the
		// current adapter data.
		return l.getAdapter().getView(position, null, l);
	}

	private static int count(PCenterActivity p, int list) {
		return ((ListView) p.findViewById(list)).getAdapter().getCount();
	}

	private void favourite(String method, Object... params) throws Exception {
		JSONObject p = new JSONObject().put("userID", DEMO);
		// params alternate key and value: favourite("addFavouriteRestaurant", "restaurantID", 2)
		// sends {userID: 1001, restaurantID: 2}; an odd count throws
		// ArrayIndexOutOfBoundsException and a non-String key a ClassCastException.
		for (int i = 0; i < params.length; i += 2)
			p.put((String) params[i], params[i + 1]);
		server.call(method, p);
	}

	@Test
	public void logOnOpensTheFavourites() throws Exception {
		PCenterActivity p = openTab();
		assertFalse(visible(p, R.id.button_back));
		// Logged out, the right button shows the log-on drawable and opens the form.
		assertEquals(R.drawable.button_login, shadowOf(p.findViewById(R.id.button_right).getBackground()).getCreatedFromResId());
		p.findViewById(R.id.button_right).performClick();
		settle();
		type(p, R.id.editText_logon_email, "demo@takeout.example");
		type(p, R.id.editText_logon_pw, "123456");
		p.findViewById(R.id.button_logon).performClick();
		settle();
		assertTrue(PCenterActivity.isLogIn(p));
		assertEquals(DEMO, PCenterActivity.user_id);
		// Log-on stores no password under user_pw_mark.
		assertNull(Shared.getValue(p, PCenterActivity.user_pw_mark, (String) null));
		assertNotNull(p.findViewById(R.id.listView1));
		assertEquals("你可以在餐厅独立页按“别针”按钮收藏餐厅", text(p, R.id.data_is_null));
	}

	@Test
	public void olderLogOnScreenOpensOnItsFormAndClosesOnLogOn() throws Exception {
		// A separate com.login.PCenterActivity opens straight on its form and finishes once log-on
		// succeeds.
		com.login.PCenterActivity old = start(com.login.PCenterActivity.class);
		settle();
		((EditText) old.findViewById(R.id.editText_logon_email)).setText("demo@takeout.example");
		((EditText) old.findViewById(R.id.editText_logon_pw)).setText("123456");
		old.findViewById(R.id.button_logon).performClick();
		settle();
		assertTrue(old.isFinishing());
		assertEquals(DEMO, com.login.PCenterActivity.user_id);
	}

	@Test
	public void logOnIsCheckedAndRefused() throws Exception {
		PCenterActivity p = openTab();
		p.findViewById(R.id.button_right).performClick();
		settle();
		// Checks run in order, the email format first and then the password, so each step fixes
		// only the field the previous message named.
		type(p, R.id.editText_logon_email, "demo.takeout.example");
		p.findViewById(R.id.button_logon).performClick();
		assertEquals("电邮格式不正确", text(p, R.id.tips));
		type(p, R.id.editText_logon_email, "demo@takeout.example");
		p.findViewById(R.id.button_logon).performClick();
		assertEquals("密码格式不正确", text(p, R.id.tips));
		type(p, R.id.editText_logon_pw, "654321");
		// Enter on the password field submits like the log-on button; the stub refuses the wrong
		// password.
		p.findViewById(R.id.editText_logon_pw).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals("录失败", text(p, R.id.tips));
		assertFalse(PCenterActivity.isLogIn(p));
	}

	@Test
	public void registeringLogsOn() throws Exception {
		PCenterActivity p = openTab();
		// The first press of the right button opens the log-on form, and the second switches it to
		// registration.
		p.findViewById(R.id.button_right).performClick();
		settle();
		p.findViewById(R.id.button_right).performClick();
		settle();
		type(p, R.id.editText_user_name, "小明");
		type(p, R.id.editText_email, "ming@takeout.example");
		type(p, R.id.editText_pw, "abc123");
		type(p, R.id.editText_re_pw, "abc123");
		p.findViewById(R.id.button_reg).performClick();
		settle();
		assertTrue(PCenterActivity.isLogIn(p));
		assertEquals("ming@takeout.example", PCenterActivity.user_email);
		assertNotNull(p.findViewById(R.id.listView1));
	}

	@Test
	public void registrationIsCheckedAndRefused() throws Exception {
		PCenterActivity p = openTab();
		p.findViewById(R.id.button_right).performClick();
		settle();
		p.findViewById(R.id.button_right).performClick();
		settle();
		View reg = p.findViewById(R.id.button_reg);
		// Validation order is empty user name, email format, password mismatch, then length under
		// 6 (five characters here); only the sixth press reaches the server, which refuses an
		// email already taken.
		reg.performClick();
		assertEquals("用户名不能为空", text(p, R.id.tips));
		type(p, R.id.editText_user_name, "demo");
		type(p, R.id.editText_email, "demo");
		reg.performClick();
		assertEquals("电邮格式不正确", text(p, R.id.tips));
		type(p, R.id.editText_email, "demo@takeout.example");
		type(p, R.id.editText_pw, "12345");
		type(p, R.id.editText_re_pw, "12346");
		reg.performClick();
		assertEquals("两次输入密码不同", text(p, R.id.tips));
		type(p, R.id.editText_re_pw, "12345");
		reg.performClick();
		assertEquals("密码最少为6位的哦", text(p, R.id.tips));
		type(p, R.id.editText_pw, "123456");
		type(p, R.id.editText_re_pw, "123456");
		reg.performClick();
		settle();
		assertEquals("该电邮已被注册", text(p, R.id.tips));

		// textView2 starts Activity_Tips, built here from the recorded intent, which shows the
		// mianze string.
		p.findViewById(R.id.textView2).performClick();
		Intent terms = nextStarted();
		Activity_Tips tips = Robolectric.buildActivity(Activity_Tips.class, terms).setup().get();
		assertEquals(tips.getString(R.string.mianze), text(tips, R.id.textView1));
	}

	@Test
	public void favouriteRestaurantsAreListedOpenedAndDeleted() throws Exception {
		// Restaurant 2 is added before 1, and row 0 is restaurant 2, as the detail intent below
		// confirms.
		favourite("addFavouriteRestaurant", "restaurantID", 2);
		favourite("addFavouriteRestaurant", "restaurantID", 1);
		PCenterActivity p = openLoggedIn();
		assertEquals(2, count(p, R.id.listView1));
		View first = row(p, R.id.listView1, 0);
		assertEquals("阿香川菜馆", text(first, R.id.res_name));
		assertEquals("川菜", text(first, R.id.res_type));
		assertEquals("人均：¥25", text(first, R.id.text_persion));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.image_sun).getVisibility());
		assertEquals("粤菜快餐", text(row(p, R.id.listView1, 1), R.id.res_type));
		assertTrue(((RatingBar) first.findViewById(R.id.ratingbar)).getRating() > 0);

		first.findViewById(R.id.button_detail).performClick();
		settle();
		Intent open = nextStarted();
		assertEquals(RestaurantActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("id", 0));
		assertTrue(open.getBooleanExtra("isFavRestaurant", false));

		// The back button toggles edit mode and relabels itself; in that mode a row's detail
		// button deletes the entry instead of opening it, on the server too.
		p.findViewById(R.id.button_back).performClick();
		assertEquals("完成", text(p, R.id.button_back));
		row(p, R.id.listView1, 0).findViewById(R.id.button_detail).performClick();
		settle();
		assertEquals(1, count(p, R.id.listView1));
		assertEquals("老王茶餐厅", text(row(p, R.id.listView1, 0), R.id.res_name));
		assertEquals(1, server.accounts.get(DEMO).getJSONArray("restaurants").length());
	}

	@Test
	public void emptyListsShowTheirHints() throws Exception {
		PCenterActivity p = openLoggedIn();
		// Each list button switches the shared empty-state hint; fav3 also swaps to its pressed
		// drawable.
		assertTrue(visible(p, R.id.relativeLayout1));
		assertEquals("你可以在餐厅独立页按“别针”按钮收藏餐厅", text(p, R.id.data_is_null));
		p.findViewById(R.id.button_fav2).performClick();
		settle();
		assertEquals("你可以右上角的“+”添加你经常叫外卖的地方", text(p, R.id.data_is_null));
		p.findViewById(R.id.button_fav3).performClick();
		settle();
		assertEquals("请到精选推荐下载我们最新的推介", text(p, R.id.data_is_null));
		assertEquals(R.drawable.button_fav3_press, shadowOf(p.findViewById(R.id.button_fav3).getBackground()).getCreatedFromResId());
	}

	@Test
	public void favouritePlacesAreAddedDeletedAndSearched() throws Exception {
		favourite("addFavouriteLocation", "label", "公司", "longitude", 121.437, "latitude", 31.188);
		PCenterActivity p = openLoggedIn();
		p.findViewById(R.id.button_fav2).performClick();
		settle();
		assertEquals(1, count(p, R.id.listView2));
		assertEquals("公司", text(row(p, R.id.listView2, 0), R.id.location_name));
		// Places show as longitude,latitude, so 121.437,31.188.
		assertEquals("121.437,31.188", text(row(p, R.id.listView2, 0), R.id.location_point));

		p.findViewById(R.id.button_right).performClick();
		settle();
		// In this tab the right button starts the map in favourite mode, and the static
		// coordinates set next become the point it confirms.
		Intent pick = nextStarted();
		assertTrue(pick.getBooleanExtra("isFavLocation", false));
		WelroVik.Latitude = 31.2;
		WelroVik.Longitude = 121.45;
		GPSActivity map = Robolectric.buildActivity(GPSActivity.class, pick).setup().get();
		map.findViewById(R.id.btn_confirm).performClick();
		comeBack();
		settle();
		AlertDialog name = dialog("请输入地点名称");
		// OK with an empty name reopens the prompt under the empty-name title, whose field is then
		// filled.
		press(name, DialogInterface.BUTTON_POSITIVE);
		settle();
		name = dialog("地点名称不能为空");
		((EditText) name.findViewById(R.id.input_address)).setText("家");
		press(name, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "添加成功".equals(toast()));
		settle();
		assertEquals(2, count(p, R.id.listView2));
		// The new place is appended at index 1 as 121.45,31.2.
		assertEquals("121.45,31.2", text(row(p, R.id.listView2, 1), R.id.location_point));

		p.findViewById(R.id.button_back).performClick();
		// In edit mode, deleting row 0 removes the first place and leaves the new one.
		row(p, R.id.listView2, 0).findViewById(R.id.button_detail).performClick();
		settle();
		assertEquals(1, count(p, R.id.listView2));
		assertEquals("家", text(row(p, R.id.listView2, 0), R.id.location_name));

		// Once edit mode is left again, a click on a place switches to tab 0 and searches around
		// it: WelroVik.Latitude becomes its 31.2 and the nearby call is made.
		p.findViewById(R.id.button_back).performClick();
		((ListView) p.findViewById(R.id.listView2)).performItemClick(null, 0, 0);
		settle();
		assertEquals(0, WelroVikActivity.tabHost.getCurrentTab());
		HomeActivity home = shown();
		assertEquals(31.2, WelroVik.Latitude, 1e-6);
		assertTrue(server.calls.contains("getRestaurantIDsByCenterAndScope"));
		assertTrue(rows(home).size() > 0);
	}

	@Test
	public void myCouponsAreUsedAndDeleted() throws Exception {
		favourite("downloadCoupon", "couponID", 502);
		favourite("downloadCoupon", "couponID", 501);
		PCenterActivity p = openLoggedIn();
		p.findViewById(R.id.button_fav3).performClick();
		settle();
		assertEquals(2, count(p, R.id.listView3));
		assertEquals("免费送饮料一份", text(row(p, R.id.listView3, 0), R.id.TextView_Food));
		((ListView) p.findViewById(R.id.listView3)).performItemClick(null, 0, 0);
		// The item click records an intent that Robolectric does not run, so the coupon screen is
		// built from it.
		Activity_Coupon_Fav coupon = Robolectric.buildActivity(Activity_Coupon_Fav.class, nextStarted()).setup().get();
		settle();
		assertEquals("福临门西餐厅", text(coupon, R.id.text_restaurant));
		assertTrue(visible(coupon, R.id.button_use_coupon));
		assertFalse(visible(coupon, R.id.image_used_mark));
		// Using the coupon shows the used mark and hides the button once the success dialog
		// appears.
		coupon.findViewById(R.id.button_use_coupon).performClick();
		waitFor(() -> dialog("使用成功") != null);
		assertTrue(visible(coupon, R.id.image_used_mark));
		assertFalse(visible(coupon, R.id.button_use_coupon));

		coupon.findViewById(R.id.button_right).performClick();
		AlertDialog tels = dialog("请选择电话");
		press(tels, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CALL, nextStarted().getAction());

		p.findViewById(R.id.button_back).performClick();
		// In edit mode a row's button_dele removes the coupon here and from the account on the
		// server.
		row(p, R.id.listView3, 0).findViewById(R.id.button_dele).performClick();
		settle();
		assertEquals(1, count(p, R.id.listView3));
		assertEquals(1, server.accounts.get(DEMO).getJSONArray("coupons").length());
	}

	@Test
	public void usingAUsedCouponFails() throws Exception {
		favourite("downloadCoupon", "couponID", 503);
		PCenterActivity p = openLoggedIn();
		p.findViewById(R.id.button_fav3).performClick();
		settle();
		// The coupon is marked used on the server after the list has loaded, so the screen still
		// offers the button and only the server's refusal shows.
		favourite("useCoupon", "userCouponID", 1);
		((ListView) p.findViewById(R.id.listView3)).performItemClick(null, 0, 0);
		Activity_Coupon_Fav coupon = Robolectric.buildActivity(Activity_Coupon_Fav.class, nextStarted()).setup().get();
		settle();
		coupon.findViewById(R.id.button_use_coupon).performClick();
		waitFor(() -> dialog("使用失败，请重试！") != null);
		assertFalse(visible(coupon, R.id.image_used_mark));
	}

	@Test
	public void couponScreenWithoutACouponSaysSo() throws Exception {
		// Clearing the static coupon leaves the screen nothing to show; it reports a data error
		// and finishes on OK.
		Activity_Coupon_Fav.coupon = null;
		Activity_Coupon_Fav coupon = start(Activity_Coupon_Fav.class);
		settle();
		press(dialog("数据异常"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(coupon.isFinishing());
	}
}
