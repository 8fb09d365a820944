/*
 * Robolectric tests of the home search screen and the feedback screen, each run against the test
 * server set up in AppCase. Most tests call launchHome, set a position with located when distances
 * matter and search a keyword. They then read the list through rows as name|type|price|distance
 * strings, and the expected counts and names depend on what that server returns for each keyword.
 * settle and waitFor run the main looper so background results reach the views before the asserts.
 */
package com.welrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppCase {
	/** A point in Xuhui, as if picked on the map. */
	private static void located() {
		// Sets the shared position directly, so later searches compute distances from this point
		// without a location lookup.
		WelroVik.Latitude = 31.188;
		WelroVik.Longitude = 121.437;
	}

	private static void select(HomeActivity home, int spinner, int position) throws Exception {
		((Spinner) home.findViewById(spinner)).setSelection(position);
		settle();
	}

	private static List<Float> distances(List<String> rows) {
		List<Float> d = new ArrayList<Float>();
		for (String r : rows)
			d.add(Float.valueOf(r.split("\\|")[3].replace("约", "").replace("公里", "")));
		return d;
	}

	@Test
	public void firstVisitShowsTheTipOnce() throws Exception {
		launch();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tip.isShowing());
		tip.getContentView().findViewById(R.id.btn_tips_confirm).performClick();
		assertFalse(tip.isShowing());
		assertTrue(WelroVik.getPreferenceBoolean("isNotFirstTime"));
		HomeActivity home = shown();
		// Pausing and resuming Home must not create a second tip: the latest popup is still the
		// one already dismissed.
		comeBack();
		settle();
		assertTrue(tip == shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void keywordSearchListsTheMatches() throws Exception {
		HomeActivity home = launchHome();
		// The position is set after launchHome and before the search, so the rows carry distances.
		located();
		search(home, "川菜");
		List<String> rows = rows(home);
		assertEquals(5, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("阿香川菜馆|川菜|人均:¥25|约"));
		assertTrue(visible(home, R.id.FilterBar));
		assertFalse(visible(home, R.id.without_search_history));
		// the restaurant without a position shows no distance
		assertTrue(rows.contains("东方川菜馆|川菜|人均:¥25|"));
	}

	@Test
	public void blankKeywordStartsNoSearch() throws Exception {
		HomeActivity home = launchHome();
		search(home, "   ");
		// A keyword of spaces must never reach the server's keyword query.
		assertFalse(server.calls.contains("getRestaurantIDsByKeyword"));
	}

	@Test
	public void keywordWithoutMatchShowsTheHint() throws Exception {
		HomeActivity home = launchHome();
		search(home, "火锅");
		// No match gives a toast pointing to the location search and shows the no-history view
		// instead of the filter bar.
		assertEquals("请按右上角的地球按纽开始位置搜索", toast());
		assertTrue(visible(home, R.id.without_search_history));
		assertFalse(visible(home, R.id.FilterBar));
	}

	@Test
	public void failedSearchSaysSo() throws Exception {
		HomeActivity home = launchHome();
		server.stop();
		search(home, "川菜");
		assertEquals("搜索失败", toast());
	}

	@Test
	public void distanceAndFoodFiltersCombine() throws Exception {
		HomeActivity home = launchHome();
		located();
		search(home, "漕溪路");
		// The assert pins position 2 of the distance spinner as the 1 km filter before it is
		// selected.
		assertEquals("附近1.0公里", ((Spinner) home.findViewById(R.id.distance_filter)).getItemAtPosition(2));
		select(home, R.id.distance_filter, 2);
		List<String> near = rows(home);
		// The unfiltered 漕溪路 search fills 30 rows, so fewer than 30 proves the filter removed
		// some.
		assertTrue(near.size() > 0 && near.size() < 30);
		for (float d : distances(near))
			assertTrue(d <= 1.0f);
		assertEquals("粤菜", ((Spinner) home.findViewById(R.id.food_filter)).getItemAtPosition(1));
		select(home, R.id.food_filter, 1);
		List<String> both = rows(home);
		assertTrue(both.size() > 0 && both.size() < near.size());
		for (String r : both)
			assertTrue(r, r.contains("|粤菜|") && distances(both).get(0) <= 1.0f);
		// Resetting distance to position 0 keeps the food filter, so the list grows but stays 粤菜
		// only.
		select(home, R.id.distance_filter, 0);
		assertTrue(rows(home).size() > both.size());
		for (String r : rows(home))
			assertTrue(r, r.contains("|粤菜|"));
	}

	@Test
	public void ordersSortTheResults() throws Exception {
		HomeActivity home = launchHome();
		located();
		search(home, "漕溪路");
		select(home, R.id.order_filter, 4);
		List<Float> d = distances(rows(home));
		for (int i = 1; i < d.size(); i++)
			assertTrue(d.get(i - 1) <= d.get(i));
		// Position 6 sorts by price; the loop skips rows whose price field is empty before
		// checking the first priced one.
		select(home, R.id.order_filter, 6);
		List<String> cheap = rows(home);
		// unknown prices (-1) come first, then the cheapest
		int priced = 0;
		while (cheap.get(priced).contains("||"))
			priced++;
		assertTrue(cheap.get(priced), cheap.get(priced).contains("人均:¥18"));
		// Orders 2 and 3 put restaurants with a menu, then with information, first: row 0 shows
		// the mark and row 29, the last of 30, does not.
		select(home, R.id.order_filter, 2);
		ListView list = home.findViewById(R.id.home_list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		assertEquals(android.view.View.VISIBLE, adapter.getWrappedAdapter().getView(0, null, list).findViewById(R.id.has_menu).getVisibility());
		assertEquals(android.view.View.INVISIBLE, adapter.getWrappedAdapter().getView(29, null, list).findViewById(R.id.has_menu).getVisibility());
		select(home, R.id.order_filter, 3);
		assertEquals(android.view.View.VISIBLE, adapter.getWrappedAdapter().getView(0, null, list).findViewById(R.id.has_information).getVisibility());
		assertEquals(android.view.View.INVISIBLE, adapter.getWrappedAdapter().getView(29, null, list).findViewById(R.id.has_information).getVisibility());
	}

	@Test
	public void defaultOrderBringsBackTheServerOrder() throws Exception {
		HomeActivity home = launchHome();
		located();
		search(home, "川菜");
		List<String> server = rows(home);
		select(home, R.id.order_filter, 4);
		// This shows the distance sort changed the order, so the final equality proves order 0
		// restores it rather than leaving it as it was.
		assertFalse(server.equals(rows(home)));
		select(home, R.id.order_filter, 0);
		assertEquals(server, rows(home));
	}

	@Test
	public void moreShowsTheRestAndGoes() throws Exception {
		HomeActivity home = launchHome();
		search(home, "徐汇");
		// 徐汇 matches 31 restaurants: the first page holds 30, and the more row at index 30 loads
		// the last one and disappears.
		assertEquals(30, rows(home).size());
		ListView list = home.findViewById(R.id.home_list);
		HomeListViewAdapter adapter = (HomeListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(adapter.hasMoreBtn);
		adapter.getView(30, null, list).performClick();
		assertEquals(31, rows(home).size());
		assertFalse(adapter.hasMoreBtn);
	}

	@Test
	public void exactlyThirtyHaveNoMoreRow() throws Exception {
		HomeActivity home = launchHome();
		// 漕溪路 matches exactly 30, a full page with nothing left, so no more row is added.
		search(home, "漕溪路");
		assertEquals(30, rows(home).size());
		ListView list = home.findViewById(R.id.home_list);
		assertFalse(((HomeListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).hasMoreBtn);
	}

	@Test
	public void wholeCityListOpensItsRestaurants() throws Exception {
		HomeActivity home = launchHome();
		located();
		// With isSearchNearBy set, resuming Home shows the nearby list, in which item 1 opens the
		// whole-city screen.
		WelroVik.isSearchNearBy = true;
		comeBack();
		settle();
		ListView list = home.findViewById(R.id.home_list);
		list.performItemClick(null, 1, 1);
		Intent intent = nextStarted();
		assertEquals(WholeCityActivity.class.getName(), intent.getComponent().getClassName());
		WholeCityActivity city = Robolectric.buildActivity(WholeCityActivity.class, intent).setup().get();
		settle();
		ListView cityList = city.findViewById(R.id.lv_whole_city);
		// Item 0 is not a restaurant, so getCount minus one counts the three restaurants and item
		// 1 is the first of them.
		assertEquals(3, cityList.getAdapter().getCount() - 1);
		assertEquals("全城送比萨", text(cityList.getAdapter().getView(1, null, cityList), R.id.name));
		assertTrue(server.downloads.contains("/shop/r36_tn.jpg"));
		cityList.performItemClick(null, 2, 2);
		Intent detail = nextStarted();
		assertEquals(RestaurantActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(37, detail.getIntExtra("id", 0));
		assertTrue(detail.getBooleanExtra("isWholeCity", false));
		// Tapping the title scrolls the list back to the top.
		city.findViewById(R.id.title).performClick();
		assertEquals(0, cityList.getSelectedItemPosition());
		city.findViewById(R.id.btn_back).performClick();
		assertTrue(city.isFinishing());
	}

	@Test
	public void reportingARestaurantNeedsAllThreeFields() throws Exception {
		HomeActivity home = launchHome();
		ListView list = home.findViewById(R.id.home_list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The last item of the wrapping adapter, after the restaurants, opens FeedbackActivity.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		Intent intent = nextStarted();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		((android.widget.EditText) feedback.findViewById(R.id.et_restaurant_name)).setText("新开张面馆");
		((android.widget.EditText) feedback.findViewById(R.id.et_tel)).setText("021-64001234");
		feedback.findViewById(R.id.btn_report).performClick();
		assertEquals("请填写相关内容", toast());
		((android.widget.EditText) feedback.findViewById(R.id.et_address)).setText("漕溪路1号");
		feedback.findViewById(R.id.btn_report).performClick();
		waitFor(() -> "提交餐厅成功".equals(toast()));
		assertTrue(feedback.isFinishing());
		assertEquals("新开张面馆", server.reports.get(0).getString("restaurantName"));
		// The report carries the default city id saved by launchHome.
		assertEquals(10000001, server.reports.get(0).getInt("districtID"));
	}

	@Test
	public void feedbackNeedsTextAndIsSent() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.btn_feedback).performClick();
		// Choosing feedback swaps the two buttons' backgrounds to mark the active form.
		assertEquals(R.drawable.btn_feedback_press, shadowOf(feedback.findViewById(R.id.btn_feedback).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_report_restaurant_selector, shadowOf(feedback.findViewById(R.id.btn_report_restaurant).getBackground()).getCreatedFromResId());
		assertTrue(visible(feedback, R.id.FeedbackLayout));
		assertFalse(visible(feedback, R.id.ReportLayout));
		feedback.findViewById(R.id.btn_commit).performClick();
		assertEquals("请写些什么吧", toast());
		((android.widget.EditText) feedback.findViewById(R.id.et_feedback)).setText("希望多些夜宵");
		// With the server stopped the text is sent but fails, so the screen stays open for a
		// retry.
		server.stop();
		feedback.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> "反馈失败，请重试".equals(toast()));
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void resultsExpireAfterAnHour() throws Exception {
		HomeActivity home = launchHome();
		search(home, "川菜");
		assertEquals(5, rows(home).size());
		// Moving the last search time back an hour makes the results count as expired when Home
		// resumes.
		WelroVik.initTime -= 3600 * 1000;
		comeBack();
		// Expired results are cleared on resume without a new search.
		assertEquals(0, rows(home).size());
		assertFalse(visible(home, R.id.FilterBar));
		assertTrue(visible(home, R.id.without_search_history));
	}
}
