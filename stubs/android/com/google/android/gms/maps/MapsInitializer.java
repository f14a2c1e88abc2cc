// Stand-in for Google Maps' MapsInitializer (the Maps SDK needs the Play services app): nothing to
// set up.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

	public static int initialize(Context context) {
		return 0;
	}
}
