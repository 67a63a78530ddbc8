/*
 * Drives Setting against the server. open stores a login, starts the screen and waits for its
 * load; each test then reads the rows, taps one, edits its dialog and confirms. Progress is
 * tracked by counting progress dialogs by message, since each call with a loading dialog dismisses
 * it when the reply or failure arrives. Toasts report each command's outcome. The device number
 * picks the server's answer: device 1 answers, device 2 accepts but never answers, and device 3
 * ends in an offline error.
 */
package com.yw.gps.grpersonzx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.gps.grpersonzx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppTest {
	private Setting setting;
	private ListView listView;

	/** Opens Setting and waits until its settings are loaded. */
	private void open(int device, int model) throws Exception {
		login(1, device, "", model);
		// Dialogs shown earlier in the test are counted first, so the wait targets the one this
		// open adds; the load is expected to show exactly one.
		int loaded = progress(R.string.loading).size();
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		listView = setting.findViewById(R.id.listView);
		waitForLoading(loaded + 1);
	}

	/** The progress dialogs shown so far with that message. */
	private List<Dialog> progress(int message) {
		// ShadowDialog keeps every dialog shown during the test, so the list only grows and each
		// dialog's index is the order it appeared in.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog
				&& app.getString(message).equals(shadowOf((ProgressDialog) dialog).getMessage())).collect(Collectors.toList());
	}

	/** Waits until count calls with a loading dialog (loads and commands) have been answered. */
	private void waitForLoading(int count) throws Exception {
		// Both checks are needed: the count shows the call was made, and the closed last dialog
		// shows it was answered. For example, a load, a command and its reload make three.
		waitFor(() -> progress(R.string.loading).size() == count && !progress(R.string.loading).get(count - 1).isShowing());
	}

	private List<String> labels() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Each row is built through the adapter, so rows off screen are checked too, and a row
			// without an icon fails.
			ViewGroup row = (ViewGroup) listView.getAdapter().getView(i, null, listView);
			assertNotNull(((ImageView) row.findViewById(R.id.imageView_icon)).getDrawable());
			labels.add(((TextView) row.findViewById(R.id.textView_name)).getText().toString());
		}
		return labels;
	}

	private void tapRow(int label) {
		// Rows are found by their label text, so the order can change without breaking the tests.
		shadowOf(listView).performItemClick(labels().indexOf(setting.getString(label)));
	}

	/** Taps the row with that label and returns the custom view of the dialog that it opens. */
	private ViewGroup tap(int label) {
		tapRow(label);
		return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Dialog fields are addressed by child position: a spinner at index 0, and text fields at the
	 * index given.
	 */
	private static String text(ViewGroup dialog, int child) {
		return ((EditText) dialog.getChildAt(child)).getText().toString();
	}

	private static int selected(ViewGroup dialog) {
		return ((Spinner) dialog.getChildAt(0)).getSelectedItemPosition();
	}

	private void waitForToast(int message) throws Exception {
		waitFor(() -> ShadowToast.showedToast(setting.getString(message)));
	}

	/** Sends a value from a row's dialog to device 2, which does not answer, and waits until the command is accepted. */
	private void send(int model, int label, int field, String value) throws Exception {
		open(2, model);
		((EditText) tap(label).getChildAt(field)).setText(value);
		confirm();
		// The wait-for-response dialog shows the device accepted the command and the screen is now
		// waiting for its answer.
		waitFor(() -> progress(R.string.commandsendwaitresponse).size() == 1);
	}

	/** Sends a command to a tracker that does not answer: it is committed, then the wait times out. */
	private void sendUnanswered(int label, int field, String value) throws Exception {
		send(155, label, field, value);
		// Reopening the row right after acceptance already shows the new value, before any answer
		// or timeout.
		assertEquals(value, text(tap(label), field));
		waitForToast(R.string.commandsendtimeout);
		waitFor(() -> !progress(R.string.commandsendwaitresponse).get(0).isShowing());
		// Only two loading dialogs, the load and the command, so a timed-out command triggers no
		// reload.
		assertEquals(2, progress(R.string.loading).size());
	}

	@Test
	public void menuFollowsTheModel() throws Exception {
		open(1, 155);
		// The rows follow the model: model 71 shares only SOS numbers and the last four rows with
		// model 155.
		assertEquals(Arrays.asList("Upload interval", "Center number", "Monitor number", "SOS numbers", "White list",
				"Alarm removal", "Power off", "Clock", "Device info", "Change password", "Language and time zone"), labels());
		open(2, 71);
		assertEquals(Arrays.asList("Center phone", "SOS numbers", "Work mode", "Call mode", "Remote intercom",
				"Restart device", "Clock", "Device info", "Change password", "Language and time zone"), labels());
		// Device info and Change password open screens instead of dialogs; the list button opens
		// Command and the back button finishes Setting.
		tapRow(R.string.deviceinfo);
		assertEquals(DeviceInfo.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		tapRow(R.string.change_password);
		assertEquals(Password.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.button_list).performClick();
		assertEquals(Command.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.button_back).performClick();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void rowsAreSeededWithTheLoadedSettings() throws Exception {
		open(1, 155);
		// Each dialog starts from the loaded values: a spinner at its loaded position, fields
		// holding loaded numbers and empty fields for unused slots.
		assertEquals(1, selected(tap(R.string.traninterval)));
		ViewGroup whiteList = tap(R.string.whitelist);
		assertEquals(Arrays.asList("13800000001", "13800000002", ""), Arrays.asList(text(whiteList, 0), text(whiteList, 1), text(whiteList, 2)));
		assertEquals(1, selected(tap(R.string.removeAlert)));
		ViewGroup sos = tap(R.string.sosnumber);
		// The SOS dialog has as many fields as the model allows: two here, three for model 71
		// below.
		assertEquals(2, sos.getChildCount());
		assertEquals("13900000002", text(sos, 1));
		assertEquals("13600000001", text(tap(R.string.center_number), 0));
		((EditText) tap(R.string.monitor_number).getChildAt(0)).setText("13500000001");
		confirm();
		// Three loading dialogs: the load, the command and the reload whose value the reopened row
		// then shows.
		waitForLoading(3);
		assertEquals("13500000001", text(tap(R.string.monitor_number), 0));

		// The letter is dropped while the minus and the dot are kept, so the field accepts signed
		// decimals typed from keys.
		assertEquals("-5.5", type(tap(R.string.languageAndTimeZone)));

		open(2, 71);
		assertEquals(3, tap(R.string.sosnumber).getChildCount());
		ViewGroup languageAndTimeZone = tap(R.string.languageAndTimeZone);
		assertEquals(1, selected(languageAndTimeZone));
		assertEquals("8.0", text(languageAndTimeZone, 1));
		assertEquals("-5.5", type(languageAndTimeZone));
	}

	/** Types "-a5.5" into the time zone field of a language and time zone dialog; returns what it took. */
	private static String type(ViewGroup dialog) {
		// The field is cleared first, then each key is sent as a down and an up event, so only
		// what the field accepts from keys remains.
		EditText timeZone = (EditText) dialog.getChildAt(1);
		timeZone.setText("");
		for (int key : new int[] {KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
			timeZone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			timeZone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		return timeZone.getText().toString();
	}

	@Test
	public void answeredCommandPollsThenReloads() throws Exception {
		open(1, 155);
		((Spinner) tap(R.string.traninterval).getChildAt(0)).setSelection(2);
		confirm();
		// The success toast, a third loading dialog for the reload and the closed wait dialog
		// together show the answer was polled and the settings reloaded.
		waitForToast(R.string.commandsendsuccess);
		waitForLoading(3);
		assertFalse(progress(R.string.commandsendwaitresponse).get(0).isShowing());
		assertEquals(2, selected(tap(R.string.traninterval)));
	}

	@Test
	public void acceptedCenterNumberIsCommittedAndAnUnansweredWaitTimesOut() throws Exception {
		sendUnanswered(R.string.center_number, 0, "13611112222");
	}

	@Test
	public void acceptedTimeZoneIsCommitted() throws Exception {
		sendUnanswered(R.string.languageAndTimeZone, 1, "5.5");
	}

	@Test
	public void lostWaitTimesOutAfterFiftySecondsAndReleasesItsThread() throws Exception {
		send(71, R.string.centernumber, 0, "13611112222");
		// No poll is answered, so only the 50 s timer ends the wait.
		stopServer();
		// waitFor gives up after 20 s, so most of the 50 s is slept here first; 45 s plus 20 s
		// covers the timer.
		Thread.sleep(45000);
		waitForToast(R.string.commandsendtimeout);
		waitFor(() -> !progress(R.string.commandsendwaitresponse).get(0).isShowing());
		// Passes once no thread whose name starts with Timer has a frame of a method named loop,
		// so a thread still looping after the wait fails the test.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey().getName().startsWith("Timer")
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("loop"))));
	}

	@Test
	public void forgottenCommandShowsNoResult() throws Exception {
		send(71, R.string.centernumber, 0, "13611112222");
		// The first poll is answered at once; the next comes 5 s later, from a server that forgot.
		Thread.sleep(1000);
		// The second of sleep lets the old server answer the first poll before the restart.
		restartServer();
		waitForToast(R.string.no_result);
		waitFor(() -> !progress(R.string.commandsendwaitresponse).get(0).isShowing());
	}

	@Test
	public void errorReplyShowsItsMessageAndCommitsNothing() throws Exception {
		open(3, 152);
		((EditText) tap(R.string.center_number).getChildAt(0)).setText("13611112222");
		confirm();
		waitForToast(R.string.device_offline);
		// An error reply commits nothing: the field reopens with its loaded empty value, and no
		// wait dialog appears.
		assertEquals("", text(tap(R.string.center_number), 0));
		assertTrue(progress(R.string.commandsendwaitresponse).isEmpty());
	}

	@Test
	public void emptyFieldReopensTheDialogAndSendsNothing() throws Exception {
		open(2, 71);
		((EditText) tap(R.string.centernumber).getChildAt(0)).setText("");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		// Confirming an empty field opens a new dialog, so the wait is for a different latest
		// dialog, which shows the loaded value again.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("13600000002", text((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 0));
		// Still only the load's own loading dialog, so nothing was sent.
		assertEquals(1, progress(R.string.loading).size());
	}

	@Test
	public void restartOnlyReportsSending() throws Exception {
		open(2, 71);
		tap(R.string.devicerestart);
		confirm();
		// Restart gets only the sending toast and never a wait dialog, so no answer is awaited.
		waitForToast(R.string.commandsending);
		assertTrue(progress(R.string.commandsendwaitresponse).isEmpty());
	}

	@Test
	public void clockAndPhoneBookAreEditedInTheirScreens() throws Exception {
		open(1, 157);
		tapRow(R.string.clock);
		Intent clock = shadowOf(setting).getNextStartedActivity();
		assertEquals(Clock.class.getName(), clock.getComponent().getClassName());
		// For model 157 the Clock and phone book rows start their editor screens, passing the
		// loaded value in the extra each one reads.
		assertEquals("08:00-1-1", clock.getStringExtra("clock"));
		shadowOf(setting).receiveResult(clock, Activity.RESULT_OK, new Intent().putExtra("data", "09:30-1-1"));
		// The OK result sends the value; the load, that command and its reload make three loading
		// dialogs.
		waitForLoading(3);
		tapRow(R.string.clock);
		assertEquals("09:30-1-1", shadowOf(setting).getNextStartedActivity().getStringExtra("clock"));

		tapRow(R.string.phonebook);
		Intent phoneBook = shadowOf(setting).getNextStartedActivity();
		assertEquals(PhoneBook.class.getName(), phoneBook.getComponent().getClassName());
		assertEquals("Home:13700000001", phoneBook.getStringExtra("dhb"));
		// The cancelled result is expected to send nothing: five is the three so far plus the OK
		// result's command and reload.
		shadowOf(setting).receiveResult(phoneBook, Activity.RESULT_CANCELED, null);
		shadowOf(setting).receiveResult(phoneBook, Activity.RESULT_OK, new Intent().putExtra("dhbs", "School:13700000002"));
		waitForLoading(5);
		tapRow(R.string.phonebook);
		assertEquals("School:13700000002", shadowOf(setting).getNextStartedActivity().getStringExtra("dhb"));
	}

	@Test
	public void editorsReturnTheEditedValueOnConfirmOnly() {
		// The editors are started directly, with no Setting behind them, so their results can be
		// read from their shadows.
		ActivityController<Clock> clock = Robolectric.buildActivity(Clock.class, new Intent().putExtra("clock", "08:00-1-1")).setup();
		// Clock builds its layout in code, so the layout is the content view's first child, with
		// the field at 0 and the button at 1.
		LinearLayout layout = (LinearLayout) ((ViewGroup) clock.get().findViewById(android.R.id.content)).getChildAt(0);
		EditText input = (EditText) layout.getChildAt(0);
		assertEquals("08:00-1-1", input.getText().toString());
		input.setText("09:30-1-1");
		layout.getChildAt(1).performClick();
		assertTrue(clock.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(clock.get()).getResultCode());
		assertEquals("09:30-1-1", shadowOf(clock.get()).getResultIntent().getStringExtra("data"));

		ActivityController<PhoneBook> phoneBook = Robolectric.buildActivity(PhoneBook.class, new Intent().putExtra("dhb", "Home:1")).setup();
		LinearLayout phoneBookLayout = (LinearLayout) ((ViewGroup) phoneBook.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Home:1", ((EditText) phoneBookLayout.getChildAt(0)).getText().toString());
		phoneBookLayout.getChildAt(1).performClick();
		// Confirming without an edit still returns the text that was shown.
		assertEquals("Home:1", shadowOf(phoneBook.get()).getResultIntent().getStringExtra("dhbs"));

		ActivityController<Clock> back = Robolectric.buildActivity(Clock.class, new Intent().putExtra("clock", "x")).setup();
		// Back sets no result, so the code stays RESULT_CANCELED.
		back.get().onBackPressed();
		assertTrue(back.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());
	}
}
