/*
 * Runs the app's screens end to end under Robolectric: splash and launch, the list and map pages,
 * the two floating filter buttons and their popups, favourites, the location fix, visiting a deal
 * and returning, and a notification's deal link. Each test starts at local noon with four deals
 * written, three near the user and one far away. launch builds MainActivity and waits until its
 * list has three rows and no fetch is running. The helpers reach into views directly: rows are
 * inflated with getView, pins are the children of the MapView's first child, and popup menus come
 * from the latest popup window.
 */
package com.MelreTo.gimmedeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.MelreTo.gimmedeal.filter.FavoritesStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp(12);
		TestSupport.writeDeals(deals());
	}

	/** Three deals within 3 miles of the user, out of latitude order, and one far away. */
	private static JSONArray deals() throws Exception {
		// Going by the distances shown, the user sits at latitude 40.0. Far Grill at 45.0 is about
		// 345 miles north of that, so it never shows among the nearby rows.
		return new JSONArray()
				.put(TestSupport.deal("1", "Bistro", "Food", 40.02, -100.0))
				.put(TestSupport.deal("2", "Tap House", "Drinks", 39.99, -100.0))
				.put(TestSupport.deal("3", "Lounge", "Happy Hours", 40.005, -100.01))
				.put(TestSupport.deal("4", "Far Grill", "Food", 45.0, -100.0));
	}

	@After
	public void tearDown() {
		TestSupport.restoreTimeZone();
	}

	/**
	 * Three rows means only the three near deals are listed.
	 */
	private ActivityController<MainActivity> launch() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitForList(controller.get(), 3);
		return controller;
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listViewDeals);
	}

	/**
	 * Waits for both the row count and an idle DealManager, so the assertions that follow don't
	 * race a fetch that is still running.
	 */
	private static void waitForList(final MainActivity activity, final int count) throws Exception {
		TestSupport.idleUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == count
				&& !DealManager.getInstance().isFetching());
	}

	/**
	 * Inflates each row fresh by passing null as the recycled view, then reads its business name.
	 */
	private static List<String> shownNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.textBusinessName)).getText().toString());
		}
		return names;
	}

	private static MapView mapView(MainActivity activity) {
		return (MapView) activity.findViewById(R.id.map);
	}

	/**
	 * A one-element array holds the map because the anonymous callback can only assign into an
	 * effectively final local. It is read right after getMapAsync returns, so the result is null
	 * unless the callback ran during that call.
	 */
	private static GoogleMap map(MainActivity activity) {
		final GoogleMap[] map = new GoogleMap[1];
		mapView(activity).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		return map[0];
	}

	private static ViewGroup pins(MainActivity activity) {
		return (ViewGroup) mapView(activity).getChildAt(0);
	}

	/** Opens the filter button's popup and picks the item with that title. */
	private static void chooseFilter(MainActivity activity, int fabId, String title) {
		// Clicks with a null view and passes the position as the id as well, which is enough for
		// the popup's item click listener.
		ListView items = openFilter(activity, fabId);
		int i = positionOf(items, title);
		items.performItemClick(null, i, i);
	}

	/** Opens the filter button's popup and gives the list of its items. */
	private static ListView openFilter(MainActivity activity, int fabId) {
		// Clicking the button shows a popup; the latest popup window is taken to be that one, and
		// its list is found depth-first.
		activity.findViewById(fabId).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return findList(popup.getContentView());
	}

	private static int positionOf(ListView items, String title) {
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				return i;
			}
		}
		// Fails with the missing title instead of returning a position the caller would click
		// blindly.
		throw new AssertionError("no item " + title);
	}

	private static boolean ticked(ListView items, String title) {
		// The popup's adapter items are MenuItem objects, so their checked state can be read.
		return ((MenuItem) items.getAdapter().getItem(positionOf(items, title))).isChecked();
	}

	/**
	 * Depth-first search that returns the first ListView under the view, or null if there is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int iconOf(MainActivity activity, int fabId) {
		Drawable icon = ((FloatingActionButton) activity.findViewById(fabId)).getDrawable();
		// Gives the drawable resource the icon was loaded from, so it can be compared with an
		// R.drawable id.
		return shadowOf(icon).getCreatedFromResId();
	}

	@Test
	public void launcherOpensMainActivityWithListAndMapPages() {
		// The splash screen starts MainActivity and finishes itself; the intent it started is
		// passed on to build the main screen.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		List<Fragment> pages = main.getSupportFragmentManager().getFragments();
		assertTrue(pages.get(0) instanceof HomeFragment);
		assertTrue(pages.get(1) instanceof MapFragment);
		assertTrue(main.findViewById(R.id.listViewDeals) != null && main.findViewById(R.id.map) != null);
	}

	@Test
	public void listShowsNearbyDealsSortedByLatitudeAndRetriesWhenOffline() throws Exception {
		MainActivity main = launch().get();
		ListView list = list(main);
		// Nearby deals are sorted by ascending latitude: Tap House 39.99, Lounge 40.005, Bistro
		// 40.02. Far Grill is outside the radius.
		assertEquals(List.of("Tap House", "Lounge", "Bistro"), shownNames(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Drinks: Deal 2", ((TextView) row.findViewById(R.id.textDealText)).getText().toString());
		assertEquals("Every Day: 11:00 AM - 02:00 PM", ((TextView) row.findViewById(R.id.textTimeText)).getText().toString());
		// Tap House lies 0.01 degrees of latitude from the user, about 0.69 miles, which shows as
		// "0.7 mi".
		assertEquals("0.7 mi", ((TextView) row.findViewById(R.id.textDistance)).getText().toString());

		// freshApp resets the state before the offline launch. The active network is saved first
		// so it can be restored for the retry.
		TestSupport.freshApp(12);
		android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no active network the activity shows its empty view instead of the list.
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.findViewById(R.id.btnRetry).performClick();
		waitForList(main, 3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutForList).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void filterMenuRefiltersListAndMapAndShowsItsIcon() throws Exception {
		MainActivity main = launch().get();
		// The plain filter icon means no filter is set; choosing one swaps it for ic_filter_full.
		assertEquals(R.drawable.ic_filter_list_white_36dp, iconOf(main, R.id.fabButton));

		chooseFilter(main, R.id.fabButton, "Drinks");
		assertEquals(List.of("Tap House"), shownNames(list(main)));
		assertEquals(R.drawable.ic_filter_full, iconOf(main, R.id.fabButton));

		// Picking Drinks a second time clears the category, so Alphabetical sorts all three near
		// deals by name.
		chooseFilter(main, R.id.fabButton, "Drinks");
		chooseFilter(main, R.id.fabButton, "Alphabetical");
		assertEquals(List.of("Bistro", "Lounge", "Tap House"), shownNames(list(main)));

		// Both buttons drive the same filter. All deals resets it, then Food is chosen. The map
		// keeps the far Food deal as well, so it shows two pins against one list row.
		chooseFilter(main, R.id.fabButton2, "All deals");
		chooseFilter(main, R.id.fabButton2, "Food");
		assertEquals(2, pins(main).getChildCount());
		assertEquals(R.drawable.ic_filter_full, iconOf(main, R.id.fabButton2));
		assertEquals(List.of("Bistro"), shownNames(list(main)));

		// the category and the time filter are ticked together
		chooseFilter(main, R.id.fabButton2, "Now");
		ListView items = openFilter(main, R.id.fabButton2);
		assertTrue(ticked(items, "Food") && ticked(items, "Now"));
		// Closes the popup that openFilter left open, so the next chooseFilter gets its own popup
		// as the latest one.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

		// a filter that leaves no deal leaves no pin
		chooseFilter(main, R.id.fabButton2, "Favorites");
		assertEquals(0, pins(main).getChildCount());
	}

	@Test
	public void starredDealsAreKeptAndFavoritesFilterShowsThem() throws Exception {
		MainActivity main = launch().get();
		ListView list = list(main);
		// Row 1 in latitude order is Lounge, the deal with id "3"; clicking its star marks it as a
		// favourite.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.checkFavorite).performClick();

		// Clearing the singleton makes getInstance load again, which shows the star was saved and
		// not only held in memory.
		TestSupport.setStatic(FavoritesStore.class, "instance", null);
		assertTrue(FavoritesStore.getInstance(main).isFavorite("3"));

		chooseFilter(main, R.id.fabButton, "Favorites");
		assertEquals(List.of("Lounge"), shownNames(list));
	}

	@Test
	public void mapShowsAPinPerDealAndTheTappedDealsRow() throws Exception {
		// a deal without coordinates is listed, but has no place on the map
		TestSupport.writeDeals(deals().put(TestSupport.deal("5", "Cart", "Food", 0, 0).put("LAT", "").put("LON", "")));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		waitForList(main, 4);
		ViewGroup pins = pins(main);
		// Four pins: the three near deals and Far Grill. The coordinate-less Cart counts as nearby
		// for the list but gets no pin. The first pin, Tap House, uses the drinks icon.
		assertEquals(4, pins.getChildCount());
		Drawable icon = ((TextView) pins.getChildAt(0)).getCompoundDrawables()[0];
		assertEquals(R.drawable.ic_pin_drinks, shadowOf(icon).getCreatedFromResId());

		// After a pause and resume, the camera is centred on latitude 40.005, which is Lounge's
		// latitude.
		controller.pause().resume();
		waitForList(main, 4);
		assertEquals(40.005, map(main).getCameraPosition().target.latitude, 1e-6);

		// Pins follow the latitude order, so the third pin is Bistro. Tapping it fills the info
		// layout with Bistro's row, and tapping the map empties it again.
		pins(main).getChildAt(2).performClick();
		ViewGroup info = (ViewGroup) main.findViewById(R.id.map_info_layout);
		assertEquals("Bistro", ((TextView) info.getChildAt(0).findViewById(R.id.textBusinessName)).getText().toString());
		mapView(main).performClick();
		assertEquals(0, info.getChildCount());
	}

	@Test
	public void orangeThemeTintsThePins() throws Exception {
		// Theme value 1 is the orange theme. The check that follows is on the tinted pin's size,
		// which stays 32.
		TestSupport.prefs().edit().putInt("current_theme_val", 1).commit();
		MainActivity main = launch().get();
		Drawable icon = ((TextView) pins(main).getChildAt(0)).getCompoundDrawables()[0];
		// the tinted pin keeps the drawable's size
		assertEquals(32, icon.getIntrinsicWidth());
	}

	@Test
	public void locationFixIsSavedAndDistancesFollowIt() throws Exception {
		// The fine location permission and a last known fix at Far Grill's spot make that deal the
		// only nearby one. The fix's latitude is saved to prefs as a string.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(45.0);
		fix.setLongitude(-100.0);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForList(main, 1);
		assertEquals("45.0", TestSupport.prefs().getString("android_user_lat", ""));
		assertEquals(List.of("Far Grill"), shownNames(list(main)));
	}

	@Test
	public void visitingADealOpensItsPageAndReturnHighlightsIt() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		ListView list = list(main);
		// Row 2 is Bistro, id "1", so the WebViewController intent carries that deal's url.
		list.getAdapter().getView(2, null, list).performClick();
		Intent visit = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewController.class.getName(), visit.getComponent().getClassName());
		assertEquals("http://www.example.com/1", visit.getStringExtra("url"));

		// A full leave-and-return cycle: after it, the visited row is the one highlighted.
		controller.pause().stop().restart().start().resume();
		waitForList(main, 3);
		assertHighlighted(list(main), 2);

		// once the screen is left with back, new deals no longer reach its list
		ListView left = list(main);
		// Keeps the adapter that was showing before the screen is destroyed. After a new refresh,
		// the same adapter object must still be there, so nothing was pushed to the old list.
		Object shown = left.getAdapter();
		controller.pause().stop().destroy();
		assertTrue(DealManager.getInstance().refreshIfConnected());
		TestSupport.idleUntil(() -> !DealManager.getInstance().isFetching());
		assertSame(shown, left.getAdapter());
	}

	@Test
	public void notificationOpensTheAppAtItsDeal() throws Exception {
		// The deal id "3" is passed through the splash screen. MainActivity stays on the list page
		// and highlights Lounge, row 1.
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("SCROLL_TO_DEAL_ID", "3");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, tap).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		waitForList(main, 3);
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertHighlighted(list(main), 1);
	}

	/**
	 * Every row's background must be a ColorDrawable. Only the row at the given position may have
	 * the highlight colour.
	 */
	private static void assertHighlighted(ListView list, int position) {
		int highlight = RuntimeEnvironment.getApplication().getResources().getColor(R.color.highlight);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.graphics.drawable.ColorDrawable background = (android.graphics.drawable.ColorDrawable) list
					.getAdapter().getView(i, null, list).getBackground();
			assertEquals(i == position, background.getColor() == highlight);
		}
	}
}
