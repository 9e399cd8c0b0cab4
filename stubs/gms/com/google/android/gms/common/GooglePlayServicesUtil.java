/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: no registry here serves the real
 * library. This phone always has the services, so the check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
