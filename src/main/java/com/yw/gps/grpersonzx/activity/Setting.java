/*
 * Shows the setting menu for the selected device and turns each edit into a server command.
 * onCreate finds the device model, builds the row labels and icon map for that model, and calls
 * loadData, whose reply fills the current values used to prefill the dialogs. A row click opens a
 * dialog in showAlertDialog; confirming stores the new value in a bak-prefixed field and calls
 * sendCommand, which records the command type in command. onWebServiceReceive routes every reply
 * by request id: 0 for the settings load, 1 and 10 for a sent command, 2 for a response poll. For
 * id 1 the pending value is copied into its live field, a wait dialog and a 50-second timer start,
 * and GetResponse is polled up to three times, with a confirmed response reloading the settings.
 */
package com.yw.gps.grpersonzx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.gps.grpersonzx.R;
import com.yw.gps.util.AppData;
import com.yw.gps.util.Application;
import com.yw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request made here registers this activity as its listener, so all replies arrive in
 * onWebServiceReceive.
 */
public class Setting extends Activity implements WebService.WebServiceListener{
	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Row labels in display order. For models outside the grouped set, showAlertDialog reads a
	 * click by its position in this list, so the order built in onCreate is part of that contract.
	 */
	private List<String> list;
	/**
	 * Maps each row label to its drawable; getView looks icons up by label text, not by position.
	 */
	private Map<String, Integer> iconMap;
	/**
	 * Current upload interval from the server. The interval dialog offers only 30, 600 or 3600;
	 * any other value is kept but leaves that spinner on its first item.
	 */
	private int uploadTime = 30;
	private int workTime = 10;
	/**
	 * Comma-separated whitelist of up to five numbers, as read from the bmd field of the settings
	 * reply.
	 */
	private String bmd;
	private String sos1;
	private String sos2;
	private String sos3;
	private String dhb;
	private String clock;
	private String centerPhone;
	/**
	 * The bak-prefixed fields hold values that have been sent but not yet accepted;
	 * onWebServiceReceive copies them into the matching live fields only when the send reply is
	 * not an error code.
	 */
	private int bakWorkTime = 10;
	private int bakuploadTime = 30;
	private String baksos1;
	private String baksos2;
	private String baksos3;
	private String bakcenterPhone;
	private String bakdhb;
	private String bakclock;
	/**
	 * Device model; 71 stays when the selected id is not found in the device list. It decides
	 * which rows appear and how a click is dispatched.
	 */
	private int model = 71;
	/**
	 * Type of the most recently sent command. The reply handler reads it to pick which pending
	 * value to commit, so a second send before the first reply replaces it.
	 */
	private String command;
	private ProgressDialog loadingProgressDialog;
	private Handler loadingDialogHandler;
	private Handler loadingDialogDismissHandler;
	private Handler getResponseHandler;
	/**
	 * Fires once, 50 seconds after a command is accepted, to close a wait dialog that is still
	 * showing; replaced on each new send and set to null by its own task.
	 */
	Timer timer;
	/**
	 * Number of GetResponse polls made for the current command, starting at 1; polling stops once
	 * it reaches 3.
	 */
	private int getResponseTimes;
	/**
	 * Server id of the last accepted command, parsed from the send reply and passed as CommandID
	 * when polling.
	 */
	private int commandId;
	/**
	 * Spinner index for the alert-removal switch, 0 for close and 1 for open, sent as that digit.
	 */
	private int remove = 1;
	private int bakremove = 1;
	private String bakbmd;
	/**
	 * Same 0/1 index scheme as remove, used for the LED switch.
	 */
	private int led = 0;
	private int bakled = 0;
	/**
	 * Index into the two-item language spinner, parsed from the first part of langTime.
	 */
	private int language = 1;
	/**
	 * Time zone kept as a float so a value such as 5.5 fits; 8 until the settings reply supplies
	 * one.
	 */
	private float timeZone = 8;
	private int baklanguage;
	private float baktimeZone;
	/**
	 * Request code for PhoneBook; the clock editor uses request code 1, and onActivityResult tells
	 * the two apart by these codes.
	 */
	private final int PHONEBOOK = 0;
	
