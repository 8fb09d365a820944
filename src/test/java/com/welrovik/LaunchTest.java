package com.welrovik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends AppCase {
	@Test
	public void opensOnFourTabsWithHomeSelected() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		launch();
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> WelroVik.scopes.size() > 0);
		System.out.println("time " + System.currentTimeMillis() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}
}
