// Stand-in for Google Maps' CameraPosition (the Maps SDK needs the Play services app): where the
// camera looks, and how near.
package com.google.android.gms.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
