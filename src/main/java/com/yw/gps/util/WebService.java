/*
 * Each call sends one GET on a new thread and hands the reply to every registered listener. The
 * constructor fixes the method name, the caller's id and the optional loading text. Each call
 * queues the dialog on the main thread and fetches on a worker thread. The reply is then either
 * posted to the main thread or delivered on that worker. The progress dialog is the only state
 * that changes, and only tasks on the main handler touch it.
 */
package com.yw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yw.gps.grpersonzx.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Calls one method of the platform's web service: an HTTP GET to the address in
 * R.string.web_service_url, the method's name in the path and the properties as its parameters.
 * The reply's body is handed to the listeners with the method's name and the id given here. A
 * call that fails reaches no listener.
 */
public class WebService {
	public interface WebServiceListener {
		void onWebServiceReceive(String method, int id, String result);
	}

	private final Context context;
	private final int id;
	private final String loadingText;
	private final String method;
	/**
	 * Read at delivery time, so a listener added after a reply has been delivered never gets that
	 * reply.
	 */
	private final List<WebServiceListener> listeners = new LinkedList<WebServiceListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;

	/** A non-null loadingText shows a progress dialog while the call runs. */
	public WebService(Context context, int id, String loadingText, String method) {
		this.context = context;
		this.id = id;
		this.loadingText = loadingText;
		this.method = method;
	}

	/** showLoading shows a progress dialog with R.string.loading while the call runs. */
	public WebService(Context context, int id, boolean showLoading, String method) {
		this(context, id, showLoading ? context.getString(R.string.loading) : null, method);
	}

	public void addWebServiceListener(WebServiceListener listener) {
		listeners.add(listener);
	}

	/** Calls off the main thread and hands the reply to the listeners on the main thread. */
	public void SyncGet(HashMap<String, Object> properties) {
		call(properties, false);
	}

	/**
	 * Calls on a thread of its own and hands the reply to the listeners on that thread, with a
	 * Looper prepared there.
	 */
	public void SyncGetReturnByThread(HashMap<String, Object> properties) {
		call(properties, true);
	}

	private void call(final HashMap<String, Object> properties, final boolean returnByThread) {
		if (loadingText != null) {
			// Posted before the worker starts, so on the main looper the show always runs before
			// the dismiss that the same handler gets later.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog = ProgressDialog.show(context, null, loadingText, true, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					result = get(properties);
				} catch (IOException e) {
					// An IOException leaves reply null: the dialog is still dismissed, but no
					// listener is called.
					Log.e("WebService", method + " failed", e);
				}
				final String reply = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						// With returnByThread the main thread only dismisses, and delivery happens
						// on the worker, so the two are not ordered against each other.
						if (reply != null && !returnByThread) {
							receive(reply);
						}
					}
				});
				if (reply != null && returnByThread) {
					// Gives the worker a Looper so listeners can create Handlers on it; each call
					// uses a new thread, so prepare runs once per thread.
					Looper.prepare();
					receive(reply);
				}
			}
		}).start();
	}

	private void receive(String result) {
		for (WebServiceListener listener : listeners) {
			listener.onWebServiceReceive(method, id, result);
		}
	}

	private String get(HashMap<String, Object> properties) throws IOException {
		// The URL is the base address, then the method, then each property URL-encoded as UTF-8 in
		// HashMap order. Properties a=1 and b="x y" give method?a=1&b=x+y, with the pairs in
		// either order. An empty map adds no '?', and a null value is sent as the text null.
		StringBuilder url = new StringBuilder(context.getString(R.string.web_service_url)).append(method);
		char separator = '?';
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			url.append(separator).append(URLEncoder.encode(property.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(property.getValue()), "UTF-8"));
			separator = '&';
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			// getInputStream throws IOException on a failed connection or an error status, and
			// call turns that into no delivery.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream. The body is decoded only once it is
			// complete, so multi-byte characters split across reads stay intact.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
