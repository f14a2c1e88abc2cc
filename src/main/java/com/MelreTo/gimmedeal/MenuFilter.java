/*
 * Holds the deal filter and sort choices made in the options menu as one shared instance.
 * onMenuItemSelected turns menu ids into state, updateMenu copies that state back into the menu's
 * check marks, and reset restores the defaults. categoryNames turns a categoryId into the category
 * text that deals are matched against. Ids 4–9 are categories and 10 and 11 are the "now" and
 * "today" time filters; 0 means none is set.
 */
package com.MelreTo.gimmedeal;

import android.view.Menu;

import java.util.HashMap;

class MenuFilter {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static MenuFilter instance;
	

	// see below method for how these ids map to names
	public final HashMap<Integer, String> categoryNames;
	
	public boolean showAll;
	public boolean favoritesOnly;
	public boolean alphabetical;
	public int categoryId;
	public int timeFilterId;
	public int lastSelected;
	
	// maps category ids to names AS DEFINED ON SERVER
	private MenuFilter() {
		
		categoryNames = new HashMap<>();
		
		// below ids are truly arbitrary but must remain consistent
		// names must match server literally

		categoryNames.put(4, "Food");
		categoryNames.put(5, "Drinks");
		categoryNames.put(6, "Happy Hours");
		categoryNames.put(7, "Events");
		categoryNames.put(8, "Merchandise");
		categoryNames.put(9, "GimmeDeal");
	}

	public static MenuFilter getInstance() {
		if (instance == null) {
			instance = new MenuFilter();
			// reset is needed because showAll would otherwise start false.
			instance.reset();
		}
		return instance;
	}
	
	/**
	 * Selecting the active category clears it: Food twice gives 4, then 0. Only one category can
	 * be active.
	 */
	private void toggleCategory(int id) {
		if (categoryId == id) {
			categoryId = 0;
		} else {
			categoryId = id;
		}
		// lastSelected holds 1, 2 or 3 for the all, favorites and alphabetical items, or else the
		// category or time id.
		lastSelected = id;
	}
	
	private void toggleTimeFilter(int id) {
		if (timeFilterId == id) {
			timeFilterId = 0;
		} else {
			timeFilterId = id;
		}
		lastSelected = id;
	}

	public void onMenuItemSelected(int itemId) {
		switch (itemId) {
		
		case R.id.menuAllDeals:
			// All Deals clears every filter and the alphabetical sort in one step.
			lastSelected = 1;
			showAll = true;
			favoritesOnly = false;
			alphabetical = false;
			categoryId = 0;
			timeFilterId = 0;
			break;
		case R.id.menuFavorites:
			lastSelected = 2;
			showAll = false;
			favoritesOnly = !favoritesOnly;
			break;
		case R.id.menuAlphabetical:
			lastSelected = 3;
			alphabetical = !alphabetical;
			break;
		case R.id.menuFood:
			toggleCategory(4);
			break;
		case R.id.menuDrinks:
			toggleCategory(5);
			break;
		case R.id.menuHappyHour:
			toggleCategory(6);
			break;
		case R.id.menuEvents:
			toggleCategory(7);
			break;
		case R.id.menuMerchandise:
			toggleCategory(8);
			break;
		case R.id.menuGimmeDeals:
			toggleCategory(9);
			break;
		case R.id.menuNow:
			toggleTimeFilter(10);
			break;
		case R.id.menuToday:
			toggleTimeFilter(11);
			break;
		default:
			break;
		}
		
		// showAll is recomputed after every selection. Alphabetical alone leaves it true, while
		// favorites or any category or time filter turns it off.
		if (categoryId == 0 && timeFilterId == 0 && !favoritesOnly) {
			showAll = true;
		} else {
			showAll = false;
		}
	}
	
	public void updateMenu(Menu menu) {
		
		menu.findItem(R.id.menuAllDeals).setChecked(showAll);
		menu.findItem(R.id.menuFavorites).setChecked(favoritesOnly);
		menu.findItem(R.id.menuAlphabetical).setChecked(alphabetical);
		
		// When categoryId is 0, no category item is changed here.
		switch(categoryId) {
		case 4:
			menu.findItem(R.id.menuFood).setChecked(true);
			break;
		case 5:
			menu.findItem(R.id.menuDrinks).setChecked(true);
			break;
		case 6:
			menu.findItem(R.id.menuHappyHour).setChecked(true);
			break;
		case 7:
			menu.findItem(R.id.menuEvents).setChecked(true);
			break;
		case 8:
			menu.findItem(R.id.menuMerchandise).setChecked(true);
			break;
		case 9:
			menu.findItem(R.id.menuGimmeDeals).setChecked(true);
			break;
		}
		
		switch(timeFilterId) {
		case 10:
			menu.findItem(R.id.menuNow).setChecked(true);
			break;
		case 11:
			menu.findItem(R.id.menuToday).setChecked(true);
			break;
		}
		
	}
	
	public void reset() {
		showAll = true;
		favoritesOnly = false;
		alphabetical = false;
		categoryId = 0;
		timeFilterId = 0;
		lastSelected = 0;
	}
	
	public boolean isDefault() {
		// Unlike showAll, this also requires the alphabetical sort to be off.
		return showAll && !favoritesOnly && !alphabetical && categoryId == 0 && timeFilterId == 0;
	}
	
	

}
