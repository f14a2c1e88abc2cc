/*
 * Tests how DealManager parses a fetched deal list and filters it, and how MenuFilter toggles its
 * selections. Each test starts from TestSupport.freshApp at local noon, so the open and closed
 * times of the deals are known. fetch writes a JSON array, starts a refresh and waits for it to
 * finish before the manager's lists are read. MenuFilter is a singleton whose selections carry
 * from one call to the next within a test. Picking the same item a second time turns it off again,
 * and the filter steps below depend on that.
 */
package com.MelreTo.gimmedeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.MelreTo.gimmedeal.filter.FavoritesStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DealManagerTest {

	@Before
	public void setUp() throws Exception {
		// noon on the local clock, so that "now" and "today" are known
		TestSupport.freshApp(12);
	}

	@After
	public void tearDown() {
		TestSupport.restoreTimeZone();
	}

	/**
	 * Writes the deals for the refresh to read and requires refreshIfConnected to report that it
	 * started. A test run without a network therefore fails here instead of asserting on empty
	 * lists. It then blocks until isFetching is false, because the refresh finishes
	 * asynchronously.
	 */
	private static DealManager fetch(JSONArray deals) throws Exception {
		TestSupport.writeDeals(deals);
		final DealManager manager = DealManager.getInstance();
		assertTrue(manager.refreshIfConnected());
		TestSupport.idleUntil(() -> !manager.isFetching());
		return manager;
	}

	/**
	 * Keeps the list order, so an assertEquals on the result checks the order as well as which
	 * deals are present.
	 */
	private static List<String> ids(List<DealSearchParams> deals) {
		List<String> ids = new ArrayList<String>();
		for (DealSearchParams deal : deals) {
			ids.add(deal.getDealId());
		}
		return ids;
	}

	/**
	 * Linear search that gives null when no deal has the id; the tests use that null to show a
	 * deal was dropped while parsing.
	 */
	private static DealSearchParams byId(List<DealSearchParams> deals, String id) {
		for (DealSearchParams deal : deals) {
			if (deal.getDealId().equals(id)) {
				return deal;
			}
		}
		return null;
	}

	@Test
	public void parsingSkipsClosedPlacesAndSetsDayTextsAndNearby() throws Exception {
		// A radius of 10 miles limits getNearbyDeals; 0.16 degrees of latitude is about 11 miles,
		// so the "eleven" deal falls outside it.
		TestSupport.prefs().edit().putInt("food_radius", 10).commit();
		DealManager manager = fetch(new JSONArray()
				.put(TestSupport.deal("every", "A", "Food", 40.0, -100.0))
				.put(TestSupport.days(TestSupport.deal("today", "B", "Food", 40.01, -100.0), TestSupport.today(true)))
				.put(TestSupport.days(TestSupport.deal("other", "C", "Food", 40.02, -100.0), TestSupport.today(false)))
				.put(TestSupport.deal("closed", "D", "Food", 40.0, -100.0).put("PLACE_ID", "closed"))
				.put(TestSupport.deal("eleven", "E", "Food", 40.16, -100.0))
				.put(TestSupport.deal("unplaced", "H", "Food", 40.0, -100.0).put("LAT", "n/a"))
				.put(TestSupport.deal("nowhere", "F", "Food", 0, 0).put("LAT", "").put("LON", ""))
				.put(TestSupport.deal("odd", "G", "Food", 40.03, -100.0).put("ZIP_CODE", "n/a").put("PLACE_RATING", "none")));

		// Eight deals go in and six come out: the one at the "closed" place is dropped, and so is
		// the one whose latitude is "n/a". The one with empty coordinates is kept.
		List<DealSearchParams> all = manager.getAllDeals();
		assertEquals(6, all.size());
		assertNull(byId(all, "closed"));
		assertNull(byId(all, "unplaced"));
		assertEquals("Every Day: 11:00 AM - 02:00 PM", byId(all, "every").getTimeText());
		// The status indicator is 2 for an every-day deal, 1 for one that runs today and 0 for one
		// on other days.
		assertEquals(2, byId(all, "every").getStatusIndicator());
		assertEquals("Today : 11:00 AM - 02:00 PM", byId(all, "today").getTimeText());
		assertEquals(1, byId(all, "today").getStatusIndicator());
		assertEquals(0, byId(all, "other").getStatusIndicator());
		// 11 miles is beyond the 10-mile radius; a deal without coordinates is always nearby
		assertEquals(List.of("nowhere", "every", "today", "other", "odd"), ids(manager.getNearbyDeals()));
		assertNull(byId(all, "nowhere").getLocation());
		assertEquals("0.0", byId(all, "nowhere").getDistanceText());
		// A PLACE_RATING of "none" gives a rating of -1; the delta of 0 asks for an exact match.
		assertEquals(-1, byId(all, "odd").getRating(), 0);
	}

	@Test
	public void filterDealsByTimeCategoryAndName() throws Exception {
		DealManager manager = fetch(new JSONArray()
				.put(TestSupport.deal("now", "Zed", "Food", 40.0, -100.0).put("START_TIME", "11:00 AM").put("END_TIME", "01:00 PM"))
				.put(TestSupport.deal("later", "Amy", "Drinks", 40.01, -100.0).put("START_TIME", "01:00 PM").put("END_TIME", "03:00 PM"))
				// running past midnight, into tomorrow morning
				.put(TestSupport.deal("overnight", "Bob", "Food", 40.02, -100.0).put("START_TIME", "11:00 AM").put("END_TIME", "10:00 AM"))
				.put(TestSupport.days(TestSupport.deal("tomorrow", "Cal", "Events", 40.03, -100.0), TestSupport.today(false))));
		FavoritesStore favorites = FavoritesStore.getInstance(RuntimeEnvironment.getApplication());
		MenuFilter filter = MenuFilter.getInstance();

		// At noon, "now" (11 AM to 1 PM) and "overnight" (11 AM to 10 AM the next day) are
		// running, while "later" has not started yet.
		filter.onMenuItemSelected(R.id.menuNow);
		assertEquals(List.of("now", "overnight"), ids(manager.filterDeals(filter, false, favorites)));

		filter.onMenuItemSelected(R.id.menuToday);
		assertEquals(List.of("now", "later", "overnight"), ids(manager.filterDeals(filter, false, favorites)));

		// Picking Today a second time clears it before Food is chosen, so only the category limits
		// the result.
		filter.onMenuItemSelected(R.id.menuToday);
		filter.onMenuItemSelected(R.id.menuFood);
		assertEquals(List.of("now", "overnight"), ids(manager.filterDeals(filter, true, favorites)));

		filter.onMenuItemSelected(R.id.menuFood);
		// Clearing Food and choosing Alphabetical sorts by business name: Amy, Bob, Cal, Zed. The
		// "tomorrow" deal shows up because no time filter is left on.
		filter.onMenuItemSelected(R.id.menuAlphabetical);
		assertEquals(List.of("later", "overnight", "tomorrow", "now"), ids(manager.filterDeals(filter, false, favorites)));

		// at 1 AM the deal that started yesterday at 11 AM is still running
		TestSupport.atLocalHour(1);
		// Treated as a deal from the day before, the overnight deal still counts as running at 1
		// AM. "now" ended at 1 PM.
		filter.onMenuItemSelected(R.id.menuNow);
		assertEquals(List.of("overnight"), ids(manager.filterDeals(filter, false, favorites)));
	}

	@Test
	public void menuFilterTogglesAndTellsWhenAllIsShown() {
		MenuFilter filter = MenuFilter.getInstance();
		assertTrue(filter.isDefault());

		filter.onMenuItemSelected(R.id.menuDrinks);
		filter.onMenuItemSelected(R.id.menuEvents);
		assertEquals(7, filter.categoryId);
		assertFalse(filter.showAll);
		// Picking Events again brings categoryId back to 0 and sets showAll back to true.
		filter.onMenuItemSelected(R.id.menuEvents);
		assertEquals(0, filter.categoryId);
		assertTrue(filter.showAll);

		// alphabetical keeps showAll, but is no longer the default
		filter.onMenuItemSelected(R.id.menuAlphabetical);
		assertTrue(filter.showAll);
		assertFalse(filter.isDefault());

		// Favorites plus Now clears showAll, and All deals then returns the whole filter to its
		// default.
		filter.onMenuItemSelected(R.id.menuFavorites);
		filter.onMenuItemSelected(R.id.menuNow);
		assertFalse(filter.showAll);
		filter.onMenuItemSelected(R.id.menuAllDeals);
		assertTrue(filter.isDefault());
	}
}