	/**
	 * Resolves the model, wires the handlers and buttons, builds the rows, then starts loading
	 * settings. The handlers are created here on the main thread, so messages sent to them from
	 * other threads run their code on the main thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// Login type 0 looks the model up in the cached device list by the selected id; any other
		// type reads it directly from AppData. A JSONException on one entry is printed and the
		// search goes on with the next.
		if(AppData.GetInstance(this).getLoginType() == 0)
		{
			for(int i=0; i<Application.GetDeviceListArray().length(); i++) {
				JSONObject jsonObject;
				try {
					jsonObject = Application.GetDeviceListArray().getJSONObject(i);
					if(AppData.GetInstance(this).getSelectedDevice() == jsonObject.getInt("id"))
					{
						model = jsonObject.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		// Shows a non-cancelable spinner dialog while a command waits for its device response; the
		// field keeps it so the dismiss handler and the timeout task can find it.
		loadingDialogHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					loadingProgressDialog = new ProgressDialog(Setting.this);
					loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
			        loadingProgressDialog.setCancelable(false);
			        loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        loadingProgressDialog.show();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
		};
		// Closing and clearing the field both matter: the timeout task treats a non-null dialog as
		// still waiting, so a dialog already closed here gives no second timeout toast.
		loadingDialogDismissHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
			        if(loadingProgressDialog!=null)
			        {
			        	loadingProgressDialog.dismiss();
			        	loadingProgressDialog = null;
			        }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
		};
		// Each message issues one GetResponse request tagged with id 2 for the current commandId,
		// so every poll result goes through the id 2 branch of onWebServiceReceive.
		getResponseHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					
					WebService webService = new WebService(Setting.this, 2, false, "GetResponse");
					HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put("CommandID", commandId);
					// The poll passes the time zone stored in AppData, not the device timeZone
					// field of this screen.
					properties.put("TimeZones", AppData.GetInstance(Setting.this).getTimeZone());
					webService.addWebServiceListener(Setting.this);
					webService.SyncGetReturnByThread(properties);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
		};
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Setting.this.finish();
					}
				}
				);
		// Opens the Command activity; nothing is returned to this screen.
		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, Command.class);
						Setting.this.startActivity(intent);
					}
				}
				);
		// Every label that can be added to list below needs an entry here, because getView unboxes
		// iconMap.get(label) and a missing key would throw. Two labels can share one icon, as
		// traninterval and workmodel do.
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.phonebook), R.drawable.callcenternumber_icon);
		iconMap.put(getResources().getString(R.string.workmodel), R.drawable.setting_workmodel);
		iconMap.put(getResources().getString(R.string.traninterval), R.drawable.setting_workmodel);
		iconMap.put(getResources().getString(R.string.callmodel), R.drawable.setting_whitelist);
		iconMap.put(getResources().getString(R.string.center_number), R.drawable.setting_centernumber);
		iconMap.put(getResources().getString(R.string.centernumber), R.drawable.setting_centernumber);
		iconMap.put(getResources().getString(R.string.sosnumber), R.drawable.setting_family);
		iconMap.put(getResources().getString(R.string.whitelist), R.drawable.setting_whitelist);
		iconMap.put(getResources().getString(R.string.monitor_number), R.drawable.setting_phone);
		iconMap.put(getResources().getString(R.string.remoteintercom), R.drawable.setting_phone);
		iconMap.put(getResources().getString(R.string.removeAlert), R.drawable.setting_alarm);
		iconMap.put(getResources().getString(R.string.shutdown), R.drawable.setting_shutdown);
		iconMap.put(getResources().getString(R.string.devicerestart), R.drawable.setting_shutdown);
		iconMap.put(getResources().getString(R.string.languageAndTimeZone), R.drawable.setting_timezone);
		iconMap.put(getResources().getString(R.string.deviceinfo), R.drawable.setting_info);
		iconMap.put(getResources().getString(R.string.change_password), R.drawable.setting_lock);
		iconMap.put(getResources().getString(R.string.clock), R.drawable.setting_clock);
		iconMap.put(getResources().getString(R.string.led), R.drawable.setting_alarm);
		list = new LinkedList<String>();
		// The five models 150, 152, 155, 156 and 157 get label-dispatched rows. For example, model
		// 152 yields traninterval, center_number, monitor_number, whitelist, led, shutdown, then
		// deviceinfo, change_password and languageAndTimeZone, with no clock row.
		if(model == 150 || model == 155 || model == 152 || model == 156 || model == 157)
		{
			list.add(getResources().getString(R.string.traninterval));	
			list.add(getResources().getString(R.string.center_number));	
			list.add(getResources().getString(R.string.monitor_number));	
			if(model == 150 || model == 155 || model == 156 || model == 157)
				list.add(getResources().getString(R.string.sosnumber));
			if(model == 157)
			{
				list.add(getResources().getString(R.string.phonebook));
			}
			list.add(getResources().getString(R.string.whitelist));
			if(model == 150 || model == 155 || model == 157 )
				list.add(getResources().getString(R.string.removeAlert));
			if(model == 152 || model == 156 )
				list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.shutdown));
		}
		else
		{
			// Other models always get these six rows first; with the clock, deviceinfo,
			// change_password and languageAndTimeZone rows added below they fill positions 0 to 9,
			// which must line up with the case numbers in showAlertDialog.
			list.add(getResources().getString(R.string.centernumber));
			list.add(getResources().getString(R.string.sosnumber));
			list.add(getResources().getString(R.string.workmodel));
			list.add(getResources().getString(R.string.callmodel));
			list.add(getResources().getString(R.string.remoteintercom));
			list.add(getResources().getString(R.string.devicerestart));
		}
		// Models 152 and 156 have no clock row; every other model, grouped or not, gets one.
		if(model != 152 && model != 156 )
			list.add(getResources().getString(R.string.clock));
		list.add(getResources().getString(R.string.deviceinfo));
		list.add(getResources().getString(R.string.change_password));
		list.add(getResources().getString(R.string.languageAndTimeZone));
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// A zero cache color hint lets the list draw over a transparent background while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Every click goes to showAlertDialog with the row position; the label, if
					// needed, is looked up there.
					showAlertDialog(position);
			}
		});
		// Runs last, after the adapter is set; until its reply arrives the dialogs prefill from
		// the field defaults.
		loadData();
	}
	
	/**
	 * Fetches the current settings of the selected device as request id 0. The reply is parsed in
	 * onWebServiceReceive, which only fills fields; the rows show labels alone, so the list needs
	 * no refresh.
	 */
	private void loadData() {
		WebService webService = new WebService(this, 0, (String) getResources().getText(R.string.loading),"GetDeviceSetInfo");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		webService.addWebServiceListener(this);
		webService.SyncGet(properties);
	}

