package com.MelreTo.gimmedeal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Does the phone's part: launches SplashScreen, follows it to MainActivity, runs the main looper
 * until the deals arrive from the deal server, and prints what the list shows. Run with
 * mvn test -Dtest=StartApp, with the deal server running (see README.md).
 */
@RunWith(AppTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listViewDeals);
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ListAdapter deals = list.getAdapter();
		System.out.println("MainActivity's deal list:");
		for (int i = 0; deals != null && i < deals.getCount(); i++) {
			DealSearchParams deal = (DealSearchParams) deals.getItem(i);
			System.out.println(deal.getMerchant() + " | " + deal.getDealText() + " | " + deal.getTimeText() + " | "
					+ deal.getDistanceText() + " mi");
		}
	}
}
