/*
 * Gives each store item an ImageView row that shows the item's bitmap, with a click that starts an
 * ACTION_VIEW intent on the item's title parsed as a URI.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A row per store item, showing its image; tapping it opens the item's link.
 */
public class ShopAdapter extends ArrayAdapter<StoreItem> {

	public ShopAdapter(Context context, ArrayList<StoreItem> items) {
		// Resource 0 is never inflated, since getView builds its own rows.
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView row = convertView != null ? (ImageView) convertView : new ImageView(getContext());
		final StoreItem item = getItem(position);
		row.setImageBitmap(item.getImage());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getTitle())));
			}
		});
		return row;
	}
}
