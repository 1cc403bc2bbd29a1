/*
 * Sends each message to Logcat at debug level under the tag ClassDebug.
 */
package com.tcp_develop;

import android.util.Log;

/**
 * Writes the app's debug messages to the log.
 */
public class ClassDebug {
	private static final String TAG = "ClassDebug";

	public void WriteLog(String message) {
		Log.d(TAG, message);
	}
}
