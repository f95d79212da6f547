package com.bellebex.protect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for the tests: starting activities as Android does, and reading what they started. */
final class Support {
	private Support() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a package with that label and returns its ApplicationInfo. */
	static ApplicationInfo install(String pkg, CharSequence label) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		// The label is set as nonLocalizedLabel so it loads without any resources of the package.
		ai.nonLocalizedLabel = label;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = ai;
		shadowOf(app().getPackageManager()).installPackage(pi);
		return ai;
	}

	/** Installs two home screens, the first of them the user's preferred one, and returns its class. */
	static String homes() {
		// Both activities answer the HOME intent, so the resolver has a choice, and the preferred
		// activity below picks the first.
		for (String pkg : new String[] { "com.example.home", "com.example.other" }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.name = pkg + ".Home";
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri);
		}
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		app().getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
				new ComponentName("com.example.home", "com.example.home.Home"));
		return "com.example.home.Home";
	}

	/** Starts a recovery server on this machine, points the app at it and queues each form it is posted. */
	static HttpServer recoveryServer(BlockingQueue<String> posts) throws IOException {
		// Port 0 takes any free port, and the port actually bound is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of 0 means a chunked body of any length; close() ends it empty.
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.start();
		// The app has to read this property after it is set here.
		System.setProperty("protect.recovery.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	static <T extends Activity> T open(Class<T> activity, String pkg) {
		Intent intent = new Intent(app(), activity);
		if (pkg != null)
			intent.putExtra("pkg", pkg);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Runs the main looper until an activity has been started, or about five seconds have passed. */
	static Intent nextActivity() throws InterruptedException {
		// This makes up to 50 tries. Each one sleeps 100 ms of real time, so other threads can
		// post, and advances the looper clock by 500 ms, so delayed posts run: about 5 s real and
		// 25 s looper time in all.
		Intent next = shadowOf(app()).getNextStartedActivity();
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			next = shadowOf(app()).getNextStartedActivity();
		}
		return next;
	}

	static String className(Intent intent) {
		// An implicit intent has no component, so its action is returned instead.
		return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage();
	}

	static void click(Activity activity, int id) {
		// Idling runs the work the click handler posted.
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a pattern on the view: cells are numbered 0 to 8, row by row. */
	static void draw(View view, int... cells) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			// This gives the centre of each cell; for example, cell 4 (column 1, row 1) is at 3/6
			// of the width and height, and cell 8 at 5/6.
			float x = view.getWidth() * (cells[i] % 3 * 2 + 1) / 6f;
			float y = view.getHeight() * (cells[i] / 3 * 2 + 1) / 6f;
			// The first cell is pressed down, later cells are moved through, and the pattern is
			// released on the last cell. All events share one timestamp.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == cells.length - 1)
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
