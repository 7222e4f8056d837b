/*
 * Tests the album editor ActAlbum with its PhotoBook view. Opening an album shows its title, 20
 * pages and a hint about how many photos remain. Buttons and drags turn the spread, importing from
 * the sample gallery fills empty pages, page options rotate and delete photos, and leaving the
 * screen saves. Albums come from AppCase.savedAlbum, which writes sample images into gallery
 * folders named after the title, so folder names in the import list match album titles. Much of
 * the work runs in background tasks, so assertions on its effects poll with waitFor.
 */
package com.elvetec.magini;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetec.magini.database.Database;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.elvetec.magini.widgets.PhotoBook;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlbumTest extends AppCase {

	private static PhotoBook book(ActAlbum screen) {
		PhotoBook book = (PhotoBook) screen.findViewById(R.id.photobook);
		// The screen draws the book, which tells it where its pages are.
		book.draw(new Canvas(Bitmap.createBitmap(book.getWidth(), book.getHeight(), Bitmap.Config.ARGB_8888)));
		return book;
	}

	/** Taps the middle of the right page of the spread. */
	private static void tapRightPage(PhotoBook book) throws InterruptedException {
		float density = book.getResources().getDisplayMetrics().density;
		// Three quarters of the width is the middle of the right page; the point sits 40 dp above
		// the vertical centre, converted to pixels with the display density.
		float x = book.getWidth() * 3 / 4f, y = book.getHeight() / 2f - 40 * density;
		long now = SystemClock.uptimeMillis();
		touch(book, MotionEvent.ACTION_DOWN, x, y, now);
		// Down and up happen at the same point, so no movement is reported between them.
		touch(book, MotionEvent.ACTION_UP, x, y, now + 50);
		idle();
	}

	private static String text(ActAlbum screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Opens the photo pane with the import button and taps the folder with this name. */
	private static GridView pickFolder(ActAlbum screen, String name) throws InterruptedException {
		screen.findViewById(R.id.button_import).performClick();
		ListView folders = (ListView) screen.findViewById(R.id.listview);
		assertTrue(waitFor(() -> folders.getAdapter() != null));
		layout(folders);
		View row = null;
		for (int i = 0; i < folders.getChildCount(); i++) {
			// Rows read like "Camera (5 images)", so matching the name plus " (" avoids a folder
			// whose name merely begins with the same letters. If several rows match, the last one
			// is used.
			if (((TextView) folders.getChildAt(i).findViewById(R.id.text)).getText().toString().startsWith(name + " (")) {
				row = folders.getChildAt(i);
			}
		}
		row.performClick();
		GridView photos = (GridView) screen.findViewById(R.id.gridview);
		// The photo grid becomes visible only after the folder's images have loaded.
		assertTrue(waitFor(() -> photos.getVisibility() == View.VISIBLE));
		layout(photos);
		return photos;
	}

	@Test
	public void openAlbumShowsTheBookTitleAndPhotoCountHint() throws Exception {
		ActAlbum screen = open(savedAlbum("Zomer", 3));

		assertEquals("Zomer", screen.getSupportActionBar().getTitle());
		assertEquals(20, book(screen).getAlbum().getAllPageCount());
		assertEquals(3, book(screen).getAlbum().getFilledPageCount());
		// 3 of the 20 pages are filled, so the hint asks for 17 more.
		assertEquals(string(R.string.plaats_minimaal_nog_x_foto_s, 17), text(screen, R.id.nogxfotos));
	}

	@Test
	public void photoCountHintTakesItsFourForms() throws Exception {
		// Each row holds the photos already placed, the expected string and the number it is
		// formatted with. Below 20 photos the hint counts up to 20 (19 gives 1, 5 gives 15); from
		// 20 on it counts toward 100 (99 gives 1, 20 gives 80). The singular string is used for 1
		// and the plural otherwise.
		int[][] cases = { { 19, R.string.plaats_minimaal_nog_x_foto, 1 }, { 5, R.string.plaats_minimaal_nog_x_foto_s, 15 },
				{ 99, R.string.u_kan_nog_x_foto_plaatsen, 1 }, { 20, R.string.u_kan_nog_x_foto_s_plaatsen, 80 } };
		for (int[] c : cases) {
			// The screen is then built with no intent, so only Global.album tells it which album
			// to show.
			Global.album = savedAlbum("Foto's " + c[0], c[0]);
			ActAlbum screen = start(org.robolectric.Robolectric.buildActivity(ActAlbum.class));
			idle();
			assertEquals(string(c[1], c[2]), text(screen, R.id.nogxfotos));
		}
	}

	@Test
	public void leafThroughWithButtonsAndDragsAndKeepTheSpreadOnRecreation() throws Exception {
		ActAlbum screen = open(savedAlbum("Zomer", 3));
		PhotoBook book = book(screen);
		screen.findViewById(R.id.button_next).performClick();
		screen.findViewById(R.id.button_next).performClick();
		// Starting from page 1, two presses give 3, and one press back gives 2.
		assertEquals(3, book.getCurrentPage());
		screen.findViewById(R.id.button_prev).performClick();
		assertEquals(2, book.getCurrentPage());

		// A slow drag over more than a page width turns the sheet past half: the next spread.
		float y = book.getHeight() / 2f, right = book.getWidth() - 5;
		long now = SystemClock.uptimeMillis();
		touch(book, MotionEvent.ACTION_DOWN, right, y, now);
		for (int step = 1; step <= 10; step++) {
			// Ten moves 200 ms apart, each a tenth of the drag width, keep the speed low, so only
			// the distance decides the turn.
			touch(book, MotionEvent.ACTION_MOVE, right - step * (book.getWidth() - 10) / 10f, y, now + step * 200);
		}
		// The up event lands 5 px from the left edge, almost the full width away from where the
		// touch began.
		touch(book, MotionEvent.ACTION_UP, 5, y, now + 2200);
		assertTrue(waitFor(() -> book.getCurrentPage() == 3));
		// A quick short swipe flings the sheet over.
		now = SystemClock.uptimeMillis();
		touch(book, MotionEvent.ACTION_DOWN, right, y, now);
		// 60 px in 30 ms is fast enough to turn the sheet although the distance is short.
		touch(book, MotionEvent.ACTION_MOVE, right - 30, y, now + 10);
		touch(book, MotionEvent.ACTION_MOVE, right - 60, y, now + 20);
		touch(book, MotionEvent.ACTION_UP, right - 60, y, now + 30);
		assertTrue(waitFor(() -> book.getCurrentPage() == 4));

		org.robolectric.android.controller.ActivityController<ActAlbum> controller = controller(screen);
		// The recreated activity must restore spread 4 rather than reopen at the start.
		controller.recreate();
		idle();
		assertEquals(4, book(controller.get()).getCurrentPage());
	}

	@Test
	public void addPhotosFillsTheFirstEmptyPagesAndSkipsTooSmallOnes() throws Exception {
		ActAlbum screen = open(savedAlbum("Zomer", 1));
		GridView photos = pickFolder(screen, "Camera");
		// Two taps select two photos, and the OK button counts them; select all then selects all 5
		// in Camera.
		photos.getChildAt(0).performClick();
		photos.getChildAt(1).performClick();
		assertEquals(string(R.string.ok_s_geselecteerd_, 2), ((Button) screen.findViewById(R.id.ok)).getText().toString());
		((CheckBox) screen.findViewById(R.id.selectall)).setChecked(true);
		assertEquals(string(R.string.ok_s_geselecteerd_, 5), ((Button) screen.findViewById(R.id.ok)).getText().toString());
		screen.findViewById(R.id.ok).performClick();
		// One Camera photo is too small, so 4 of the 5 are added. The toast appears after
		// background work, hence the polling.
		assertTrue(waitFor(() -> ShadowToast.showedToast(string(R.string._s_foto_s_waren_te_klein_om_toe_te_voegen, 1))));

		assertTrue(ShadowToast.showedToast(string(R.string._s_toegevoegd_aan_album, 4)));
		Album saved = Database.getAlbums(db()).get(0);
		// The album read back from the database has its pages read only after convertPages.
		saved.convertPages();
		List<Page> pages = saved.getPageArray();
		// Page 0 held the album's own photo, and pages 1 to 4 take the new ones: the first empty
		// pages, in order.
		assertEquals(5, saved.getFilledPageCount());
		for (int i = 1; i < 5; i++) {
			assertTrue(pages.get(i).getPhotoURL().contains("/Camera/IMG_"));
		}
		// 5 of 20 pages filled leaves 15 to go.
		assertEquals(string(R.string.plaats_minimaal_nog_x_foto_s, 15), text(screen, R.id.nogxfotos));
	}

	@Test
	public void aFullAlbumTakesNoMoreThanAHundredPhotosAndSaysSo() throws Exception {
		// 99 photos plus the 3 in Vakantie would pass 100, so only one more is taken, and a toast
		// names the limit.
		ActAlbum screen = open(savedAlbum("Vol", 99));
		pickFolder(screen, "Vakantie");
		((CheckBox) screen.findViewById(R.id.selectall)).setChecked(true);
		screen.findViewById(R.id.ok).performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast(string(R.string.album_kan_niet_meer_dan_s_foto_s_bevatten, 100))));
		assertEquals(100, book(screen).getAlbum().getFilledPageCount());
		// Both the shown album and the stored one stop at 100 photos.
		assertEquals(100, Database.getAlbums(db()).get(0).getFilledPageCount());
	}

	@Test
	public void photosMenuListsFoldersWithTheirCountsOrSaysThereAreNone() throws Exception {
		ActAlbum screen = open(savedAlbum("Zomer", 1));
		menu(screen, string(R.string.foto_s));
		ListView folders = (ListView) screen.findViewById(R.id.listview);
		assertTrue(waitFor(() -> folders.getAdapter() != null && screen.findViewById(R.id.fotos).getVisibility() == View.VISIBLE));
		layout(folders);
		String[] rows = new String[folders.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) folders.getChildAt(i).findViewById(R.id.text)).getText().toString();
		}
		// The rows are sorted, so the check does not depend on the order the list shows them in.
		Arrays.sort(rows);
		// The Zomer folder exists because savedAlbum wrote its one photo into a folder named after
		// the album.
		assertEquals("[Camera (5 images), Vakantie (3 images), Zomer (1 images)]", Arrays.toString(rows));

		// Points the gallery at an empty folder, so the import button finds no images and says so
		// in a toast.
		AppStart.gallery(new File("target/empty-gallery"));
		// A fresh screen is opened on the stored album, so its import reads the changed gallery.
		open(Database.getAlbums(db()).get(0)).findViewById(R.id.button_import).performClick();
		assertTrue(waitFor(() -> string(R.string.geen_afbeeldingen_gevonden).equals(toast())));
	}

	@Test
	public void pageOptionsRotateAPhotoAndDeleteItWithPadding() throws Exception {
		ActAlbum screen = open(savedAlbum("Zomer", 3));
		PhotoBook book = book(screen);
		Page cover = book.getAlbum().getPageArray().get(0);
		tapRightPage(book);
		View options = screen.findViewById(R.id.photo_options_right);
		// The right page of the first spread is page 0, the page whose rotation the options change
		// below.
		assertEquals(View.VISIBLE, options.getVisibility());

		options.findViewById(R.id.rotate_right).performClick();
		// Rotation runs as a background task, so the test polls until the page holds 90; rotating
		// left then brings it back to 0.
		assertTrue(waitFor(() -> cover.getRotation() == 90));
		// The book is redrawn and the page tapped again before each further option.
		tapRightPage(book(screen));
		options.findViewById(R.id.rotate_left).performClick();
		assertTrue(waitFor(() -> cover.getRotation() == 0));

		tapRightPage(book(screen));
		options.findViewById(R.id.delete).performClick();
		// Deleting empties the photo but keeps all 20 pages, so the hint then asks for 18.
		assertTrue(waitFor(() -> book.getAlbum().getFilledPageCount() == 2));
		assertEquals(20, book.getAlbum().getAllPageCount());
		assertEquals(string(R.string.plaats_minimaal_nog_x_foto_s, 18), text(screen, R.id.nogxfotos));
	}

	@Test
	public void aRotationStillRunningWhenThePersonLeavesIsDone() throws Exception {
		ActAlbum screen = open(savedAlbum("Zomer", 3));
		Page cover = book(screen).getAlbum().getPageArray().get(0);
		tapRightPage(book(screen));
		// From here on, background tasks queue on this executor and run only when runAll is
		// called, so the rotation can be held until the screen has paused.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		screen.findViewById(R.id.photo_options_right).findViewById(R.id.rotate_right).performClick();
		controller(screen).pause();
		// The queued rotation work runs while the screen is paused, and anything queued after
		// resume runs next; the page must still end at 90 degrees.
		background.runAll();
		controller(screen).resume();
		background.runAll();
		idle();
		assertEquals(90, cover.getRotation());
	}

	@Test
	public void backSavesTheAlbumAndUpSavesAndCloses() throws Exception {
		ActAlbum screen = open(savedAlbum("Zomer", 2));
		// The rotation is changed in memory only; it reaches the database only when the screen is
		// left.
		book(screen).getAlbum().getPageArray().get(1).setRotation(180);
		screen.onBackPressed();
		Album saved = Database.getAlbums(db()).get(0);
		saved.convertPages();
		// The stored album holds the rotation right after back, so back saved before finishing.
		assertEquals(180, saved.getPageArray().get(1).getRotation());
		assertTrue(screen.isFinishing());

		screen = open(saved);
		book(screen).getAlbum().getPageArray().get(1).setRotation(270);
		// Up saves as well, but the finish may come later, hence the polling.
		up(screen);
		ActAlbum closing = screen;
		assertTrue(waitFor(closing::isFinishing));
		saved = Database.getAlbums(db()).get(0);
		saved.convertPages();
		assertEquals(270, saved.getPageArray().get(1).getRotation());
	}

	@Test
	public void galleryGivesTheImagePathsOfOneFolder() throws Exception {
		// Reads the Camera folder of the sample gallery directly, without any screen; all 5 paths
		// must lie inside that folder.
		List<String> camera = Gallery.getImagesFromFolder(RuntimeEnvironment.getApplication(), new File(gallery, "Camera").getPath());
		assertEquals(5, camera.size());
		for (String path : camera) {
			assertTrue(path, path.startsWith(new File(gallery, "Camera").getPath() + "/"));
		}
	}
}
