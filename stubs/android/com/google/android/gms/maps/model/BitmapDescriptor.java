// Stand-in for Google Maps' BitmapDescriptor (the Maps SDK needs the Play services app): a marker's
// image, a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDescriptor {

	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	public Drawable toDrawable(Resources resources) {
		return bitmap != null ? new BitmapDrawable(resources, bitmap) : resources.getDrawable(resourceId);
	}
}
