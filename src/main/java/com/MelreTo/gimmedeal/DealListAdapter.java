/*
 * Backs a list view with deal rows: a caller hands it a list through setDeals, and getView fills a
 * recycled or new row for each position from that list. A row's star writes to the FavoritesStore
 * singleton. Tapping a row records the deal on MainActivity and opens WebViewController at the
 * deal's website. indexOfDeal and setHighlightedPosition let a caller find a deal by id and mark
 * its row.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.MelreTo.gimmedeal.filter.FavoritesStore;

import java.util.ArrayList;

/**
 * A row per deal: its texts and a star that keeps it among the favorites. Tapping a row visits the
 * deal's website.
 */
public class DealListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Starts empty, so getCount is 0 before setDeals; setDeals keeps the caller's list itself and
	 * does not ask the view to redraw.
	 */
	private ArrayList<DealSearchParams> deals = new ArrayList<DealSearchParams>();
	/**
	 * -1 matches no position, so no row is highlighted until setHighlightedPosition is called.
	 */
	private int highlightedPosition = -1;

	public DealListAdapter(Context context) {
		this.context = context;
	}

	public void setDeals(ArrayList<DealSearchParams> deals) {
		this.deals = deals;
	}

	public ArrayList<DealSearchParams> getDeals() {
		return deals;
	}

	// -1 when no deal has that id
	public int indexOfDeal(String dealId) {
		for (int i = 0; i < deals.size(); i++) {
			// A linear scan; when ids repeat, the first position wins.
			if (deals.get(i).getDealId().equals(dealId)) {
				return i;
			}
		}
		return -1;
	}

	public void setHighlightedPosition(int position) {
		highlightedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return deals == null ? 0 : deals.size();
	}

	@Override
	public Object getItem(int position) {
		return deals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still carries the previous deal's texts, colour, star and listeners, so
		// every one of them is set again below.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.deal_row, parent, false);
		final DealSearchParams deal = deals.get(position);

		((TextView) row.findViewById(R.id.textBusinessName)).setText(deal.getMerchant());
		((TextView) row.findViewById(R.id.textDealText)).setText(deal.getDealText());
		((TextView) row.findViewById(R.id.textTimeText)).setText(deal.getTimeText());
		((TextView) row.findViewById(R.id.textDistance)).setText(deal.getDistanceText() + " mi");
		((TextView) row.findViewById(R.id.textRating)).setText(deal.getRating() < 0 ? "" : "Rating " + deal.getRating());
		// Other positions are set back to transparent, otherwise a recycled highlighted row would
		// keep the colour.
		row.setBackgroundColor(position == highlightedPosition ? context.getResources().getColor(R.color.highlight) : Color.TRANSPARENT);

		final FavoritesStore favorites = FavoritesStore.getInstance(App.getAppContext());
		final CheckBox star = (CheckBox) row.findViewById(R.id.checkFavorite);
		star.setChecked(favorites.isFavorite(deal.getDealId()));
		star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled when the click arrives, so isChecked is the new
				// state; the setChecked above fires no OnClickListener.
				if (star.isChecked()) {
					favorites.add(deal.getDealId());
				} else {
					favorites.remove(deal.getDealId());
				}
			}
		});

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					((MainActivity) context).visitedDeal = deal.getDealId();
				}
				String website = deal.getWebsite();
				if (!website.startsWith("http")) {
					website = "http://" + website;
				}
				Intent intent = new Intent(context, WebViewController.class);
				intent.putExtra("url", website);
				context.startActivity(intent);
			}
		});
		return row;
	}
}
