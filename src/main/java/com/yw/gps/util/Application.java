/*
 * One static JSONArray is shared across the whole process; it is never replaced, so callers change
 * it in place through the returned reference.
 */
package com.yw.gps.util;

import org.json.JSONArray;

/**
 * The application class: holds the device list that the login screen loads.
 */
public class Application extends android.app.Application {
	private static final JSONArray deviceListArray = new JSONArray();

	/** The devices, each an object with at least id and model; empty until something fills it. */
	public static JSONArray GetDeviceListArray() {
		return deviceListArray;
	}
}
