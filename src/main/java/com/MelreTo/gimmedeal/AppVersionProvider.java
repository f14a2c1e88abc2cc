/*
 * Reads the installed package's versionCode from the package manager, using the Context given at
 * construction on every call.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionProvider {

	private Context context;

	public AppVersionProvider(Context context) {
		this.context = context;
	}

	// the manifest's versionCode, 0 when the package can't be read
	public int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