	/**
	 * Opens the editor for the clicked row. For the five grouped models the row is identified by
	 * comparing its label with resource strings, so their order can change freely; for other
	 * models the click position alone picks a case. Each confirm button stores the pending value
	 * and calls sendCommand, and some re-open this dialog with the same position when input is
	 * empty.
	 */
	private void showAlertDialog(final int position){
		if(model == 150 || model == 155 || model == 152 || model == 156 || model == 157)
		{
			if(list.get(position).equals(getResources().getString(R.string.deviceinfo))){
				Intent intentD = new Intent(); 
				intentD.setClass(Setting.this, DeviceInfo.class);
				startActivity(intentD);
			}else if(list.get(position).equals(getResources().getString(R.string.change_password)))
			{
				Intent intentP = new Intent(); 
				intentP.setClass(Setting.this, Password.class);
				startActivity(intentP);
			}
			else if(list.get(position).equals(getResources().getString(R.string.phonebook))){
				// Hands the current dhb value to PhoneBook; the edited value comes back through
				// onActivityResult under request code PHONEBOOK and is sent as PHB.
				Intent intent = new Intent(Setting.this, PhoneBook.class);
				intent.putExtra("dhb", dhb);
				startActivityForResult(intent, PHONEBOOK);
			}
			else if(list.get(position).equals(getResources().getString(R.string.traninterval))){
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[3];  
				items[0] = getResources().getString(R.string.gps_location_30);  
				items[1] = getResources().getString(R.string.gps_location_600);
				items[2] = getResources().getString(R.string.gps_location_3600);
				
		        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items); 
		        Spinner spinner1 = new Spinner(Setting.this); 
		        spinner1.setAdapter(aa);
				// Maps the stored interval to a spinner index: 30 to 0, 600 to 1, 3600 to 2; any
				// other value leaves the first item selected.
				switch(uploadTime) {
				case 30:
					spinner1.setSelection(0);
					break;
				case 600:
					spinner1.setSelection(1);
					break;
				case 3600:
					spinner1.setSelection(2);
					break;
				}
				inearLayout.addView(spinner1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The selected index is stored first and then replaced by its
								// interval, so picking the second item sends "600" and keeps 600
								// pending until the send reply.
								bakuploadTime = spinner1.getSelectedItemPosition();
								switch(bakuploadTime) {
								case 0:
									bakuploadTime = 30;
									break;
								case 1:
									bakuploadTime = 600;
									break;
								case 2:
									bakuploadTime = 3600;
									break;
								}
								// Request id 1, so acceptance commits uploadTime and starts the
								// wait dialog and response polling.
								sendCommand("UPLOAD", String.valueOf(bakuploadTime), 1);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.whitelist))){
				String[] bmdArray = null;
				// A value of four characters or fewer counts as no whitelist and leaves all five
				// fields empty. A value such as "123,456" splits into two parts and fills only the
				// first two fields.
				if(bmd != null && bmd.length() > 4) {
					bmdArray = bmd.split(",");
				}
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.phoneNumber)+"1");
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				if(bmdArray != null && bmdArray.length >= 1) {
					input1.setText(bmdArray[0]);
				}
				inearLayout.addView(input1);
				final EditText input2=new EditText(Setting.this);
				input2.setHint(getResources().getString(R.string.phoneNumber)+"2");
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_PHONE);
				if(bmdArray != null && bmdArray.length >= 2) {
					input2.setText(bmdArray[1]);
				}
				inearLayout.addView(input2);
				final EditText input3=new EditText(Setting.this);
				input3.setHint(getResources().getString(R.string.phoneNumber)+"3");
				input3.setFocusable(true);
				input3.setInputType(InputType.TYPE_CLASS_PHONE);
				if(bmdArray != null && bmdArray.length >= 3) {
					input3.setText(bmdArray[2]);
				}
				inearLayout.addView(input3);
				final EditText input4=new EditText(Setting.this);
				input4.setHint(getResources().getString(R.string.phoneNumber)+"4");
				input4.setFocusable(true);
				input4.setInputType(InputType.TYPE_CLASS_PHONE);
				if(bmdArray != null && bmdArray.length >= 4) {
					input4.setText(bmdArray[3]);
				}
				inearLayout.addView(input4);
				final EditText input5=new EditText(Setting.this);
				input5.setHint(getResources().getString(R.string.phoneNumber)+"5");
				input5.setFocusable(true);
				input5.setInputType(InputType.TYPE_CLASS_PHONE);
				if(bmdArray != null && bmdArray.length >= 5) {
					input5.setText(bmdArray[4]);
				}
				inearLayout.addView(input5);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// All five fields are always joined, so empty ones stay as empty
								// slots, for example "123,,,,". The same string becomes bmd if the
								// send is accepted.
								bakbmd = input1.getText().toString()+","+input2.getText().toString()+","+input3.getText().toString()+","+input4.getText().toString()+","+input5.getText().toString();
								sendCommand("WHITELIST1", bakbmd, 1);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.removeAlert))){
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[2];  
				items[0] = getResources().getString(R.string.close);  
				items[1] = getResources().getString(R.string.open);
		        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items); 
		        Spinner spinner1 = new Spinner(Setting.this);              //将可选内容与ArrayAdapter链接 
		        spinner1.setAdapter(aa);
				// remove is used directly as the spinner index, 0 for close and 1 for open, and
				// the chosen index is sent as the parameter.
				spinner1.setSelection(remove);
				inearLayout.addView(spinner1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								bakremove = spinner1.getSelectedItemPosition();
								sendCommand("REMOVE", String.valueOf(bakremove), 1);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.led))){
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[2];  
				items[0] = getResources().getString(R.string.close);  
				items[1] = getResources().getString(R.string.open);
		        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items); 
		        Spinner spinner1 = new Spinner(Setting.this);              //将可选内容与ArrayAdapter链接 
		        spinner1.setAdapter(aa);
				// Same 0/1 index scheme as the alert-removal dialog; the choice is committed to
				// led on acceptance.
				spinner1.setSelection(led);
				inearLayout.addView(spinner1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								bakled = spinner1.getSelectedItemPosition();
								sendCommand("LED", String.valueOf(bakled), 1);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.shutdown))){
				// The power-off dialog has an empty body and only asks for confirmation.
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Request id 10, so the reply only shows a toast, with no wait
								// dialog or polling, and no pending field is committed for
								// POWEROFF.
								sendCommand("POWEROFF", "", 10);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.monitor_number))){
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.monitor_number));
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				// Prefilled from the locally stored monitor number rather than from the server
				// settings.
				input1.setText(AppData.GetInstance(Setting.this).getMonitorPhone());
				inearLayout.addView(input1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The number is saved locally only when non-empty, but the MONITOR
								// command is sent either way, with an empty parameter when the
								// field is blank.
								if(input1.getText().toString().length() > 0) {
									AppData.GetInstance(Setting.this).setMonitorPhone(input1.getText().toString());
								}
								sendCommand("MONITOR", input1.getText().toString(), 1);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.center_number))){
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.center_number));
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				input1.setText(centerPhone);
				inearLayout.addView(input1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Sent as CENTER; on acceptance centerPhone takes this value.
								// Unlike the S2 path, an empty number is sent as it is.
								bakcenterPhone = input1.getText().toString();
								sendCommand("CENTER", bakcenterPhone, 1);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.sosnumber))){
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.phoneNumber)+"1");
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				input1.setText(sos1);
				inearLayout.addView(input1);
				
				final EditText input2=new EditText(Setting.this);
				input2.setHint(getResources().getString(R.string.phoneNumber)+"2");
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_PHONE);
				input2.setText(sos2);
				inearLayout.addView(input2);
				
				final EditText input3=new EditText(Setting.this);
				input3.setHint(getResources().getString(R.string.phoneNumber)+"3");
				input3.setFocusable(true);
				input3.setInputType(InputType.TYPE_CLASS_PHONE);
				input3.setText(sos3);
				// The third SOS field is added only for model 156; for other models it is built
				// but never shown.
				if(model == 156)
					inearLayout.addView(input3);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								baksos1 = input1.getText().toString();
								baksos2 = input2.getText().toString();
								if(model == 156) {
									baksos3 = input3.getText().toString();
								}
								else {
									// Without the third field the parameter ends in an empty slot,
									// such as "111,222,".
									baksos3 = "";
								}
								sendCommand("SOS", baksos1+","+baksos2+","+baksos3, 1);
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.languageAndTimeZone))){
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[2];  
				items[0] = getResources().getString(R.string.language_en);  
				// The language spinner is not preselected in this branch, so it opens on its first
				// item whatever language is stored.
				items[1] = getResources().getString(R.string.language_cn);
		        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items); 
		        Spinner spinner1 = new Spinner(Setting.this);              //将可选内容与ArrayAdapter链接 
		        spinner1.setAdapter(aa); 
		        inearLayout.addView(spinner1);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.timeZone));
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				// String.valueOf on a float never gives null, so the field is always filled,
				// showing 8 as "8.0".
				if (!String.valueOf(timeZone).equals(null)) 
					input1.setText(String.valueOf(timeZone));
				inearLayout.addView(input1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(spinner1.getSelectedItemPosition()) {
								case 0:
									baklanguage = 0;
									break;
								case 1:
									baklanguage = 1;
									break;
								}
								
								String s = input1.getText().toString();
								// An empty time zone re-opens the same dialog through its stored
								// position instead of sending.
								if(input1.getText().toString().length() == 0) {
									showAlertDialog(position);
								}else {
									// The parsed value waits in baktimeZone while the raw text is
									// sent, so "5.5" with the second language goes out as "1,5.5".
									baktimeZone = Float.valueOf(s).floatValue();
									sendCommand("LZ", baklanguage+","+s, 1);
								}
							}
						});
				builder.create();
				builder.show();
			}
			else  if(list.get(position).equals(getResources().getString(R.string.clock))){
				Intent intent = new Intent(Setting.this, Clock.class);
				intent.putExtra("clock", clock);
				// Request code 1 routes the returned clock text to the REMIND command in
				// onActivityResult.
				startActivityForResult(intent, 1);
			}
		}
		else  {
			// Case numbers match the fixed order built in onCreate for non-grouped models: 0
			// center number, 1 SOS, 2 work mode, 3 call mode, 4 intercom, 5 restart, 6 clock, 7
			// device info, 8 password, 9 language and time zone.
			switch(position)
			{
			
			case 0:{
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.centernumber));
				input1.setFocusable(true);
				input1.setText(centerPhone);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				inearLayout.addView(input1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								bakcenterPhone = input1.getText().toString();
								// An empty center number re-opens this dialog instead of sending
								// S2.
								if(bakcenterPhone.length() == 0) {
									showAlertDialog(position);
								}else {
									sendCommand("S2", bakcenterPhone, 1);
								}
							}
						});
				builder.create();
				builder.show();
				
				}break;
			case 1:{
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1=new EditText(Setting.this);
				// Hints append 1 to 3 to the row label; all three fields are always sent, joined
				// as "a,b,c", even when some are empty.
				input1.setHint(list.get(position)+"1");
				input1.setFocusable(true);
				input1.setText(sos1);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				inearLayout.addView(input1);
				final EditText input2=new EditText(Setting.this);
				input2.setHint(list.get(position)+"2");
				input2.setFocusable(true);
				input2.setText(sos2);
				input2.setInputType(InputType.TYPE_CLASS_PHONE);
				inearLayout.addView(input2);
				final EditText input3=new EditText(Setting.this);
				input3.setHint(list.get(position)+"3");
				input3.setFocusable(true);
				input3.setText(sos3);
				input3.setInputType(InputType.TYPE_CLASS_PHONE);
				inearLayout.addView(input3);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								baksos1 = input1.getText().toString();
								baksos2 = input2.getText().toString();
								baksos3 = input3.getText().toString();
								sendCommand("S8", baksos1+","+baksos2+","+baksos3, 1);
							}
						});
				builder.create();
				builder.show();
				}break;
			case 2:{
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[2];  
				items[0] = getResources().getString(R.string.workmodel)+"1";  
				items[1] = getResources().getString(R.string.workmodel)+"2";
		        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items); 
		        Spinner spinner1 = new Spinner(Setting.this);              //将可选内容与ArrayAdapter链接 
		        spinner1.setAdapter(aa); 
		        final EditText input2=new EditText(Setting.this);
				input2.setHint(R.string.mintraninterval);
				input2.setFocusable(true);
				// The interval starts at 10, the minimum for the first mode; changing the spinner
				// resets it to 10 or 300.
				input2.setText("10");
				input2.setInputType(InputType.TYPE_CLASS_NUMBER);
		        inearLayout.addView(spinner1);
				inearLayout.addView(input2);
				spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						if(position == 0)
						{
							input2.setText("10");
						}
						else
						{
							input2.setText("300");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}});
		        
		        
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int s = spinner1.getSelectedItemPosition();
								String value = input2.getText().toString();
								// Mode 1 needs at least 10 and mode 2 at least 300; a smaller
								// value or an empty field re-opens the dialog instead of sending.
								if(value.length() == 0 || (s == 0 && Integer.parseInt(value) < 10) || (s == 1 && Integer.parseInt(value) < 300)) {
									showAlertDialog(position);
								}else {
									// The mode number is the index plus one and the value is
									// reprinted by parseInt, so mode 2 with "0600" sends "2-600".
									sendCommand("S82", (s+1)+"-" + Integer.parseInt(value), 1);
								}
							}
						});
				builder.create();
				builder.show();
				}break;
			case 3:{
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[2];  
				items[0] = getResources().getString(R.string.silentMode);  
				items[1] = getResources().getString(R.string.outdoorringpattern);
		        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items); 
		        Spinner spinner1 = new Spinner(Setting.this);              //将可选内容与ArrayAdapter链接 
		        spinner1.setAdapter(aa); 
				inearLayout.addView(spinner1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Sends the spinner index, 0 for silentMode and 1 for
								// outdoorringpattern; no pending field is kept for S83.
								int s = spinner1.getSelectedItemPosition();
								sendCommand("S83", String.valueOf(s), 1);
							}
						});
				builder.create();
				builder.show();
				
				
				}break;
			case 4:{
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.phoneNumber));
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				inearLayout.addView(input1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String value = input1.getText().toString();
								// The intercom number is required; empty input re-opens the dialog
								// instead of sending R8.
								if(value.length() == 0) {
									showAlertDialog(position);
								}else {
									sendCommand("R8", value, 1);
								}
							}
						});
				builder.create();
				builder.show();}break;
			case 5:{
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// R1 uses request id 10 like power-off, so its reply only shows a
								// toast.
								sendCommand("R1", "", 10);
							}
						});
				builder.create();
				builder.show();
				}break;
			case 6:
				{
					Intent intent = new Intent(Setting.this, Clock.class);
					intent.putExtra("clock", clock);
					startActivityForResult(intent, 1);
				}break;
			case 7:{
					Intent intentD = new Intent(); 
					intentD.setClass(Setting.this, DeviceInfo.class);
					startActivity(intentD);
			}break;
			case 8:{
				Intent intentP = new Intent(); 
				intentP.setClass(Setting.this, Password.class);
				startActivity(intentP);
			}break;
			case 9:{
				LinearLayout inearLayout = new LinearLayout(Setting.this);
				inearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[2];  
				items[0] = getResources().getString(R.string.language_en);  
				items[1] = getResources().getString(R.string.language_cn);
		        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items); 
		        Spinner spinner1 = new Spinner(Setting.this);              //将可选内容与ArrayAdapter链接 
		        spinner1.setAdapter(aa);
		        // Preselects the stored language; a value other than 0 or 1 leaves the first item
		        // selected.
		        switch(language) {
		        case 0:
		        	spinner1.setSelection(0);
					break;
		        case 1:
		        	spinner1.setSelection(1);
					break;
		    }
		        inearLayout.addView(spinner1);
				final EditText input1=new EditText(Setting.this);
				input1.setHint(getResources().getString(R.string.timeZone));
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				if (!String.valueOf(timeZone).equals(null)) 
					input1.setText(String.valueOf(timeZone));
				inearLayout.addView(input1);
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder .setTitle(list.get(position))
						.setView(inearLayout)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(spinner1.getSelectedItemPosition()) {
								case 0:
									baklanguage = 0;
									break;
								case 1:
									baklanguage = 1;
									break;
								}
								
								String s = input1.getText().toString();
								// Same handling as the grouped-model language dialog: empty input
								// re-opens it, otherwise "index,text" is sent as LZ.
								if(input1.getText().toString().length() == 0) {
									showAlertDialog(position);
								}else {
									baktimeZone = Float.valueOf(s).floatValue();
									sendCommand("LZ", baklanguage+","+s, 1);
								}
							}
						});
				builder.create();
				builder.show();}break;
			}
		}
	}
	
	/**
	 * Sends one command for the selected device. The id comes back in onWebServiceReceive and
	 * chooses the reply branch: 1 commits and polls, 10 only shows a toast. command is set before
	 * the request so the reply handler can match the type.
	 */
	private void sendCommand(String commandType, String content1, int id)
	{
		command = commandType;
		WebService webService = new WebService(Setting.this, id, true, "SendCommandByAPP");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		// SN goes empty and Model as 0; DeviceID carries the selected device.
		properties.put("SN", "");
		properties.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		properties.put("CommandType", commandType);
		properties.put("Model", 0);
		properties.put("Paramter", content1);
		webService.addWebServiceListener(Setting.this);
		webService.SyncGet(properties);
	}
	
	/**
	 * Handles every reply for this screen, branching on the request id given by the caller: 0
	 * settings load, 1 and 10 command send, 2 response poll.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		if(id == 0)
		{
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if(state == 0) {
					// An empty bmd keeps the previous whitelist, while the SOS, phone book, center
					// and clock fields are replaced even when empty.
					if(jsonObject.getString("bmd").length() > 0)
						bmd = jsonObject.getString("bmd");
					sos1 = jsonObject.getString("sos1");
					sos2 = jsonObject.getString("sos2");
					sos3 = jsonObject.getString("sos3");
					dhb = jsonObject.getString("dhb");
					centerPhone = jsonObject.getString("centerPhone");
					clock = jsonObject.getString("clock");
					// Empty interval fields keep the current values, so the defaults 30 and 10
					// survive a reply that leaves them blank.
					if(jsonObject.getString("uploadTime").length() > 0) {
						uploadTime = Integer.parseInt(jsonObject.getString("uploadTime"));
					}
					if(jsonObject.getString("workTime").length() > 0) {
						workTime = Integer.parseInt(jsonObject.getString("workTime"));
					}
					if(jsonObject.getString("langTime").length() > 0) {
						// langTime holds language and zone as "index,zone"; "1,8" gives language 1
						// and timeZone 8.0. The null checks always pass, so both parts are parsed.
						String[] langZone = jsonObject.getString("langTime").split(",");
						if (!langZone[0].equals(null)) 
							language = Integer.parseInt(langZone[0]);
						if (!langZone[1].equals(null)) 
							timeZone = Float.parseFloat(langZone[1]);
					}
					// remove and led are read as integer text and used later as spinner indexes in
					// their dialogs.
					remove = Integer.parseInt(jsonObject.getString("remove"));
					led = Integer.parseInt(jsonObject.getString("led"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(id == 1)
		{
			// Results -1 to -5 are status codes, each shown as a toast with nothing committed; any
			// other result is taken as the new command id.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3 * 1000).show();
			}else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3 * 1000).show();
			}else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3 * 1000).show();
			}else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3 * 1000).show();
			}else if (result.equals("-5")) {  
				Toast.makeText(this, R.string.commandsave, 3 * 1000).show();
			} else {
				// Commits the pending value that belongs to the accepted command type; types with
				// no branch here, such as MONITOR or S83, commit nothing.
				if(command.equals("S2"))
				{
					centerPhone = bakcenterPhone;
				}
				else if(command.equals("CENTER"))
				{
					centerPhone = bakcenterPhone;
				}
				else if(command.equals("S8"))
				{
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				}
				else if(command.equals("WORKTIME"))
				{
					workTime = bakWorkTime;
				}
				else if(command.equals("SOS"))
				{
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				}
				else if(command.equals("D1"))
				{
					uploadTime = bakuploadTime;
				}
				else if(command.equals("UPLOAD"))
				{
					uploadTime = bakuploadTime;
				}
				else if(command.equals("REMOVE"))
				{
					remove = bakremove;
				}
				else if(command.equals("REMIND"))
				{
					clock = bakclock;
				}
				else if(command.equals("LED"))
				{
					led = bakled;
				}
				else if(command.equals("PHB"))
				{
					dhb = bakdhb;
				}
				else if(command.equals("WHITELIST1"))
				{
					bmd = bakbmd;
				}
				else if(command.equals("LZ"))
				{
					language = baklanguage;
					timeZone = baktimeZone;
				}
					// Shown through the handler so the dialog is built on the main thread.
					loadingDialogHandler.sendEmptyMessage(0);
					// A timer left from an earlier command is cancelled so only the newest wait
					// has a timeout.
					if(timer != null) {
						timer.cancel();
						timer.purge();
					}
					// The task runs once after 50 seconds and closes the wait dialog if no poll
					// result has done so already.
					timer = new Timer();
					
					//使用timer.schedule方法  
					timer.schedule(new TimerTask(){@Override
						public void run() {
							// Timer tasks run on the timer's own thread, and Looper.prepare gives
							// that thread a looper so Toast can be created there. A non-null
							// dialog means no reply has closed the wait yet. The looper is told to
							// quit once its due messages are handled, so the thread is released.
							Looper.prepare();
							if(loadingProgressDialog != null) {
								//取消进度条
								Toast.makeText(Setting.this, R.string.commandsendtimeout, 3 * 1000).show();
								// Dismissal goes through the handler because this task runs on the
								// timer thread, not the main thread.
								loadingDialogDismissHandler.sendEmptyMessage(0);
							}
							
							//设置为定时器为null,方便垃圾回收~~ 
							timer = null;
							Looper.myLooper().quitSafely();
							Looper.loop();
						}}, 50 * 1000);
	
					// Polling restarts at count 1 for each accepted command; parseInt expects the
					// non-error result to be the numeric command id, for example "1234".
					getResponseTimes = 1;
					commandId = Integer.parseInt(result);
					// The first poll is queued at once; any later poll is queued from the id 2
					// branch.
					getResponseHandler.sendEmptyMessage(0);
			}
		}
		else if(id == 10)
		{
			// Replies to id 10 sends: the same status codes are shown as toasts, a smaller set of
			// pending values is committed, and a sending toast takes the place of the wait dialog
			// and polling.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3 * 1000).show();
			}else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3 * 1000).show();
			}else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3 * 1000).show();
			}else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3 * 1000).show();
			}else if (result.equals("-5")) {  
				Toast.makeText(this, R.string.commandsave, 3 * 1000).show();
			} else {
				if(command.equals("S2"))
				{
					centerPhone = bakcenterPhone;
				}
				else if(command.equals("CENTER"))
				{
					centerPhone = bakcenterPhone;
				}
				else if(command.equals("S8"))
				{
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				}
				else if(command.equals("D1"))
				{
					uploadTime = bakuploadTime;
				}
				// Shown for every non-error id 10 reply, including POWEROFF and R1, which commit
				// nothing.
				Toast.makeText(Setting.this, R.string.commandsending, 3*1000).show();
			}
		}
		else if(id == 2)
		{
			// Poll replies. With state 0 and isResponse 0 the poll repeats after a five-second
			// sleep until three have run: the first uses count 1, a miss raises it to 2 and then
			// 3, and a third miss gives the timeout toast.
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if(state == 0) {
					if(jsonObject.getInt("isResponse") == 0) {
						if(getResponseTimes < 3) {
							try {
								// The sleep blocks whichever thread delivers this callback for
								// five seconds before the next poll is queued.
								Thread.sleep(5 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						}
						else {
							Toast.makeText(Setting.this, R.string.commandsendtimeout, 3 * 1000).show();
							if(timer != null) {
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					}
					else {
						// The device answered: the timer is cancelled before it can show its own
						// timeout, and the settings are reloaded so the live fields reflect the
						// device.
						Toast.makeText(Setting.this, R.string.commandsendsuccess, 3 * 1000).show();
						if(timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						loadData();
					}
				}
				else if(state == 2002) {
					// State 2002 ends the wait with the no_result toast; any other state ends it
					// with the data-error toast.
					if(timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3 * 1000).show();
				}
				else {
					if(timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3 * 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renders one row per label in list, with the label text and its icon from iconMap.
	 */
	private class MyListAdapter extends BaseAdapter {
        private Context mContext;
 
        public MyListAdapter(Context context) {
            mContext = context;
        }
         
        public int getCount() {
            return list.size();
        }
 
        public Object getItem(int position) {
            // Returns the position itself; click handling works from the position, not from this
            // item.
            return position;
        }
 
        public long getItemId(int position) {
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) {
        	RelativeLayout rowLayout;
        	// Reuses a recycled row when the ListView passes one and inflates setting_item only
        	// for new rows.
        	if(convertView == null){
        		rowLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_item, parent, false);
        	}else{
        		rowLayout = (RelativeLayout) convertView;
        	}
        	TextView textView_name = (TextView) rowLayout.findViewById(R.id.textView_name);
        	textView_name.setText(list.get(position));
        	ImageView imageView_icon = (ImageView) rowLayout.findViewById(R.id.imageView_icon);
        	// Logs each row label, using the label as both tag and message.
        	Log.i(list.get(position), list.get(position));
        	// iconMap.get returns an Integer that is unboxed here, so a label missing from the map
        	// throws a NullPointerException.
        	imageView_icon.setImageResource(iconMap.get(list.get(position)));
        	return rowLayout;
        }
	}
	
	/**
	 * Receives the results of PhoneBook and Clock. Only RESULT_OK is acted on, so an editor closed
	 * without a result sends nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	//requestCode标示请求的标示 resultCode表示有数据 
		switch (requestCode) {
			case PHONEBOOK:
				if(resultCode == Activity.RESULT_OK) {
					// The phone book comes back under the dhbs extra and becomes dhb once PHB is
					// accepted.
					bakdhb = data.getStringExtra("dhbs"); 
					sendCommand("PHB", bakdhb, 1);
				} 
				break;  
			case 1:
				if(resultCode == Activity.RESULT_OK) {
					// The clock text comes back under the data extra and becomes clock once REMIND
					// is accepted.
					bakclock = data.getStringExtra("data"); 
					sendCommand("REMIND", bakclock, 1);
				} 
				break; 
		} 
	}
}
