/*
 * Stand-in for the Facebook client (sign-in and Graph service), which can't be had here. Sign-in
 * succeeds at once and the session is kept for the next client, as a stored session would be.
 * Graph posts (a new album, a photo into an album, a wall post) are kept in memory under their path
 * with a new id and answered as the Graph answers, {"id":"..."}; a GET on the same path answers
 * {"data":[...]} with what was posted there, so what the app sent can be read back.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Facebook {
	private static final Map<String, List<JSONObject>> graph = new HashMap<String, List<JSONObject>>();
	private static String accessToken;
	private static int lastId = 1000;

	private final String appId;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(String error);
	}

	/**
	 * The SDK's constructor throws IllegalArgumentException on a null app id, while here authorize
	 * reports the error instead.
	 */
	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (TextUtils.isEmpty(appId)) {
			listener.onError("An app id is required to sign in");
			return;
		}
		synchronized (graph) {
			accessToken = appId + "|" + (++lastId);
		}
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** Sign-in here ends at once, so no other screen hands a result back. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * A GET ignores params here, though the SDK sends them with the request; the SDK's method also
	 * declares IOException, which is never thrown here.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) {
		try {
			if (!isSessionValid()) {
				return new JSONObject().put("error", new JSONObject().put("message", "An active access token must be used")).toString();
			}
			synchronized (graph) {
				List<JSONObject> posted = graph.get(graphPath);
				if (posted == null) {
					posted = new ArrayList<JSONObject>();
					graph.put(graphPath, posted);
				}
				if (!"POST".equals(httpMethod)) {
					return new JSONObject().put("data", new JSONArray(posted)).toString();
				}
				JSONObject object = new JSONObject().put("id", String.valueOf(++lastId));
				for (String key : params.keySet()) {
					Object value = params.get(key);
					object.put(key, value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
				}
				posted.add(object);
				return new JSONObject().put("id", object.getString("id")).toString();
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
