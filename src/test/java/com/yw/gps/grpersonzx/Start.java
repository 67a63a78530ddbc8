/*
 * Launches the activity that the manifest marks as launcher and lets queued main-thread work run.
 * Then it walks the view tree to print every non-empty text and draws the same window into a PNG.
 * It relies on AppTest's setup, so the server is already listening when the screen loads.
 */
package com.yw.gps.grpersonzx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yw.gps.grpersonzx.activity.AppTest;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as Android does: the stand-in platform server, then
 * the launcher activity that the manifest names. Prints the texts on its first screen and saves
 * a screenshot of it to target/screen.png. The README's start command runs it; the tests don't.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives create, start and resume and makes the window visible, so the decor view
		// has been laid out.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs tasks posted to the main looper, such as web replies, before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getSimpleName() + "; its texts:");
		print(screen);
		// The bitmap takes the laid-out window size; GraphicsMode NATIVE makes draw produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static void print(View view) {
		// Buttons are TextViews, so their labels print too; empty texts are skipped, and groups
		// are walked depth-first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
