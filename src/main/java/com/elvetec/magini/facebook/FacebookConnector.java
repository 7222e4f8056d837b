/*
 * Wraps one Facebook session for an activity. login() hands the stored permissions to the
 * authorize dialog and passes its outcome on to SessionEvents. createAlbum, uploadPhoto and
 * postMessageOnWall each build a Bundle of Graph parameters and send it through post, which makes
 * a POST and reads the created object's id from the JSON reply. Every request goes out on the same
 * Facebook object that authorize signs in, so it carries whatever session that login left.
 */
package com.elvetec.magini.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Signs in to Facebook and posts albums, photos and wall messages through the Graph.
 */
public class FacebookConnector {
	private final Facebook facebook;
	private final Activity activity;
	private final String[] permissions;

	public FacebookConnector(String appId, Activity activity, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * The outcome reaches the listeners added to SessionEvents.
	 */
	public void login() {
		// Only onComplete and onError are forwarded, and nothing from the returned Bundle is
		// passed on, so listeners learn whether sign-in succeeded but receive no token.
		facebook.authorize(activity, permissions, new DialogListener() {
			public void onComplete(Bundle values) {
				SessionEvents.onLoginSuccess();
			}

			public void onError(String error) {
				SessionEvents.onLoginError(error);
			}
		});
	}

	/**
	 * Returns the new album's id, or null when the Graph refused it.
	 */
	public String createAlbum(String title) {
		Bundle params = new Bundle();
		params.putString("name", title);
		return post("me/albums", params);
	}

	public void uploadPhoto(String albumId, Bitmap photo) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 90 on the 0 to 100 scale of Bitmap.compress; the whole JPEG is held in memory
		// before it goes into the Bundle.
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Bundle params = new Bundle();
		params.putByteArray("source", jpeg.toByteArray());
		// The id that post returns is dropped here, so a refused upload shows only in the log.
		post(albumId + "/photos", params);
	}

	public void postMessageOnWall(String message, String link) {
		Bundle params = new Bundle();
		params.putString("message", message);
		// A null link leaves the key out altogether rather than sending an empty parameter.
		if (link != null) {
			params.putString("link", link);
		}
		post("me/feed", params);
	}

	private String post(String graphPath, Bundle params) {
		// facebook.request performs the HTTP call synchronously and returns the raw reply text, so
		// every public posting method blocks its caller's thread.
		String response = facebook.request(graphPath, params, "POST");
		try {
			// A refusal comes back as JSON without an id field, or as text that isn't JSON; both
			// throw JSONException and end in null. For example, a reply of {"id":"123"} yields
			// "123".
			return new JSONObject(response).getString("id");
		} catch (JSONException e) {
			Log.w("FacebookConnector", String.format("%s refused: %s", graphPath, response));
			return null;
		}
	}
}
