/*
 * Drives the album list screen ActAlbumOverview through Robolectric. The grid's first tile creates
 * a new album, and the later tiles show saved albums with their titles in upper case. The tests
 * create albums through the title dialog and rename or delete them through the long-press options.
 * After each step they check the database, the grid labels, cached images, toasts and started
 * activities. Helpers here lay the grid out before reading its children, because tiles exist only
 * after layout.
 */
package com.elvetec.magini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvetec.magini.database.Database;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.google.analytics.tracking.android.EasyTracker;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumOverviewTest extends AppCase {

	/**
	 * Laying out to the fixed frame of AppCase.layout creates the tile children that getChildAt
	 * reads; without this step the grid has none.
	 */
	private static GridView grid(ActAlbumOverview overview) {
		GridView grid = (GridView) overview.findViewById(R.id.albumgrid);
		layout(grid);
		return grid;
	}

	private static String label(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.label)).getText().toString();
	}

	/**
	 * Fills the latest dialog's field and presses OK. The same helper serves both the create and
	 * the rename dialog, since both show an EditText as their view.
	 */
	private static AlertDialog typeTitle(String title) throws InterruptedException {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(title);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		return dialog;
	}

	@Test
	public void startShowsNewAlbumTileThenSavedAlbums() throws Exception {
		// Startup checks: the manifest's application class ran, and push was configured and
		// enabled before any screen opened.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		assertEquals("YOUR_DE_GCM_SENDER_ID", UAirship.shared().getAirshipConfigOptions().gcmSender);
		assertTrue(PushManager.isPushEnabled());
		savedAlbum("Zomer", 2);

		GridView grid = grid(overview());

		// One saved album gives two tiles: position 0 is the new-album tile with its placeholder
		// text, and position 1 is the saved album with its cover image.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("TITEL", label(grid, 0));
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.placeholder_text).getVisibility());
		assertEquals("ZOMER", label(grid, 1));
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.placeholder_text).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.image).getVisibility());
		// Starting the overview reports its screen view to EasyTracker.
		assertTrue(EasyTracker.getInstance().getSentHits().contains("view Album overview"));
	}

	@Test
	public void createAlbumSavesTwentyPagesAndOpensTheFolderPicker() throws Exception {
		ActAlbumOverview overview = overview();
		grid(overview).getChildAt(0).performClick();
		typeTitle("Kerst");
		// next fails unless the started intent targets ActAlbum, so this also proves that the
		// dialog opened the album screen.
		ActAlbum album = next(overview, ActAlbum.class);

		Album saved = Database.getAlbums(db()).get(0);
		assertEquals("Kerst", saved.getAlbumtitle());
		// The new album is saved with 20 pages.
		assertEquals(20, saved.getAllPageCount());
		// The album screen shows the R.id.fotos pane for a new album after it starts, hence the
		// polling.
		assertTrue(waitFor(() -> album.findViewById(R.id.fotos).getVisibility() == View.VISIBLE));
		assertEquals("Kerst", album.getSupportActionBar().getTitle());
	}

	@Test
	public void titlesMustHoldOneToTwentyFiveCharacters() throws Exception {
		ActAlbumOverview overview = overview();
		grid(overview).getChildAt(0).performClick();
		// Both an empty title and a 26-letter one are refused with a toast, so neither a saved
		// album nor a started activity may follow.
		typeTitle("");
		assertEquals(string(R.string.no_title), toast());
		grid(overview).getChildAt(0).performClick();
		typeTitle("abcdefghijklmnopqrstuvwxyz");
		assertEquals(string(R.string.title_to_long), toast());
		assertTrue(Database.getAlbums(db()).isEmpty());
		assertNull(shadowOf(overview).getNextStartedActivity());

		savedAlbum("Zomer", 1);
		overview = overview();
		// The long press opens the album options, and the edit item is found by its shown text.
		grid(overview).getChildAt(1).performLongClick();
		click(overview, string(R.string.edit_title));
		typeTitle("");
		assertEquals(string(R.string.no_title), toast());
		// A refused rename leaves the stored title unchanged.
		assertEquals("Zomer", Database.getAlbums(db()).get(0).getAlbumtitle());
	}

	@Test
	public void renameAlbumSavesAndRefreshesTheGrid() throws Exception {
		savedAlbum("Zomer", 1);
		ActAlbumOverview overview = overview();
		grid(overview).getChildAt(1).performLongClick();
		click(overview, string(R.string.edit_title));
		// The rename dialog opens already filled with the current title.
		assertEquals("Zomer", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		typeTitle("Zomer 2026");

		assertEquals("Zomer 2026", Database.getAlbums(db()).get(0).getAlbumtitle());
		// The grid is refreshed and shows the new title in upper case.
		assertEquals("ZOMER 2026", label(grid(overview), 1));
	}

	@Test
	public void deleteAlbumAfterConfirmRemovesItAndItsCachedImages() throws Exception {
		Album album = savedAlbum("Zomer", 1);
		ActAlbumOverview overview = overview();
		String photo = album.getPageArray().get(0).getPhotoURL();
		// The cached file's name is the photo path's hashCode followed by 0, inside a medium
		// folder. It is written in the background, hence the wait before deleting.
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "medium/" + photo.hashCode() + "0");
		assertTrue(waitFor(cached::exists));

		grid(overview).getChildAt(1).performLongClick();
		click(overview, string(R.string.delete));
		AlertDialog confirm = dialog();
		// The confirmation message is formatted with the album title.
		assertEquals(string(R.string.weet_u_zeker_dat_u_het_album_s_wilt_verwijderen_, "Zomer"), shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		assertTrue(Database.getAlbums(db()).isEmpty());
		// Only the new-album tile remains.
		assertEquals(1, grid(overview).getAdapter().getCount());
		assertFalse(cached.exists());
	}

	@Test
	public void theNewAlbumTileDrawnOverAnAlbumTileShowsNoCoverAndNoAlbumOptions() throws Exception {
		savedAlbum("Zomer", 1);
		ActAlbumOverview overview = overview();
		GridView grid = grid(overview);
		// The grid reuses a tile that showed the album for the new-album tile.
		View tile = grid.getAdapter().getView(0, grid.getChildAt(1), grid);
		// getView must hide the cover image even on a recycled view that still showed one.
		assertEquals(View.GONE, tile.findViewById(R.id.image).getVisibility());
		tile.performLongClick();
		idle();
		// No edit option may be shown anywhere in the window after long-pressing the new-album
		// tile.
		assertNull(find(overview.getWindow().getDecorView(), string(R.string.edit_title)));
	}

	@Test
	public void infoOpensTheInfoPageAndTheAppIconKeepsTheAlbums() throws Exception {
		savedAlbum("Zomer", 1);
		ActAlbumOverview overview = overview();
		menu(overview, "Info");
		ActWebView web = next(overview, ActWebView.class);
		// The info URL depends on screen size: the default configuration asks for one variant, and
		// the large qualifier for the other.
		assertEquals("http://www.photobook-shop.example/app/info/?mobile=true", web.getIntent().getStringExtra("url"));
		RuntimeEnvironment.setQualifiers("+large");
		menu(overview, "Info");
		assertEquals("http://www.photobook-shop.example/app/info/?ipad=true", next(overview, ActWebView.class).getIntent().getStringExtra("url"));

		// Selecting home on the overview itself must neither delete albums nor empty the grid: one
		// album and two tiles remain.
		overview.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home).setTitle("Magini"));
		assertEquals(1, Database.getAlbums(db()).size());
		assertEquals(2, grid(overview).getAdapter().getCount());
	}
}
