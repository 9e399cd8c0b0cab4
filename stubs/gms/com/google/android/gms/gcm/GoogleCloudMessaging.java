/*
 * Stand-in for Google Cloud Messaging: no registry here serves the real play-services-gcm, and
 * there is no push service to reach. register() hands out a new registration id for this app
 * instance, as the service would; no message is ever delivered through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;
	private final String package_name;
	private String registration_id;

	private GoogleCloudMessaging(Context context) {
		package_name = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context);
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("MISSING_SENDER");
		if (registration_id == null)
			registration_id = package_name + ":" + UUID.randomUUID();
		return registration_id;
	}
}
