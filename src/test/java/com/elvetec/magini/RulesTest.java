/*
 * Checks album and photo rules against the model and utility classes. It covers how opening an
 * album trims empty pages, which photo sizes pass, that drawing a page leaves the photo it was
 * given intact, that ImageLoader closes the files it reads, and how page numbers are handed out
 * and reset. Albums go through the database and ActAlbum, so the rules applied on opening take
 * effect before the album is read back.
 */
package com.elvetec.magini;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvetec.magini.database.Database;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppCase {

	/** Opens an album of this many filled pages followed by this many empty ones. */
	private Album opened(int filled, int empty) throws Exception {
		// The loop only adds pages, so it reaches filled + empty only when the album starts with
		// fewer pages than that.
		Album album = savedAlbum("Vol", filled);
		while (album.getAllPageCount() < filled + empty) {
			album.addPage(new Page(RuntimeEnvironment.getApplication(), album.getNewPageNumber(), album));
		}
		Database.saveAlbum(db(), album);
		Global.album = album;
		// Opening the album screen applies its rules to the saved album, and the copy read back
		// from the database shows the result.
		start(Robolectric.buildActivity(ActAlbum.class));
		idle();
		Album saved = Database.getAlbum(db(), album.getAlbumid());
		saved.convertPages();
		return saved;
	}

	@Test
	public void fullAlbumsLoseTheirEmptyPagesDownToAnEvenCount() throws Exception {
		// 23 filled and 4 empty pages make 27; three empty pages go, which leaves 24, the even
		// count just above 23.
		Album album = opened(23, 4);
		assertEquals(24, album.getAllPageCount());
		assertEquals(23, album.getFilledPageCount());
		// 25 + 1 = 26 is already even, so no page goes.
		album = opened(25, 1);
		assertEquals(26, album.getAllPageCount());
		// Below 20 photos the empty pages stay.
		assertEquals(20, opened(5, 15).getAllPageCount());
	}

	@Test
	public void photosMustBeLargeEnoughAndNotTooLong() throws Exception {
		File dir = new File(gallery, "Maten");
		// 1000 x 600 passes while 899 x 600 fails at the same height; 2000 x 900 is larger on both
		// sides than the photo that passes, yet it still fails, so its shape rejects it.
		AppStart.photos(dir, "ok", 1, 1000, 600);
		AppStart.photos(dir, "klein", 1, 899, 600);
		AppStart.photos(dir, "lang", 1, 2000, 900);
		AppStart.photos(dir, "hoog", 1, 800, 1700);
		assertTrue(BitmapUtils.isBigEnough(RuntimeEnvironment.getApplication(), new File(dir, "ok1.jpg").getPath()));
		assertFalse(BitmapUtils.isBigEnough(RuntimeEnvironment.getApplication(), new File(dir, "klein1.jpg").getPath()));
		assertFalse(BitmapUtils.isBigEnough(RuntimeEnvironment.getApplication(), new File(dir, "lang1.jpg").getPath()));
		assertFalse(BitmapUtils.isBigEnough(RuntimeEnvironment.getApplication(), new File(dir, "hoog1.jpg").getPath()));
		// weg.jpg is never written, so a missing file also gives false.
		assertFalse(BitmapUtils.isBigEnough(RuntimeEnvironment.getApplication(), new File(dir, "weg.jpg").getPath()));
	}

	@Test
	public void noPhotoGivesNoUploadBitmap() {
		assertNull(BitmapUtils.photoForUpload(RuntimeEnvironment.getApplication(), "", 0));
	}

	@Test
	public void aNarrowTurningPageLeavesThePhotoItDrawsUsable() {
		// Decoded photos, as the book caches them, can't be changed.
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		Page page = new Page(RuntimeEnvironment.getApplication(), "p1.jpg");
		page.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), new Rect(0, 0, 90, 60), 40, photo);
		// Drawing into a 90 x 60 rect, smaller than the photo, must not recycle the photo that the
		// caller still holds.
		assertFalse(photo.isRecycled());
	}

	@Test
	public void cachedPhotosAreReadWithoutKeepingTheirFilesOpen() throws Exception {
		String photo = new File(gallery, "Camera/IMG_1.jpg").getPath();
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), ImageLoader.ImageType.MEDIUM);
		// The path where the test expects the medium cache file: the cache dir, medium, then the
		// photo path's hash code followed by 0.
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "medium/" + photo.hashCode() + "0");
		loader.GetImage(photo, 0, new Rect(0, 0, 600, 400));
		// The first load is awaited, so that the later loads read the cached file.
		assertTrue(waitFor(cached::exists));
		idle();
		ImageView cover = new ImageView(RuntimeEnvironment.getApplication());
		cover.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
		// Counts this process's open file descriptors on Linux. 20 rounds of two reads would add
		// 40 if each read kept its file open, so a rise of under 10 means the files are closed.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			loader.GetImage(photo, 0, new Rect(0, 0, 600, 400));
			loader.DisplayImage(photo, cover, 0, new Rect(0, 0, 600, 400));
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void newPagesNumberOnAndFilledPagesRenumberFromZero() {
		Album album = new Album(RuntimeEnvironment.getApplication(), true);
		// An album made with true already holds 20 pages, so the next page number is 20.
		assertEquals(20, album.getNewPageNumber());
		Page third = album.getPageArray().get(2), seventh = album.getPageArray().get(6), last = album.getPageArray().get(19);
		third.setPhotoURL("a.jpg");
		seventh.setPhotoURL("b.jpg");
		// Filled pages are numbered from 0 in order, so the third and seventh pages become 0 and
		// 1, and the seventh's index follows; the last page, which is empty, keeps 19.
		album.resetPageNumbers();
		assertEquals(0, third.getPageNumber());
		assertEquals(1, seventh.getPageNumber());
		assertEquals(1, seventh.getIndex());
		assertEquals(19, last.getPageNumber());
		// An album made with false and given one page numbered 0 hands out 1 as the next number.
		assertEquals(1, new Album(RuntimeEnvironment.getApplication(), false) {
			{
				addPage(new Page(RuntimeEnvironment.getApplication(), 0, this));
			}
		}.getNewPageNumber());
	}
}
