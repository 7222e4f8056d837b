/*
 * Drives the ordering flow end to end against a local ShopServer. Each test saves an album, opens
 * it and picks the order menu entry to land on ActPlaceOrder, which uploads the pages while it
 * shows the price options. The tests then read back what the shop stored on disk to check page
 * order, prices, the payment hand-off and the session cookie: the upload files under
 * target/shop/uploads and the one saved project under target/shop/projects. The failure cases
 * break the shop on purpose, by stopping it, blocking its upload folder or deleting an uploaded
 * file, and then expect the error toast.
 */
package com.elvetec.magini;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.elvetec.magini.de.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stored project is read back as untyped maps and arrays, so none of the casts below can be
 * checked.
 */
@SuppressWarnings("unchecked")
public class PlaceOrderTest extends AppCase {
	/**
	 * Set by each test that starts the shop, and stopped after every test; a test that stops it
	 * itself sets it back to null.
	 */
	private ShopServer shop;
	/**
	 * Kept so that a test can hand the order screen's result back to the album screen that started
	 * it.
	 */
	private ActAlbum album;

	@After
	public void stopShop() {
		if (shop != null) {
			shop.stop();
		}
	}

	/**
	 * Opens a saved album with this many photos, chooses the order entry in its menu and returns
	 * the order screen this starts. On the way it checks that a dialog titled bestellen was shown.
	 */
	private ActPlaceOrder order(int photos) throws Exception {
		album = open(savedAlbum("Zomer", photos));
		menu(album, string(R.string.bestel));
		ActPlaceOrder order = next(album, ActPlaceOrder.class);
		boolean info = false;
		// The loop scans every dialog shown so far, not just the last one, so the check still
		// holds whatever else was shown after that dialog.
		for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			info |= shown instanceof android.app.AlertDialog && string(R.string.bestellen).equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getTitle()));
		}
		assertTrue(info);
		return order;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The shop keeps one folder per upload session, and this returns the files of the first. It
	 * gives an empty array when there is no folder, when there is no session, or when uploads is a
	 * plain file, as in the refused-upload test, where listFiles gives null.
	 */
	private static File[] uploads() {
		File[] sessions = new File("target/shop/uploads").listFiles();
		return sessions == null || sessions.length == 0 ? new File[0] : sessions[0].listFiles();
	}

	private static String url(Object item) {
		return (String) ((HashMap<String, Object>) item).get("url");
	}

	/** The saved project's canvases: the cover first, then one per pair of pages. */
	private static Object[] savedCanvases() throws Exception {
		File[] projects = new File("target/shop/projects").listFiles();
		// Exactly one project may be saved. ShopServer.read parses it into maps, and document then
		// canvas lead to the array.
		assertEquals(1, projects.length);
		return (Object[]) ((HashMap<String, Object>) ShopServer.read(projects[0]).get("document")).get("canvas");
	}

	private static Object[] items(Object canvas) {
		return (Object[]) ((HashMap<String, Object>) canvas).get("items");
	}

	@Test
	public void orderUploadsEveryPageSavesTheProjectAndOpensPayment() throws Exception {
		shop = AppStart.shop();
		ActPlaceOrder order = order(20);
		// Waits up to 30 real seconds for the price to come from the shop; with the default 15_10
		// size selected, 20 photos cost 19.95.
		assertTrue(AppStart.waitFor(() -> text(order, R.id.button_order).equals(string(R.string.bestellen_voor_s, "€ 19.95")), 30));
		assertEquals("+ € 5.00", text(order, R.id.extra_costs_size));
		assertEquals("+ € 3.00", text(order, R.id.extra_costs_type));
		assertTrue(order.findViewById(R.id.button_15_10).isSelected());
		order.findViewById(R.id.button_18_13).performClick();
		assertTrue(order.findViewById(R.id.button_18_13).isSelected());
		assertFalse(order.findViewById(R.id.button_15_10).isSelected());
		// The size surcharge is added to the base price, 19.95 + 5.00 = 24.95, and the second
		// order button shows it as well; hoogglans then adds 3.00, giving 27.95.
		assertEquals(string(R.string.bestellen_voor_s, "€ 24.95"), text(order, R.id.button_order_2));
		order.findViewById(R.id.button_hoogglans).performClick();
		assertEquals(string(R.string.bestellen_voor_s, "€ 27.95"), text(order, R.id.button_order));

		// Every page is rendered and uploaded; the order button turns on once all are checked.
		assertTrue(AppStart.waitFor(() -> order.findViewById(R.id.button_order).isSelected(), 120));
		// There is one upload per page, so 20 photos leave 20 files in the session folder.
		assertEquals(20, uploads().length);
		assertEquals(View.GONE, order.findViewById(R.id.progressbar_wrapper).getVisibility());
		order.findViewById(R.id.button_order).performClick();
		ActWebView pay = next(order, ActWebView.class);
		// Ordering finishes the order screen with RESULT_OK, and the album screen receives that
		// result further down.
		assertTrue(order.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());

		Object[] canvases = savedCanvases();
		// 20 pages make 10 canvases: the cover, which holds the last and the first page, then nine
		// pairs for pages 1 to 18.
		assertEquals(10, canvases.length);
		String base = "http://upload.example/uploads/" + uploads()[0].getParentFile().getName() + "/";
		List<String> ids = new java.util.ArrayList<String>();
		for (File f : uploads()) {
			ids.add(f.getName());
		}
		// The checks rely on the stored file names sorting in page order, so that ids.get(i) is
		// page i.
		java.util.Collections.sort(ids);
		// The front cover is the first page, the back cover the last, and the pages between go in pairs.
		assertEquals(base + ids.get(19), url(items(canvases[0])[0]));
		assertEquals(base + ids.get(0), url(items(canvases[0])[1]));
		assertEquals("Zomer", ((HashMap<String, Object>) items(canvases[0])[2]).get("text"));
		// Canvas n holds pages 2n-1 and 2n; for example, canvas 3 holds pages 5 and 6.
		for (int pair = 1; pair < 10; pair++) {
			assertEquals(base + ids.get(2 * pair - 1), url(items(canvases[pair])[0]));
			assertEquals(base + ids.get(2 * pair), url(items(canvases[pair])[1]));
		}
		// The raw photo size is stored as strings, here a width of 1200.
		assertEquals("1200", ((HashMap<String, Object>) ((HashMap<String, Object>) items(canvases[1])[0]).get("photoRawSize")).get("width"));

		// The project id is the stored file's name without .xml, and the payment URL must carry
		// it.
		String project = new File("target/shop/projects").listFiles()[0].getName().replace(".xml", "");
		assertEquals("http://www.shop.example/fertigstellung-auftrag/?mobile=true&project_id=" + project + "&android=true", pay.getIntent().getStringExtra("url"));
		WebView web = (WebView) pay.findViewById(R.id.webview);
		// The payment screen loads exactly the URL it was started with.
		assertTrue(waitFor(() -> pay.getIntent().getStringExtra("url").equals(shadowOf(web).getLastLoadedUrl())));
		String session = uploads()[0].getParentFile().getName();
		// The payment page shares the upload session: the cookie's value is the name of the
		// session folder.
		assertEquals("SHOPSESSION=" + session, CookieManager.getInstance().getCookie(Constants.MAGINI_COOKIE_BASE));

		// The result is handed over by hand; RESULT_OK from the order screen makes the album
		// screen finish.
		shadowOf(album).receiveResult(order.getIntent(), Activity.RESULT_OK, null);
		assertTrue(album.isFinishing());
		// When the web view loads the app's own paid link, the payment screen ends with RESULT_OK.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "magini://betaald");
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
	}

	@Test
	public void eachVariantIsPricedFromTheTableAndAnOddCountHasNoBackCover() throws Exception {
		shop = AppStart.shop();
		// 25 photos make 26 pages: two over the 24 that the unit price holds.
		ActPlaceOrder order = order(25);
		// Each row gives size, finish and the expected total: the base 20.95, then 20.95 + 5.30 =
		// 26.25, 20.95 + 3.20 = 24.15, and both surcharges together, 29.45.
		String[][] variants = { { "15_10", "mat", "20.95" }, { "18_13", "mat", "26.25" }, { "15_10", "hoogglans", "24.15" }, { "18_13", "hoogglans", "29.45" } };
		assertTrue(AppStart.waitFor(() -> text(order, R.id.button_order).contains("20.95"), 30));
		for (String[] v : variants) {
			// Both buttons are clicked in every round, so each variant is set fully, whatever the
			// previous round left selected.
			order.findViewById(v[0].equals("15_10") ? R.id.button_15_10 : R.id.button_18_13).performClick();
			order.findViewById(v[1].equals("mat") ? R.id.button_mat : R.id.button_hoogglans).performClick();
			assertEquals(string(R.string.bestellen_voor_s, "€ " + v[2]), text(order, R.id.button_order));
		}
		assertEquals("+ € 5.30", text(order, R.id.extra_costs_size));
		assertEquals("+ € 3.20", text(order, R.id.extra_costs_type));

		// 26 pages take longer to upload than 20, hence the wait of up to 150 seconds.
		assertTrue(AppStart.waitFor(() -> order.findViewById(R.id.button_order).isSelected(), 150));
		order.findViewById(R.id.button_order).performClick();
		next(order, ActWebView.class);
		Object[] canvases = savedCanvases();
		// 26 pages make 13 canvases: the cover and 12 pairs for pages 1 to 24.
		assertEquals(13, canvases.length);
		// Only pages 0 to 24 hold a photo, so the back cover slot, page 25, has a null url, while
		// page 24 closes the last pair.
		assertNull(url(items(canvases[0])[0]));
		assertTrue(url(items(canvases[12])[1]).startsWith("http://upload.example/uploads/"));
	}

	@Test
	public void unreachableServerShowsTheToastAndOrdersNothing() throws Exception {
		shop = AppStart.shop();
		// Stopping the shop leaves the proxy properties pointing at its closed port, so every
		// request fails.
		shop.stop();
		ActPlaceOrder order = order(20);
		assertTrue(waitFor(() -> string(R.string.helaas_kunnen_we_op_dit_moment_de_server_niet_bereiken_voor_het_uploaden_van_de_foto_s_probeer_het_later_nog_eens_).equals(toast())));
		order.findViewById(R.id.button_order).performClick();
		// Runs pending work, so that a late start of another screen would still show up in the
		// check below.
		idle();
		assertNull(shadowOf(order).getNextStartedActivity());
		assertEquals(0, uploads().length);
		// The shop is already stopped, so stopShop must not stop it a second time.
		shop = null;
	}

	/**
	 * Reads the private iChecker thread by reflection. Null counts as still checking, so a wait on
	 * the opposite ends only once a thread has been set and has ended.
	 */
	private static boolean checking(ActPlaceOrder order) {
		Thread checker = ReflectionHelpers.getField(order, "iChecker");
		return checker == null || checker.isAlive();
	}

	@Test
	public void aRefusedUploadEndsTheOrderWithTheError() throws Exception {
		shop = AppStart.shop();
		// The shop can store no photo, so it refuses each upload.
		new File("target/shop").mkdirs();
		// A plain file where the upload folder belongs leaves the shop unable to store any photo.
		// mkdirs must run first because shop() deleted target/shop, and the assert ensures that no
		// folder was already there.
		assertTrue(new File("target/shop/uploads").createNewFile());
		ActPlaceOrder order = order(20);
		assertTrue(AppStart.waitFor(order::isFinishing, 60));
		assertEquals(string(R.string.er_ging_helaas_iets_mis_tijdens_het_uploaden_controleer_je_internetverbinding_en_probeer_het_opnieuw_), toast());
	}

	@Test
	public void aFailedStatusCheckEndsTheOrderWithTheError() throws Exception {
		shop = AppStart.shop();
		ActPlaceOrder order = order(20);
		// At least one page must be stored before it can be deleted.
		assertTrue(AppStart.waitFor(() -> uploads().length >= 1, 60));
		// The shop loses the first photo, so each check of it fails.
		assertTrue(uploads()[0].delete());
		// Waits up to 150 seconds for the status checker to give up.
		assertTrue(AppStart.waitFor(() -> !checking(order), 150));
		assertTrue(waitFor(order::isFinishing));
		assertEquals(string(R.string.er_ging_helaas_iets_mis_tijdens_het_uploaden_controleer_je_internetverbinding_en_probeer_het_opnieuw_), toast());
	}

	@Test
	public void backAsksThenStopsTheUploadsAndCloses() throws Exception {
		shop = AppStart.shop();
		ActPlaceOrder order = order(20);
		// Two stored files mean the uploads are under way when back is pressed.
		assertTrue(AppStart.waitFor(() -> uploads().length >= 2, 60));
		order.onBackPressed();
		assertEquals(string(R.string.wil_je_het_bestelproces_annuleren_), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(order.isFinishing());
		// The condition is never true, so each call only runs the main looper for three real
		// seconds. A file count that stays the same over the second span shows that the uploads
		// stopped.
		AppStart.waitFor(() -> false, 3);
		int stopped = uploads().length;
		AppStart.waitFor(() -> false, 3);
		assertEquals(stopped, uploads().length);
		// Fewer than 20 files means not every page was sent.
		assertTrue(stopped < 20);
	}

	@Test
	public void underTwentyPhotosTheOrderAsksForMore() throws Exception {
		// 19 photos are one short of the 20 needed, which gives the singular message with 1;
		// below, 15 photos give the plural message with 5.
		Global.album = savedAlbum("Zomer", 19);
		ActAlbum screen = start(Robolectric.buildActivity(ActAlbum.class));
		idle();
		menu(screen, string(R.string.bestel));
		assertEquals(string(R.string.plaats_nog_minimaal_s_foto_om_je_album_te_bestellen, 1), shadowOf(dialog()).getMessage().toString());
		Global.album = savedAlbum("Lente", 15);
		screen = start(Robolectric.buildActivity(ActAlbum.class));
		idle();
		menu(screen, string(R.string.bestel));
		assertEquals(string(R.string.plaats_nog_minimaal_s_foto_s_om_je_album_te_bestellen, 5), shadowOf(dialog()).getMessage().toString());
		// Neither attempt starts the order screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
