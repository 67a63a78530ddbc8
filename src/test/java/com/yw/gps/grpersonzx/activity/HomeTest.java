/*
 * Drives Home through its controller. Each test stores a login, sometimes fills the device list,
 * then opens a fresh Home. The tests check the grid and the services started on resume. They also
 * check the status and ad bars filled from server replies, the screen each entry starts, the
 * logout dialog and the keys. Server replies arrive on the main looper, so they are awaited with
 * waitFor.
 */
package com.yw.gps.grpersonzx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.yw.gps.grpersonzx.R;
import com.yw.gps.grpersonzx.service.Alert;
import com.yw.gps.grpersonzx.service.NewVoiceService;
import com.yw.gps.util.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTest {
	private ActivityController<Home> controller;

	/**
	 * Pauses the previous Home before building the next, so a test that opens twice leaves only
	 * the newest one resumed.
	 */
	private Home open() {
		if (controller != null) {
			controller.pause();
		}
		controller = Robolectric.buildActivity(Home.class).setup();
		return controller.get();
	}

	/**
	 * Every test calls open, so controller is set by the time this runs.
	 */
	@After
	public void pause() {
		controller.pause();
	}

	/** The grid's cells, row by row: each entry's button, or null for a blank cell. */
	private static List<Button> cells(Home home) {
		List<Button> cells = new ArrayList<Button>();
		TableLayout table = home.findViewById(R.id.home_tableLayout_main);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			// Every row must hold three cells; a short row fails here instead of shifting the
			// indices of later cells.
			assertEquals(3, row.getChildCount());
			for (int c = 0; c < 3; c++) {
				// A cell whose first child is not a Button counts as blank.
				View first = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
				cells.add(first instanceof Button ? (Button) first : null);
			}
		}
		return cells;
	}

	private static List<String> titles(Home home) {
		List<String> titles = new ArrayList<String>();
		for (Button cell : cells(home)) {
			// A title is the second child of the button's parent; a blank cell gives an empty
			// string.
			titles.add(cell == null ? "" : ((TextView) ((ViewGroup) cell.getParent()).getChildAt(1)).getText().toString());
		}
		return titles;
	}

	@Test
	public void gridFollowsTheModel() throws Exception {
		// Login type 0, with the matching entry in the device list, gives nine entries, Voice
		// intercom among them.
		login(0, 1, "Grandpa", 0);
		Application.GetDeviceListArray().put(new JSONObject().put("id", 1).put("model", 155));
		assertEquals(Arrays.asList("Tracking", "History", "Electronic fence", "Messages", "Command", "Voice intercom",
				"Logout", "Alarm setting", "More"), titles(open()));
		// The second login drops Voice intercom, so eight entries fill the first two rows and two
		// cells of the third, leaving the last cell blank.
		login(1, 2, "School bag", 71);
		assertEquals(Arrays.asList("Tracking", "History", "Electronic fence", "Messages", "Command", "Logout",
				"Alarm setting", "More", ""), titles(open()));
	}

	@Test
	public void resumeStartsTheServices() {
		login(1, 0, "", 0);
		open();
		// getNextStartedService returns started services in start order and consumes each one, so
		// NewVoiceService must start before Alert.
		assertEquals(NewVoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Alert.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void statusPollSetsTitleAndAlarmBar() throws Exception {
		login(1, 1, "Grandpa", 155);
		Home home = open();
		TextView title = home.findViewById(R.id.textView_Title);
		// The title comes from a status reply, so it is awaited instead of read at once.
		waitFor(() -> title.getText().toString().equals("Grandpa Moving 35km/h"));
		View alarm = home.findViewById(R.id.linearlayout_alarm);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		assertEquals("2026-12-15 08:30 SOS alarm", ((TextView) home.findViewById(R.id.textView_alarm)).getText().toString());
		alarm.performClick();
		assertEquals(DeviceMessage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		login(1, 2, "School bag", 71);
		TextView title2 = open().findViewById(R.id.textView_Title);
		// The expected text ends in a space with nothing after it, where the first title holds a
		// speed; this device's alarm bar stays hidden.
		waitFor(() -> title2.getText().toString().equals("School bag Stationary "));
		assertEquals(View.GONE, controller.get().findViewById(R.id.linearlayout_alarm).getVisibility());
	}

	@Test
	public void adRotatesAndOpensItsLink() throws Exception {
		String server = app.getString(R.string.web_service_url);
		// The ad string holds image,link pairs joined by |, with the images fetched from the
		// server's own address.
		app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit()
				.putString("Ad", server + "ad1.png,http://ads.example/one|" + server + "ad2.png,http://ads.example/two").commit();
		Home home = open();
		View bar = home.findViewById(R.id.linearlayout_lasted);
		// The bar's visibility depends on the download, so it is awaited before the image is
		// checked.
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		View ad = home.findViewById(R.id.imageView_lasted);
		assertNotNull(ad.getBackground());
		ad.performClick();
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The index moves on before an ad is shown, so the second ad is the first one shown.
		assertEquals("http://ads.example/two", link.getDataString());
	}

	@Test
	public void eachMenuEntryOpensItsScreen() {
		login(1, 1, "Grandpa", 155);
		// Entries are listed in cell order. The null at index 6 is Logout, which opens a dialog
		// instead of a screen, and the Command entry opens Setting.
		List<Class<?>> screens = Arrays.asList(DeviceTracking.class, DeviceHistory.class, DeviceZone.class,
				DeviceMessage.class, Setting.class, VoiceComm.class, null, AlarmSet.class, More.class);
		Home home = open();
		List<Button> cells = cells(home);
		for (int i = 0; i < screens.size(); i++) {
			if (screens.get(i) != null) {
				cells.get(i).performClick();
				assertEquals(screens.get(i).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			}
		}
		// MapType is read at click time: the same Home, without being reopened, now opens
		// DeviceTrackingG for Tracking.
		app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putInt("MapType", 1).commit();
		cells.get(0).performClick();
		assertEquals(DeviceTrackingG.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutAsksThenStopsVoiceServiceAndOpensLogin() throws Exception {
		login(1, 2, "School bag", 71);
		Home home = open();
		// Index 5 is Logout in this model's grid, as gridFollowsTheModel lists.
		Button logout = cells(home).get(5);
		logout.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button only closes the dialog: Home keeps running and no service is
		// stopped.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		assertFalse(home.isFinishing());
		assertEquals(null, shadowOf(app).getNextStoppedService());

		logout.performClick();
		// Confirming finishes Home, stops NewVoiceService and starts Login; waitFor idles the main
		// looper until Home is finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(home::isFinishing);
		assertEquals(NewVoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backSendsTheAppToTheLauncherAndOtherKeysPassOn() {
		Home home = open();
		// Keys other than back return false so the system handles them; back is consumed and
		// starts the home launcher while Home stays open.
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent launcher = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, launcher.getAction());
		assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(home.isFinishing());
	}
}
