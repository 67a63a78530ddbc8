/*
 * Runs the home screen for the selected tracking device: a three-column grid of feature buttons, a
 * title showing the device's live status, an alarm strip and a rotating advert banner. onCreate
 * binds the views and parses the advert list, onResume works out the device model, rebuilds the
 * grid through initView and starts two looping threads, and onPause interrupts both. The status
 * thread posts to gethandler every 10 seconds, which sends a GetDeviceStatus request with this
 * activity as listener, so the reply comes back through onWebServiceReceive. The advert thread
 * moves adIndex on every 5 seconds, downloads each image once into adPhotos, and lets adhandler
 * show it.
 */
package com.yw.gps.grpersonzx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.yw.gps.grpersonzx.R;
import com.yw.gps.grpersonzx.service.Alert;
import com.yw.gps.grpersonzx.service.NewVoiceService;
import com.yw.gps.model.HomeItem;
import com.yw.gps.util.AppData;
import com.yw.gps.util.Application;
import com.yw.gps.util.WebService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements WebService.WebServiceListener {
	/**
	 * Menu entries in grid order, rebuilt on every initView call and padded with blank entries to
	 * a multiple of three.
	 */
	private List<HomeItem> listHome;

	/**
	 * Device model number, set in onCreate and set again in onResume; initView adds the voice
	 * intercom entry only for 155 or 157.
	 */
	private int model;
	TextView textView_Title,textView_alarm;
	LinearLayout linearlayout_alarm,linearlayout_lasted;
	ImageView imageView_lasted;
	/**
	 * adUrls, adImages and adPhotos share one index per advert; adPhotos starts all null and the
	 * advert thread fills each slot on first display.
	 */
	private String[] adUrls;
	private String[] adImages;
	private BitmapDrawable[] adPhotos;
	/**
	 * Written by the advert thread and read on the main thread by adhandler and by the banner
	 * click listener, so both show and open the same advert.
	 */
	private int adIndex;
	private Thread getThread = null,adThread=null;
	private Handler adhandler =new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				imageView_lasted.setBackgroundDrawable(adPhotos[adIndex]);
				linearlayout_lasted.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler gethandler =new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				//获取设备状态
				WebService ws = new WebService(Home.this,0,null,"GetDeviceStatus");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("DeviceID", AppData.GetInstance(Home.this).getSelectedDevice());
				property.put("TimeZones", AppData.GetInstance(Home.this).getTimeZone());
				property.put("FilterWarn", AppData.GetInstance(Home.this).getAlarmSet());
				property.put("Language", Home.this.getResources().getConfiguration().locale.getLanguage()); 
				ws.addWebServiceListener(Home.this);
				ws.SyncGet(property);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		//当前设备
		model = AppData.GetInstance(Home.this).getSelectedDeviceModel();
		textView_Title=(TextView)findViewById(R.id.textView_Title);
		linearlayout_alarm=(LinearLayout)findViewById(R.id.linearlayout_alarm);
		linearlayout_lasted=(LinearLayout)findViewById(R.id.linearlayout_lasted);
		imageView_lasted =(ImageView)findViewById(R.id.imageView_lasted);
		//广告列表
		if(AppData.GetInstance(Home.this).getAd()!=null&&AppData.GetInstance(Home.this).getAd().length()>0){
			String[] list;
			if (AppData.GetInstance(Home.this).getAd().indexOf("|")>0) {
				list = AppData.GetInstance(Home.this).getAd().split("\\|");
			}else{
				list = new String[]{AppData.GetInstance(Home.this).getAd()};
			}
			adUrls=new String[list.length];
			adImages=new String[list.length];
			adPhotos=new BitmapDrawable[list.length];
			for (int i = 0; i < list.length; i++) {
				// The text before the first comma becomes the image address and the text after it
				// becomes the page the banner opens.
				String[] ad=list[i].split(",");
				adImages[i]=ad[0];
				adUrls[i]=ad[1];
			}
		}
		imageView_lasted.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrls[adIndex])));
			}
		});
		// The banner and the alarm strip stay hidden until adhandler shows an advert or a status
		// reply carries a warning.
		linearlayout_lasted.setVisibility(View.GONE);
		linearlayout_alarm.setVisibility(View.GONE);
		textView_alarm=(TextView)findViewById(R.id.textView_alarm);
		listHome = new LinkedList<HomeItem>();
		findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent();
				_intent.setClass(Home.this, DeviceMessage.class);
				startActivity(_intent);
			}
		});
	}

	/**
	 * Builds the menu list, lays it out as a grid of up to three rows of three, then starts the
	 * two services; it runs on every onResume, so model must already be set.
	 */
	private void initView() {
		listHome.clear();
		AddList(R.drawable.tracking, R.string.Tracking,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						// Map type 1 opens DeviceTrackingG; any other value opens DeviceTracking.
						if(AppData.GetInstance(Home.this).getMapType()==1)
							_intent.setClass(Home.this, DeviceTrackingG.class);
						else
							_intent.setClass(Home.this, DeviceTracking.class);
						startActivity(_intent);
					}
				});
		AddList(R.drawable.history, R.string.History,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceHistory.class);
						startActivity(_intent);
					}
				});
		AddList(R.drawable.electronic, R.string.Electronic,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceZone.class);
						startActivity(_intent);
					}
				});
		AddList(R.drawable.message, R.string.DeviceMessage,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, DeviceMessage.class);
						startActivity(_intent);
					}
				});
		AddList(R.drawable.setting, R.string.Command,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(Home.this, Setting.class);
						startActivity(_intent);
					}
				});
		// With the voice entry the list has 9 entries, without it 8.
		if(model==155||model==157)
			AddList(R.drawable.voice, R.string.voice_intercom,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent _intent = new Intent();
							_intent.setClass(Home.this, VoiceComm.class);
							startActivity(_intent);
						}
					});
		// Logout asks first; on confirm it stops NewVoiceService, opens Login and finishes this
		// screen, and cancel only closes the dialog.
		AddList(R.drawable.logout, R.string.logout,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
						builder.setMessage(R.string.sure_to_logout);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										//结束服务
										Intent intent = new Intent(Home.this,NewVoiceService.class);
										stopService(intent);
										Intent _intent = new Intent();
										_intent.setClass(Home.this,Login.class);
										startActivity(_intent);
										Home.this.finish();
										}
									});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
					}
				});
		AddList(R.drawable.alarm, R.string.AlarmSetting,new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent _intent = new Intent();
					_intent.setClass(Home.this, AlarmSet.class);
					startActivity(_intent);
				}
			});
		AddList(R.drawable.more, R.string.more,new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent _intent = new Intent();
					_intent.setClass(Home.this, More.class);
					startActivity(_intent);
				}
			});
		
		// Pads the last row with blank entries: 8 entries gain one to make 9, while 9 are left as
		// they are.
		while (listHome.size() % 3 != 0) {
			listHome.add(new HomeItem());
		}
		TableRow tr = null;
		TableLayout tablelayout = (TableLayout) findViewById(R.id.home_tableLayout_main);
		// Spacing in pixels used as the top margin of rows and cells; with a 720 px wide screen
		// and density 2, 720*509/633 is 578, divided by 3 is 192, minus dip2px(75) = 150 gives 42,
		// halved is 21.
		int m= ((getWindowManager().getDefaultDisplay().getWidth()*509/633)/3 - dip2px(Home.this, 75))/2;
		// Clears the rows built by the previous onResume so that repeated calls don't stack extra
		// rows.
		tablelayout.removeAllViews();
		// Starts a new row every third entry, and the limit of 9 keeps the grid at three rows at
		// most.
		for (int i = 0; i < listHome.size() && i < 9; i++) {
			if (i % 3 == 0) {
				tr = new TableRow(this);
				TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
				trParams.weight=1;
				// The first row gets no row margin; later rows get m above them.
				if(i/3>0&&i!=9)
					trParams.setMargins(0, m, 0, 0);
				tr.setLayoutParams(trParams);
				tablelayout.addView(tr);
			}

			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
	
			TableRow.LayoutParams llParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
			llParams.weight =1;
			llParams.setMargins(0, m, 0, 0);
			ll.setLayoutParams(llParams);

			// Entries with a title of 0 get only an empty label of the same size, so a padded row
			// still has three equal cells.
			if (listHome.get(i).title != 0) {
				Button icon = new Button(this);
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dip2px(this, 50), dip2px(this, 50));
				iconParams.gravity = Gravity.CENTER_HORIZONTAL;
				icon.setLayoutParams(iconParams);
				icon.setBackgroundResource(listHome.get(i).icon);
				// The icon and its label share one listener, so a tap on either opens the same
				// screen.
				icon.setOnClickListener(listHome.get(i).listener);
				ll.addView(icon);

				TextView title = new TextView(this);
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(dip2px(this, 70), dip2px(this, 20));
				titleParams.gravity = Gravity.CENTER_HORIZONTAL;
				titleParams.setMargins(0, dip2px(this, 5), 0, 0);
				title.setLayoutParams(titleParams);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				title.setTextColor(Color.BLACK);
				title.setText(listHome.get(i).title);
				title.setOnClickListener(listHome.get(i).listener);
				ll.addView(title);
			} else {
				TextView title = new TextView(this);
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(dip2px(this, 70), dip2px(this, 20));
				titleParams.gravity = Gravity.CENTER_HORIZONTAL;
				titleParams.setMargins(0, dip2px(this, 5), 0, 0);
				title.setLayoutParams(titleParams);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.addView(title);
			}
			tr.addView(ll);
		}
		//启动服务
		Intent sIntent = new Intent(Home.this,NewVoiceService.class);
		sIntent.setPackage(getPackageName());
		startService(sIntent);
		Intent aIntent = new Intent(Home.this,Alert.class);
		aIntent.setPackage(getPackageName());
		startService(aIntent);
		
	}

	
	/**
	 * Converts dp to pixels and rounds to the nearest pixel: 50 dp at density 1.5 is 75 + 0.5 =
	 * 75.5, which becomes 75.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Appends one entry; the order of the calls in initView is the order of cells in the grid,
	 * left to right and row by row.
	 */
	private void AddList(int icon, int title, OnClickListener listener) {
		HomeItem item = new HomeItem();
		item.icon = icon;
		item.title = title;
		item.listener = listener;
		listHome.add(item);
	}

	@Override
	protected void onResume(){
		super.onResume();
		textView_Title.setText(AppData.GetInstance(Home.this).getSelectedDeviceName());
		// For login type 0 the model comes from the shared device list by matching the selected
		// id; if no entry matches, model keeps its earlier value. Otherwise the model stored in
		// AppData is used.
		if(AppData.GetInstance(Home.this).getLoginType()==0)
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(Home.this).getSelectedDevice()==item.getInt("id")) {
						model=item.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		else
			model=AppData.GetInstance(Home.this).getSelectedDeviceModel();
		
		// initView runs after model is set because the model decides whether the voice entry is in
		// the grid.
		initView();
		// Polls only while a device id above 0 is selected, and passes the work to gethandler so
		// the request and the view updates happen on the main thread; the loop ends when an
		// interrupt from onPause breaks its sleep.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						if (AppData.GetInstance(Home.this).getSelectedDevice() > 0) {
							gethandler.sendEmptyMessage(0);
						}
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		// Moves to the next advert, downloads its image if it isn't cached yet, shows it and waits
		// 5 seconds; with no adverts it checks again every second. With 3 adverts and adIndex at 0
		// the order is 1, 2, 0, 1 and so on.
		adThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						if(adUrls!=null&&adUrls.length>0){
							adIndex=(adIndex+1)%adUrls.length;
							// A failed download leaves the slot null, so the next pass over this
							// index tries again.
							if(adPhotos[adIndex]==null)
								adPhotos[adIndex]=getcontentPic(adImages[adIndex]);
							adhandler.sendEmptyMessage(0);
							Thread.sleep(5000);
						}else{
							Thread.sleep(1000);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		adThread.start();
	}
	
	/**
	 * Opens an HTTP connection to the address and decodes the response into a drawable. A bad
	 * address, a connection error or a decode error returns null, and the connection is closed in
	 * the finally block.
	 */
	public static BitmapDrawable getcontentPic(String imageUri) {
		Log.i("getcontentPic", imageUri);
		URL imgUrl = null;
		try {
			imgUrl = new URL(imageUri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection hp = null;
		BitmapDrawable icon = null;
		try {
			hp = (HttpURLConnection) imgUrl.openConnection();
			// The try-with-resources block closes the stream before finally disconnects the
			// connection.
			try (InputStream in = hp.getInputStream()) {
				icon = new BitmapDrawable(in);
			}
		} catch (Exception e) {
		} finally {
			if (hp != null) {
				hp.disconnect();
			}
		}
		return icon;
	}
	@Override
	protected void onPause(){
		super.onPause();
		// onResume makes new threads each time, so these interrupts are what stop the old loops.
		// An interrupt during a download keeps the flag set, and the next sleep then ends the
		// loop.
		if (getThread != null) {
			getThread.interrupt();
		}
		if (adThread != null) {
			adThread.interrupt();
		}
	}
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (id == 0 && state == 0) {
				String[] sl;
				int intStatus; // 车状态
				String strStatus = "";
				// Status comes as "n" or "n-extra"; for "1-abc" the code is 1 and the extra text
				// "abc" is put after the state name.
				if (jsonObject.getString("status").indexOf("-") >= 0) { // 格式: 状态-附加信息
					sl = jsonObject.getString("status").split("-");
					intStatus = Integer.parseInt(sl[0]);
					if (sl.length > 1) {
						strStatus = sl[1];
					} else {
						strStatus = "";
					}
				} else {
					intStatus = jsonObject.getInt("status"); // 车状态
				}
				String status = "";
				// Codes 0 to 4 select a state text; any other code leaves status empty, so the
				// title shows only the device name and a trailing space.
				switch (intStatus) {
					case 0:
						status = getResources().getString(R.string.notenabled)+" "+strStatus;
						break;
					case 1:
						status = getResources().getString(R.string.movement)+" "+strStatus;
						break;
					case 2:
						status = getResources().getString(R.string.stationary)+" "+strStatus;
						break;
					case 3:
						status = getResources().getString(R.string.offline)+" "+strStatus;
						break;
					case 4:
						status = getResources().getString(R.string.arrears)+" "+strStatus;
				}
				textView_Title.setText(AppData.GetInstance(Home.this).getSelectedDeviceName() + " " +status);
				// A non-empty warnTxt shows the strip as "warnTime warnTxt"; an empty one hides
				// the strip again.
				if(jsonObject.getString("warnTxt")!=null&&jsonObject.getString("warnTxt").length()>0){
					linearlayout_alarm.setVisibility(View.VISIBLE);
					textView_alarm.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
				}else{
					linearlayout_alarm.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the app to the launcher instead of finishing this screen. Back is reported as
		// handled; other keys (volume and the rest) go on to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) { 
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);    
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);    
            mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
            startActivity(mHomeIntent); 
            return true;
        } 
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Asks before exiting: confirm stops NewVoiceService and Alert and then kills this app's
	 * process, and cancel only closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//结束服务
				stopService(new Intent(Home.this,NewVoiceService.class));
				stopService(new Intent(Home.this,Alert.class));
				Process.killProcess(Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		builder.create().show();
	}
}
