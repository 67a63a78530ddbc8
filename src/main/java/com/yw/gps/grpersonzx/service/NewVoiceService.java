/*
 * Offers no binder, since onBind returns null; clients reach it only by starting and stopping it.
 */
package com.yw.gps.grpersonzx.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started by Home on every resume; nothing in this part of the app asks more of it. */
public class NewVoiceService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
