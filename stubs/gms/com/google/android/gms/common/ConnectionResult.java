/*
 * Stand-in for Google Play services' ConnectionResult: no registry here serves the real library.
 * Only the member the app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
