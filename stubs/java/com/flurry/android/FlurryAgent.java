/*
 * Stand-in for the analytics service's SDK, which is not rebuilt here: it sends nothing and only
 * logs the calls while logging is on.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled;
	private static boolean logEvents;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean events) {
		logEvents = events;
	}

	/**
	 * apiKey is unused here; the real SDK reports under it.
	 */
	public static void onStartSession(Context context, String apiKey) {
		if (logEnabled)
			Log.i(TAG, "session started for " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		if (logEnabled)
			Log.i(TAG, "session ended for " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		if (logEnabled && logEvents)
			Log.i(TAG, "event " + event);
	}
}
