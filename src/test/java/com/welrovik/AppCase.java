package com.welrovik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovik.stub.StubServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the server stand-in for each test, points the JVM's proxy at it and grants the
 * manifest's permissions, as the installer would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AppCase {
	protected StubServer server;
	protected WelroVikActivity main;
	private Map<String, ActivityController<? extends Activity>> tabs = new HashMap<String, ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> shownTab;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		// HttpURLConnection follows these properties, so every plain-http request goes to
		// StubServer whatever host the app names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Application app = RuntimeEnvironment.getApplication();
		// Granted so permission checks succeed as they would on an installed app.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopServer() {
		// Also runs after tests that stopped the server themselves to make requests fail.
		server.stop();
	}

	/**
	 * Starts the launcher and shows its current tab. Robolectric's TabHost keeps the tab specs but
	 * starts no tab activity, so this plays the platform's part: each tab's activity is created
	 * on first selection as a child of the launcher, its window shown in the tab content, and the
	 * tab left is paused.
	 */
	protected WelroVikActivity launch() {
		main = Robolectric.buildActivity(WelroVikActivity.class).setup().get();
		// The listener is set after setup, so the first tab, already selected in onCreate, is
		// shown by the call below.
		WelroVikActivity.tabHost.setOnTabChangedListener(tag -> showTab(tag));
		showTab(WelroVikActivity.tabHost.getCurrentTabTag());
		return main;
	}

	/** Launches as a returning user who chose Shanghai, once the cities and food styles are in. */
	protected HomeActivity launchHome() throws Exception {
		// Stored before launch so the screens find a chosen city and a returning user when they
		// start.
		WelroVik.savePreference("isSetDefaultCity", true);
		WelroVik.savePreference("defaultCityName", "上海");
		WelroVik.savePreference("defaultCityId", 10000001);
		WelroVik.savePreference("isNotFirstTime", true);
		launch();
		// Cities and food styles arrive from the server in the background; waiting for both keeps
		// tests from racing the start.
		waitFor(() -> WelroVik.foods.size() > 0 && WelroVik.scopes.size() > 0);
		return shown();
	}

	/** Types the keyword into Home's search box and presses search. */
	protected static void search(HomeActivity home, String keyword) throws Exception {
		((TextView) home.findViewById(R.id.search_box)).setText(keyword);
		home.findViewById(R.id.btn_search).performClick();
		settle();
	}

	/** The restaurant rows Home shows, each as "name|type|price|distance". */
	protected static java.util.List<String> rows(HomeActivity home) {
		ListView list = home.findViewById(R.id.home_list);
		HomeListViewAdapter adapter = (HomeListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		java.util.List<String> rows = new java.util.ArrayList<String>();
		// In nearby mode the adapter's first row is skipped.
		for (int i = adapter.isNearByMode ? 1 : 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// The first row without a visible distance view ends the list. A restaurant without a
			// position still has the view, with empty text.
			if (row.findViewById(R.id.distance) == null || row.findViewById(R.id.distance).getVisibility() != View.VISIBLE)
				break;
			rows.add(text(row, R.id.name) + "|" + text(row, R.id.type) + "|" + text(row, R.id.price) + "|" + text(row, R.id.distance));
		}
		return rows;
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Selects a tab as a tap on it would, and returns its activity. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(int index) {
		// Goes through the tab host so the listener set in launch shows the tab, as a tap would.
		WelroVikActivity.tabHost.setCurrentTab(index);
		return (T) shownTab.get();
	}

	/** The activity of the tab shown. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T shown() {
		return (T) shownTab.get();
	}

	/** Leaves the shown tab's activity and comes back to it, as when another screen was on top. */
	protected void comeBack() {
		// Runs onPause and onResume only, without stopping the activity.
		shownTab.pause();
		shownTab.resume();
	}

	private void showTab(String tag) {
		// Selecting the tab already shown does nothing.
		if (shownTab != null && shownTab == tabs.get(tag))
			return;
		// The tab being left is paused, as the platform does.
		if (shownTab != null)
			shownTab.pause();
		ActivityController<? extends Activity> c = tabs.get(tag);
		if (c == null) {
			// The class comes from the tab spec's intent, so each tab gets the activity addTab
			// gave it.
			ShadowTabHost host = Shadow.extract(WelroVikActivity.tabHost);
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tag));
			Intent intent = spec.getContentAsIntent();
			try {
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// mParent is set on the Activity and its shadow both, so getParent() and isChild() see
			// the launcher.
			ReflectionHelpers.setField(c.get(), "mParent", main);
			shadowOf(c.get()).setParent(main);
			// Built only on first selection and kept in tabs; later selections just resume it.
			c.create().start().postCreate(null).resume();
			tabs.put(tag, c);
		} else {
			c.resume();
		}
		FrameLayout content = main.findViewById(android.R.id.tabcontent);
		// Only the shown tab's window stays in the content, so lookups through the launcher find
		// only that tab's views.
		content.removeAllViews();
		content.addView(c.get().getWindow().getDecorView());
		shownTab = c;
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline, because real background threads do the work; each idleFor advances
		// the main looper's clock by 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not met in time");
			// Gives the background threads time before the next idle.
			Thread.sleep(10);
		}
	}

	/** Lets the background tasks finish and the main looper handle what they posted. */
	protected static void settle() throws Exception {
		// Thirty rounds of idle plus a 20 ms sleep, about 600 ms, let tasks finish and post; the
		// last idle handles what the final sleep let in.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The showing alert whose title or message contains the text, or null. */
	protected static AlertDialog dialog(String text) {
		// String.valueOf keeps a missing title or message from throwing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				ShadowAlertDialog s = Shadow.extract(d);
				if (String.valueOf(s.getTitle()).contains(text) || String.valueOf(s.getMessage()).contains(text))
					return (AlertDialog) d;
			}
		}
		return null;
	}

	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idles so whatever the click posted has run before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent nextStarted() {
		// Each call takes the next intent off the application's queue of started activities.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
