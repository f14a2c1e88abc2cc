// Stand-in for Google Maps' GoogleMap (the Maps SDK needs the Play services app): it keeps the
// markers and the camera, and its MapView draws them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final MapView view;
	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	InfoWindowAdapter infoWindowAdapter;
	OnMapClickListener mapClickListener;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		markers.add(options);
		view.draw();
		return new Marker(options);
	}

	public void clear() {
		markers.clear();
		view.draw();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target != null ? update.target : camera.target, update.zoom);
	}

	/**
	 * Jumps to the update and calls onFinish before returning, ignoring the duration; Google Maps
	 * animates over that time and calls onFinish when done.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	// the stand-in draws no location layer
	public void setMyLocationEnabled(boolean enabled) {
	}
}
