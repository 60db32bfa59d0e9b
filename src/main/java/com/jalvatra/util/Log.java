package com.jalvatra.util;

/**
 * The application's log, written to the Android log under one tag.
 */
public class Log {

	private static final String TAG = "Vippie";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, msg, t);
	}
}
