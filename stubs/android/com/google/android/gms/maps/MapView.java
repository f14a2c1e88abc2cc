// Stand-in for Google Maps' MapView (the Maps SDK needs the Play services app): a plain renderer
// that lists each marker as a label with its icon and title. Clicking a label shows the marker's
// info window, as the InfoWindowAdapter gives it; clicking the map elsewhere reports a map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap(this);
	private final LinearLayout pins;
	private final FrameLayout infoWindow;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pins = new LinearLayout(context);
		pins.setOrientation(LinearLayout.VERTICAL);
		addView(pins);
		infoWindow = new FrameLayout(context);
		addView(infoWindow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.END));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				infoWindow.removeAllViews();
				if (map.mapClickListener != null) {
					map.mapClickListener.onMapClick(map.getCameraPosition().target);
				}
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}

	void draw() {
		pins.removeAllViews();
		infoWindow.removeAllViews();
		for (MarkerOptions options : map.markers) {
			final Marker marker = new Marker(options);
			TextView label = new TextView(getContext());
			label.setText(options.getTitle());
			if (options.getIcon() != null) {
				label.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().toDrawable(getResources()), null, null, null);
			}
			label.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showInfoWindow(marker);
				}
			});
			pins.addView(label);
		}
	}

	private void showInfoWindow(Marker marker) {
		infoWindow.removeAllViews();
		if (map.infoWindowAdapter == null) {
			return;
		}
		View window = map.infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = map.infoWindowAdapter.getInfoContents(marker);
		}
		if (window != null) {
			infoWindow.addView(window);
		}
	}
}
