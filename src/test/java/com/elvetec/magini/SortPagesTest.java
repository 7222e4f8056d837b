/*
 * Drives the page sorting screen that an album's spread button opens. The tests send raw touch
 * events to its DraggableGridView and choose menu entries, then check the order, rotations and
 * deletions that reach the album screen and the database. Touch points are worked out from the
 * grid's own cell layout, and every test uses back to hand the sorting screen's result to the
 * album screen by hand.
 */
package com.elvetec.magini;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.animoto.android.dgv.DraggableGridView;
import com.elvetec.magini.database.Database;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.elvetec.magini.widgets.PhotoBook;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SortPagesTest extends AppCase {

	/**
	 * The album screen that started the sorting screen; back and shownPages both read it.
	 */
	private ActAlbum album;

	private ActSortPages sort(Album saved) throws InterruptedException {
		album = open(saved);
		album.findViewById(R.id.button_spread).performClick();
		ActSortPages sort = next(album, ActSortPages.class);
		idle();
		return sort;
	}

	private static float[] centre(DraggableGridView grid, int cell) {
		// Mirrors the grid's layout of three columns of 3:2 cells. On a grid 900 wide the cells
		// are 300 x 200, so cell 4, in column 1 of row 1, has its centre at 450, 300. Scrolling is
		// ignored, so this holds only while the grid is unscrolled.
		float width = grid.getWidth() / 3f, height = width * 2 / 3;
		return new float[] { (cell % 3 + 0.5f) * width, (cell / 3 + 0.5f) * height };
	}

	private static void touch(DraggableGridView grid, int action, float[] at, long time) {
		touch(grid, action, at[0], at[1], time);
	}

	private static void tap(DraggableGridView grid, int cell) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		touch(grid, MotionEvent.ACTION_DOWN, centre(grid, cell), now);
		// A down and an up 50 ms apart at the same point stay within the touch slop and end before
		// the long press timeout, so they count as a tap.
		touch(grid, MotionEvent.ACTION_UP, centre(grid, cell), now + 50);
		idle();
	}

	/** Hands the finished screen's result back to the album screen. */
	private void back(ActSortPages sort) throws InterruptedException {
		sort.onBackPressed();
		assertTrue(waitFor(sort::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
		// receiveResult passes RESULT_OK on to the album screen, so that it takes up the changes.
		shadowOf(album).receiveResult(sort.getIntent(), Activity.RESULT_OK, null);
		idle();
	}

	private List<Page> shownPages() {
		// The pages as the album screen's PhotoBook holds them now.
		return ((PhotoBook) album.findViewById(R.id.photobook)).getAlbum().getPageArray();
	}

	@Test
	public void dragTheFirstPageOntoTheThirdSwapsThemAndBackSavesTheOrder() throws Exception {
		ActSortPages sort = sort(savedAlbum("Zomer", 4));
		DraggableGridView grid = (DraggableGridView) sort.findViewById(R.id.dgv);
		assertEquals(4, grid.getChildCount());
		assertEquals(string(R.string.voorkant), ((TextView) grid.getChildAt(0).findViewById(R.id.index)).getText().toString());

		long now = SystemClock.uptimeMillis();
		touch(grid, MotionEvent.ACTION_DOWN, centre(grid, 0), now);
		idle(); // held past the long press: picked up
		float[] from = centre(grid, 0), to = centre(grid, 2);
		// Five moves along the row from cell 0 to cell 2, 50 ms apart, after the pick-up.
		for (int step = 1; step <= 5; step++) {
			touch(grid, MotionEvent.ACTION_MOVE, new float[] { from[0] + (to[0] - from[0]) * step / 5, to[1] }, now + 1000 + step * 50);
		}
		// Dropping on cell 2 swaps pages 0 and 2, so P1 and P3 trade places: P3, P2, P1, P4.
		touch(grid, MotionEvent.ACTION_UP, to, now + 1400);
		back(sort);

		String[] expected = { "P3.jpg", "P2.jpg", "P1.jpg", "P4.jpg" };
		for (int i = 0; i < expected.length; i++) {
			assertTrue(shownPages().get(i).getPhotoURL().endsWith("/" + expected[i]));
		}
		// The copy in the database must show the same order once convertPages has run.
		Album saved = Database.getAlbums(db()).get(0);
		saved.convertPages();
		assertTrue(saved.getPageArray().get(0).getPhotoURL().endsWith("/P3.jpg"));
	}

	@Test
	public void tappedPageRotatesBothWaysAndDeletesWithPadding() throws Exception {
		ActSortPages sort = sort(savedAlbum("Zomer", 3));
		DraggableGridView grid = (DraggableGridView) sort.findViewById(R.id.dgv);
		Page second = (Page) ((com.animoto.android.dgv.DraggableGridViewCell) grid.getChildAt(1)).getData();

		// A tap on cell 1 brings up the choices, which click then picks by their text.
		tap(grid, 1);
		click(sort, string(R.string.rechtsom_draaien));
		assertTrue(waitFor(() -> second.getRotation() == 90));
		tap(grid, 1);
		click(sort, string(R.string.linksom_draaien));
		tap(grid, 1);
		click(sort, string(R.string.linksom_draaien));
		// One turn right and two turns left give 90 - 90 - 90 = -90, so the rotation is not
		// wrapped into 0 to 359.
		assertTrue(waitFor(() -> second.getRotation() == -90));

		tap(grid, 1);
		click(sort, string(R.string.delete));
		assertTrue(waitFor(() -> grid.getChildCount() == 2));
		back(sort);

		assertEquals(2, Database.getAlbums(db()).get(0).getFilledPageCount());
		// The album keeps 2 filled pages, but the album screen shows 20, so empty pages pad it
		// back out.
		assertEquals(20, shownPages().size());
	}

	@Test
	public void recreatedOrLeftAndResumedTheScreenKeepsItsPagesAndSaves() throws Exception {
		org.robolectric.android.controller.ActivityController<ActSortPages> controller = controller(sort(savedAlbum("Zomer", 3)));
		// Recreating the screen must neither finish it nor lose its three pages.
		controller.recreate();
		idle();
		ActSortPages sort = controller.get();
		assertFalse(sort.isFinishing());
		assertEquals(3, ((DraggableGridView) sort.findViewById(R.id.dgv)).getChildCount());
		// A pause and resume in between must still leave the result that back hands over.
		controller.pause().resume();
		back(sort);
		assertEquals(3, Database.getAlbums(db()).get(0).getFilledPageCount());
	}

	@Test
	public void albumWithoutPhotosSaysSoAndCloses() throws Exception {
		// With no photos, the screen says so in a toast and finishes at once.
		ActSortPages sort = sort(savedAlbum("Leeg", 0));
		assertEquals(string(R.string.je_hebt_nog_geen_foto_s_toegevoegd), toast());
		assertTrue(sort.isFinishing());
	}
}
