/*
 * Base for the Robolectric tests. Each test gets a fresh sample gallery, an ORMLite helper opened
 * on first use and released afterwards, and a record of every activity built through start, so
 * release can tear down any that are not yet destroyed. The helpers act as a user would: open goes
 * through the overview tile, click finds a shown view by its text and climbs to its clickable
 * ancestor, menu builds and selects an options item, and next builds whichever activity was last
 * requested. Background work is waited out by polling through AppStart.waitFor.
 */
package com.elvetec.magini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetec.magini.database.Database;
import com.elvetec.magini.database.DatabaseHelper;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as the app starts: the application from the manifest, the gallery stand-in on
 * a folder of sample photos, and helpers to press what a person presses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected File gallery;
	/**
	 * Holds every activity built through start, in order, so controller can find one and release
	 * can close them all.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private DatabaseHelper helper;

	@Before
	public void startGallery() throws Exception {
		gallery = AppStart.sampleGallery(new File("target/gallery"));
	}

	@After
	public void release() {
		for (ActivityController<?> c : started) {
			// Activities already destroyed during the test are not driven through the lifecycle
			// again.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		// Released only when db() was called, so each getHelper is matched by exactly one
		// releaseHelper.
		if (helper != null) {
			OpenHelperManager.releaseHelper();
		}
	}

	protected DatabaseHelper db() {
		if (helper == null) {
			// Obtained on first use, so tests that never touch the database open no helper.
			helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		}
		return helper;
	}

	/** Saves an album of 20 pages whose first pages hold photos of a new folder. */
	protected Album savedAlbum(String title, int photos) throws Exception {
		Album album = new Album(RuntimeEnvironment.getApplication(), true);
		album.setAlbumtitle(title);
		// The photo folder is named after the title, so two albums with the same title share a
		// folder.
		File folder = new File(gallery, title);
		AppStart.photos(folder, "P", photos, 1200, 800);
		for (int i = 0; i < photos; i++) {
			// Pages beyond a new album's starting count, 20 in these tests, are appended, so 99
			// photos give 99 pages; with fewer photos the remaining pages stay empty.
			if (i >= album.getAllPageCount()) {
				album.addPage(new com.elvetec.magini.models.Page(RuntimeEnvironment.getApplication(), i, album));
			}
			// Page i points at P(i+1).jpg in the folder, so page 0 gets P1.jpg.
			album.getPageArray().get(i).setPhotoURL(new File(folder, "P" + (i + 1) + ".jpg").getPath());
		}
		Database.saveAlbum(db(), album);
		return album;
	}

	/** Opens the saved album as a person does: its tile on the album list. */
	protected ActAlbum open(Album album) throws InterruptedException {
		ActAlbumOverview overview = overview();
		layout(overview.findViewById(R.id.albumgrid));
		// Tiles show titles in upper case, so the search uses the upper-case title; the album is
		// found only if its tile lies within the laid-out grid.
		click(overview, album.getAlbumtitle().toUpperCase());
		ActAlbum screen = next(overview, ActAlbum.class);
		idle();
		return screen;
	}

	/** A finger at (x, y) on the view, at this time. */
	protected static void touch(View view, int action, float x, float y, long time) {
		// Down time and meta state are both 0; the event is recycled after dispatch because obtain
		// takes it from a shared pool.
		android.view.MotionEvent event = android.view.MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected static void layout(View view) {
		// The same fixed 480 by 1600 pixel frame is used for every view laid out here.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 1600);
	}

	protected ActAlbumOverview overview() {
		return start(Robolectric.buildActivity(ActAlbumOverview.class));
	}

	protected <T extends Activity> T start(ActivityController<T> controller) {
		started.add(controller);
		// setup runs create, start, post-create, resume and visible, so the returned activity is
		// already on screen.
		return controller.setup().get();
	}

	/** Starts the activity that the given one asked for last. */
	protected <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		Intent[] intent = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, since a lambda can
		// capture only effectively final locals.
		assertTrue("no activity started", waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null));
		assertTrue(intent[0].getComponent().getClassName().equals(type.getName()));
		// The activity is built from that exact intent, so extras such as url reach it.
		return start(Robolectric.buildActivity(type, intent[0]));
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> c : started) {
			if (c.get() == activity) {
				return (ActivityController<T>) c;
			}
		}
		// Only activities built through start are known here.
		throw new IllegalArgumentException();
	}

	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		return AppStart.waitFor(condition, 30);
	}

	protected static void idle() throws InterruptedException {
		// The condition never holds, so idle always waits the whole time and lets queued work run
		// meanwhile.
		AppStart.waitFor(() -> false, 1);
	}

	protected static AlertDialog dialog() {
		// This is the latest alert dialog shown anywhere in the test, not one tied to a particular
		// activity.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	protected static void press(AlertDialog dialog, int button) throws InterruptedException {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static String toast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	protected static String string(int id, Object... args) {
		// Formats the resource with String.format, so its placeholders are filled from args in
		// order.
		return String.format(RuntimeEnvironment.getApplication().getString(id), args);
	}

	/** Builds the activity's options menu and selects the item with this title. */
	protected static void menu(Activity activity, String title) throws InterruptedException {
		RoboMenu menu = new RoboMenu(activity);
		// The activity fills the RoboMenu as the system would, then the first item whose title
		// matches exactly is selected.
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Presses the action bar's up button. */
	protected static void up(Activity activity) throws InterruptedException {
		tap(activity.getWindow().getDecorView().findViewById(android.R.id.home));
	}

	/** The shown view whose text or description is this text, as an action mode item is. */
	protected static View find(View root, String text) {
		// A view matches only while shown, so hidden copies of a label are skipped. The search is
		// depth first and returns the first match.
		if (root.isShown() && (text.equals(String.valueOf(root.getContentDescription()))
				|| root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static void click(Activity activity, String text) throws InterruptedException {
		idle();
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text, view);
		tap(view);
	}

	/** Clicks the view, or what holds it and listens for clicks, as a finger on it does. */
	private static void tap(View view) throws InterruptedException {
		// Climbs the parents until one has a click listener, the way a touch on a label reaches
		// the tile or item that handles it.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}
}
