/*
 * Keeps a static list of AuthListener objects and fans each login outcome from FacebookConnector
 * out to all of them. Registration is synchronized, and notification iterates over a snapshot, so
 * listeners run outside the lock.
 */
package com.elvetec.magini.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells every registered listener how a Facebook sign-in ended.
 */
public class SessionEvents {
	/**
	 * Shared by the whole process. A listener stays registered until removeAuthListener is called,
	 * and adding the same one twice makes it hear each event twice.
	 */
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static synchronized void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : listeners()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : listeners()) {
			listener.onAuthFail(error);
		}
	}

	// A copy, so a listener may add or remove one while it is told.
	private static synchronized List<AuthListener> listeners() {
		return new ArrayList<AuthListener>(authListeners);
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}
}
