/*
 * Runs the app's start-up under Robolectric with native graphics and reports the first screen in
 * two ways: as text on standard output and as target/start.png. The text lists the tab labels,
 * then the visible text and list sizes of the main window, of each dialog still showing and of the
 * latest popup, all through the recursive print. The picture stacks the layers in the order a
 * device shows them: the main window first, then the popup at its window offset, then each dialog
 * centred over a dimmed layer.
 */
package com.welrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app as a user would (mvn test -Dtest=Start): the server stand-in, the launcher and
 * its start-up tasks; prints what the first screen shows and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppCase {
	@Test
	public void start() throws Exception {
		launch();
		settle();
		ShadowTabHost host = Shadow.extract(WelroVikActivity.tabHost);
		StringBuilder tabs = new StringBuilder();
		for (String tag : new String[] { "home", "recom", "pcenter", "setting" }) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tag));
			// Tags are read in this fixed order, and the one equal to the current tab tag is
			// wrapped in brackets, so at most one of the four labels is marked.
			tabs.append(tag.equals(WelroVikActivity.tabHost.getCurrentTabTag()) ? "[" + spec.getText() + "] " : spec.getText() + " ");
		}
		System.out.println("Tabs: " + tabs);
		System.out.println("Screen:");
		print(main.getWindow().getDecorView(), "  ");
		List<Dialog> dialogs = new ArrayList<Dialog>();
		// The shadow's list can also hold dialogs that were dismissed again, so only those still
		// showing are printed and kept for drawing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				dialogs.add(d);
				System.out.println("Dialog:");
				print(d.getWindow().getDecorView(), "  ");
			}
		}
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			System.out.println("Popup:");
			print(popup.getContentView(), "  ");
		}

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws when the width or
		// height is zero, as it would be for a window that was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (popup != null && popup.isShowing()) {
			View p = popup.getContentView().getRootView();
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p.getLayoutParams();
			canvas.save();
			// A popup window is placed by the x and y of its window layout params, so the canvas
			// is shifted by them for this one draw and then restored.
			canvas.translate(lp.x, lp.y);
			p.draw(canvas);
			canvas.restore();
		}
		for (Dialog dialog : dialogs) {
			View d = dialog.getWindow().getDecorView();
			// Each dialog first darkens everything drawn so far with black at alpha 120 of 255, so
			// two dialogs dim the screen twice.
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			canvas.save();
			// Centres the dialog: a 400-pixel-wide dialog on a 480-pixel screen is shifted by (480
			// - 400) / 2 = 40.
			canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/start.png");
	}

	/**
	 * Walks the tree depth first with the same indent at every level, so the output is flat. An
	 * invisible view hides its whole subtree, and a list prints only its adapter's row count, 0
	 * when no adapter is set.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof AbsListView) {
			Adapter a = ((AbsListView) v).getAdapter();
			System.out.println(indent + "list of " + (a == null ? 0 : a.getCount()) + " rows");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
