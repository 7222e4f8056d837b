/*
 * Runs a whole share from the album screen against the Graph: sign-in, a new Facebook album with
 * one photo per filled page, and a wall post with a link. Albums are counted before the share and
 * the Graph is read after each one, so every check is relative to what the account already held.
 * The test also checks that a later sign-in or a second share starts no extra upload, and that an
 * album without photos uploads nothing.
 */
package com.elvetec.magini;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.elvetec.magini.de.R;
import com.elvetec.magini.facebook.FacebookConnector;
import com.facebook.android.Facebook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FacebookShareTest extends AppCase {

	/** What the Graph holds under this path, as the Graph answers a GET. */
	private static JSONArray graph(String path) throws Exception {
		// A fresh Facebook object does the reading, and the data array of its reply is what the
		// assertions count.
		return new JSONObject(new Facebook("reader").request(path, null, "GET")).getJSONArray("data");
	}

	private static void share(ActAlbum screen) throws InterruptedException {
		screen.findViewById(R.id.button_facebook).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void shareSignsInCreatesTheAlbumUploadsEachPhotoAndPostsTheLink() throws Exception {
		// Existing albums are counted first, so the index and counts below are relative to them;
		// without a valid session the count starts at zero.
		int albums = new Facebook("reader").isSessionValid() ? graph("me/albums").length() : 0;
		ActAlbum screen = open(savedAlbum("Zomer", 3));
		// Sign-in runs in its own screen, so this one is paused until sign-in has answered.
		screen.findViewById(R.id.button_facebook).performClick();
		controller(screen).pause();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		controller(screen).resume();
		View progress = screen.findViewById(R.id.progressbar_wrapper);
		// Progress 3 is one step per photo, and the wrapper hides once the upload has ended.
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE && ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress() == 3));
		// A later sign-in starts no second upload for this share.
		new FacebookConnector("YOUR_FACEBOOK_APP_ID", screen, new String[0]).login();
		assertEquals(View.GONE, progress.getVisibility());

		// The album at an index equal to the earlier count is the one this share created.
		JSONObject album = graph("me/albums").getJSONObject(albums);
		assertEquals("Zomer", album.getString("name"));
		assertEquals(3, graph(album.getString("id") + "/photos").length());
		JSONArray feed = graph("me/feed");
		JSONObject post = feed.getJSONObject(feed.length() - 1);
		assertEquals(string(R.string.ik_heb_zojuist_mijn_fotoalbum_s_gedeeld_met_de_webprint_fotoalbum_app_, "Zomer"), post.getString("message"));
		assertEquals("http://www.fotobuch.example/apps", post.getString("link"));

		// Signed in now: the next share uploads once, without a sign-in that would start another.
		share(screen);
		assertTrue(waitFor(() -> {
			try {
				// Two more albums than at the start: one from each share.
				return graph("me/albums").length() == albums + 2;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
		idle();
		// After idling the count is still two more, so no third upload arrived late.
		assertEquals(albums + 2, graph("me/albums").length());

		// An album saved with no photos creates no Facebook album.
		share(open(savedAlbum("Leeg", 0)));
		idle();
		assertEquals(albums + 2, graph("me/albums").length());
	}
}
