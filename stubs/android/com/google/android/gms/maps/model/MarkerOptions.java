// Stand-in for Google Maps' MarkerOptions (the Maps SDK needs the Play services app).
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private BitmapDescriptor icon;
	private String title;
	private String snippet;
	private LatLng position;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	/**
	 * Kept but never read; the real MarkerOptions also offers getPosition().
	 */
	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
