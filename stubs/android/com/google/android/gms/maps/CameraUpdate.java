// Stand-in for Google Maps' CameraUpdate (the Maps SDK needs the Play services app): a new target,
// or none to keep the current one, and a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
