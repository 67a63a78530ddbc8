/*
 * Reads login state from the private preferences file "AppData". Every getter returns a fixed
 * default when its key is missing, so before any login the device is 0, the name is empty and the
 * time zone is "8". The monitor phone is the only key this class writes; the others are only read
 * here.
 */
package com.yw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in state that the login screen leaves behind, kept in SharedPreferences.
 */
public class AppData {
	private final SharedPreferences preferences;

	private AppData(Context context) {
		// The application context is used, so an instance never holds on to an Activity.
		preferences = context.getApplicationContext().getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	/** SharedPreferences keeps its own copy in memory, so each call reads the same state. */
	public static AppData GetInstance(Context context) {
		return new AppData(context);
	}

	public int getSelectedDevice() {
		return preferences.getInt("SelectedDevice", 0);
	}

	public String getSelectedDeviceName() {
		return preferences.getString("SelectedDeviceName", "");
	}

	public int getSelectedDeviceModel() {
		return preferences.getInt("SelectedDeviceModel", 0);
	}

	public int getLoginType() {
		return preferences.getInt("LoginType", 0);
	}

	public int getMapType() {
		return preferences.getInt("MapType", 0);
	}

	/** The ads as "image,link|image,link". */
	public String getAd() {
		return preferences.getString("Ad", "");
	}

	public String getTimeZone() {
		return preferences.getString("TimeZone", "8");
	}

	public String getAlarmSet() {
		return preferences.getString("AlarmSet", "");
	}

	public String getMonitorPhone() {
		return preferences.getString("MonitorPhone", "");
	}

	public void setMonitorPhone(String monitorPhone) {
		// apply writes to disk in the background but changes the in-memory value at once, so a
		// getter called right after sees the new number.
		preferences.edit().putString("MonitorPhone", monitorPhone).apply();
	}
}
