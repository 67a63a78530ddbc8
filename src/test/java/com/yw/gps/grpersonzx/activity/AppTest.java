/*
 * Gives every test a running server and a clean state. Before each test it takes the application,
 * starts the server on the port of the app's web service address and empties the shared device
 * list. After each test it stops the server.
 */
package com.yw.gps.grpersonzx.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.yw.gps.grpersonzx.R;

import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PlatformServer;

/** Runs the app against the stand-in platform server, fresh from its data file for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	private PlatformServer server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new PlatformServer(Paths.get("stubs/devices.properties"), Paths.get("stubs/ads"));
		// Taking the port from R.string.web_service_url keeps the server where WebService sends
		// its requests.
		server.start(URI.create(app.getString(R.string.web_service_url)).getPort());
		// The device list is static, so entries added by an earlier test would survive without
		// this loop.
		JSONArray devices = com.yw.gps.util.Application.GetDeviceListArray();
		while (devices.length() > 0) {
			devices.remove(0);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A fresh server from the data file, which knows no command sent before. */
	void restartServer() throws Exception {
		stopServer();
		startServer();
	}

	/** Leaves the state that the login screen leaves behind. */
	void login(int loginType, int device, String name, int model) {
		// commit writes at once, so an activity built right after reads these values through
		// AppData.
		app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putInt("LoginType", loginType)
				.putInt("SelectedDevice", device).putString("SelectedDeviceName", name)
				.putInt("SelectedDeviceModel", model).commit();
	}

	/** Runs the main looper until the condition holds, for up to 20 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Worker threads post their replies to the main looper, which runs them only when it
			// is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met at the last moment
			// still passes; fail throws an AssertionError.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
