package com.MelreTo.gimmedeal;

import java.util.ArrayList;

/**
 * Told by DealManager when a fetch starts, when deals arrive and when a filter changes them.
 */
public interface DealsListener {

	public void onRefresh();

	public void onDealsLoaded(ArrayList<DealSearchParams> deals);

	public void onDealsChanged(ArrayList<DealSearchParams> deals);
}
