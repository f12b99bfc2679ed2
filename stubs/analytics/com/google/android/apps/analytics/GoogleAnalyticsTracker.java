package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the analytics library, which no registry serves: it only logs the page views
 * that the screens report and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		Log.d(TAG, "session " + accountId);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page " + page);
	}

	public void stopSession() {
		Log.d(TAG, "session stopped");
	}
}
