/*
 * Shared set-up for the app's Robolectric tests, plus one run that starts the app and saves a
 * screenshot. gallery and sampleGallery register GalleryProvider as the media store over a folder
 * of generated JPEGs. shop starts ShopServer and routes the JVM's HTTP through it, and waitFor
 * lets background threads and the main looper run side by side in real time. Call gallery or shop
 * before starting any activity that reads photos or calls the shop, since both set static or
 * JVM-wide state that stays in place until it is changed again.
 */
package com.elvetec.magini;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.elvetec.magini.database.Database;
import com.elvetec.magini.database.DatabaseHelper;
import com.elvetec.magini.models.Album;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import gallery.GalleryProvider;
import shop.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the application from the manifest, the gallery
 * stand-in on sample photos, the shop stand-in behind the proxy settings, then the launcher
 * activity, and saves a screenshot of it as target/start.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File gallery = sampleGallery(new File("target/start-gallery"));
		ShopServer shop = shop();

		// One saved album, so that the list shows the new-album tile and an album.
		DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		// The guard keeps the database at a single album if one is already saved.
		if (Database.getAlbums(helper).isEmpty()) {
			Album album = new Album(RuntimeEnvironment.getApplication(), true);
			album.setAlbumtitle("Vakantie");
			album.getPageArray().get(0).setPhotoURL(new File(gallery, "Vakantie/DSC_1.jpg").getPath());
			Database.saveAlbum(helper, album);
		}
		// Releases the helper taken by getHelper above; the two calls pair up.
		OpenHelperManager.releaseHelper();

		ActAlbumOverview overview = Robolectric.buildActivity(ActAlbumOverview.class).setup().get();
		View screen = overview.getWindow().getDecorView();
		// The condition is never true, so this only runs the main looper for two real seconds,
		// letting the screen's posted work finish before it is drawn.
		waitFor(() -> false, 2);
		screenshot(screen, new File("target/start.png"));
		System.out.println("Screenshot: target/start.png");
		shop.stop();
	}

	/** Registers the gallery stand-in on a new folder and returns it. */
	public static File gallery(File folder) {
		// Wiping the folder removes photos from an earlier run, so every call starts empty.
		deleteAll(folder);
		folder.mkdirs();
		// The provider reads this static folder, so it must be set before the provider is
		// registered under the media store authority that the app queries.
		GalleryProvider.folder = folder.getAbsoluteFile();
		Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
		return folder.getAbsoluteFile();
	}

	/** The gallery stand-in on sample photos: Camera (four photos and one too small), Vakantie (three). */
	public static File sampleGallery(File folder) throws IOException {
		File gallery = gallery(folder);
		photos(new File(gallery, "Camera"), "IMG_", 4, 1200, 800);
		photos(new File(gallery, "Camera"), "klein_", 1, 400, 300);
		photos(new File(gallery, "Vakantie"), "DSC_", 3, 1200, 800);
		return gallery;
	}

	/** Starts the shop stand-in on a free port and points the JVM's HTTP proxy at it. */
	public static ShopServer shop() throws IOException {
		File store = new File("target/shop");
		deleteAll(store);
		// Port 0 lets the server pick a free port, which getPort reads back.
		ShopServer shop = new ShopServer(new File("stubs/shop"), store, 0);
		// HttpURLConnection honours these JVM-wide properties for plain HTTP, so the app's
		// requests reach the shop. They stay set after stop, which is what makes the
		// unreachable-server test fail its requests.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(shop.getPort()));
		return shop;
	}

	/** Writes count JPEGs of width x height, each in its own colour, named prefix1.jpg and on. */
	public static void photos(File folder, String prefix, int count, int width, int height) throws IOException {
		folder.mkdirs();
		for (int i = 1; i <= count; i++) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			// prefix.hashCode() % 7 lies between -6 and 6, and getHSBColor uses only the fraction
			// of the hue, so a negative sum still gives a colour. Each further photo moves the hue
			// on by 1/9; for example, 3 + 1 gives 4/9.
			g.setColor(Color.getHSBColor((prefix.hashCode() % 7 + i) / 9f, 0.6f, 0.9f));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.WHITE);
			// A white oval half the size of the photo, centred on it; on 1200 x 800 it sits at
			// 300, 200 and measures 600 x 400.
			g.fillOval(width / 4, height / 4, width / 2, height / 2);
			g.dispose();
			ImageIO.write(image, "jpg", new File(folder, prefix + i + ".jpg"));
		}
	}

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds, at
	 * most the given seconds.
	 */
	public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The long literal keeps seconds * 1000 from overflowing an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock on by 20 ms and runs the tasks that fall due, so
			// delayed posts come due roughly in step with real time while worker threads run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			// The real sleep gives background threads time to make progress between rounds.
			Thread.sleep(20);
		}
		// One last idle and check, so that a condition met at the very end still counts.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	public static void screenshot(View view, File file) throws IOException {
		// The view must already be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Deletes depth first, because File.delete fails on a directory that still has entries; for a
	 * missing path, listFiles gives null and delete simply returns false.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
