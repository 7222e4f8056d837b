/*
 * Sends Google Analytics screen views and UI events, binding the tracker to the given context and
 * dispatching at once instead of waiting for the next batch.
 */
package com.elvetec.magini;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public class Tracker
{
	public static void trackView(String screen, Context ctx)
	{
		EasyTracker.getInstance().setContext(ctx);
		com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
		tracker.trackView(screen);
		EasyTracker.getInstance().dispatch();
	}
	
	public static void trackEvent(String id, String screen, Context ctx)
	{
		EasyTracker.getInstance().setContext(ctx);
		com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
		// Category is always "UI", the action is the id, the label is the screen, with no value.
		tracker.trackEvent("UI", id, screen, null);
		EasyTracker.getInstance().dispatch();
	}
}
