/*
 * Stand-in for the analytics tracker (Google Analytics for Android v2), which no registry serves:
 * each hit waits here until EasyTracker dispatches it.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	private final List<String> queue = new ArrayList<String>();

	public synchronized void trackView(String screen) {
		queue.add("view " + screen);
	}

	public synchronized void trackEvent(String category, String action, String label, Long value) {
		queue.add(String.format("event %s/%s/%s/%s", category, action, label, value));
	}

	synchronized List<String> drain() {
		List<String> hits = new ArrayList<String>(queue);
		queue.clear();
		return hits;
	}
}
