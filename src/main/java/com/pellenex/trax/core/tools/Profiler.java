/*
 * Static helpers that write session, checkpoint and free-form messages to the Android log and send
 * screen views to Google Analytics.
 */
package com.pellenex.trax.core.tools;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellenex.trax.R;

public final class Profiler {

	/**
	 * Set by init. passScreen synchronizes on it, so init must run before any passScreen call or
	 * that call throws a NullPointerException.
	 */
	private static Tracker sm_GATracker;
	
	public static final void init(Application app) {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
		// The period is in seconds, so queued hits are sent every 10 seconds.
		analytics.setLocalDispatchPeriod(10);
		
		// Tracker settings come from an XML resource rather than from code.
		sm_GATracker = analytics.newTracker(R.xml.profiler_google_analytics_config);
	}
	
	public static final void startSession() {
		
		Log.i("Profiler", "Session started.");
	}
	
	public static final void endSession() {
		
		Log.i("Profiler", "Session ended.");
	}
	
	public static final void passCheckpoint(String name) {
		
		Log.i("Profiler", "Checkpoint passed: " + name);
	}
	
	public static final void passScreen(String screenName) {
		
		/* Suitable for App usage tracking. */
		
		synchronized (sm_GATracker) {
				
			sm_GATracker.setScreenName(screenName);
			sm_GATracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
	public static final void log(String message) {
		
		Log.i("Profiler log", message);
	}
}
