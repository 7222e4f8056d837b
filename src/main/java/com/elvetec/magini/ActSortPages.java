/*
 * Lets the user reorder, rotate and delete the pages of one album in a draggable grid, then writes
 * the result back. The album arrives through Global.album, which is cleared when read and set
 * again in onSaveInstanceState. The screen closes at once if no album is there or the album has no
 * filled pages. Tapping a page starts an action mode whose items run RotatePhoto or DeletePhoto as
 * background tasks that change the adapter and reload the grid. Back or the title item runs Save,
 * which stores adapter.getData() and then finishes with RESULT_OK.
 */
package com.elvetec.magini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.animoto.android.dgv.DraggableGridView;
import com.elvetec.magini.adapters.DragAndDropAdapter;
import com.elvetec.magini.database.Database;
import com.elvetec.magini.database.DatabaseHelper;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Random;

public class ActSortPages extends SherlockActivity {

	static Random random = new Random();
	DraggableGridView dgv;
	Album album;
	DragAndDropAdapter adapter;
	/**
	 * Starts as the small-size loader; DeletePhoto reassigns it while deleting cached images.
	 */
	private ImageLoader iLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackView("Sort pages", getApplicationContext());
		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_sortanddelete);
		dgv = (DraggableGridView) findViewById(R.id.dgv);
		setSupportProgressBarIndeterminateVisibility(false);

		// The album is taken and then cleared, so a later screen cannot pick up a stale album.
		album = Global.album;
		Global.album = null;

		if (album == null) {
			finish();
			return;
		} else {
			iLoader = new ImageLoader(this, ImageLoader.ImageType.SMALL);
			setTitle(String.format(getString(R.string.sorteer_je_album_s), album.getAlbumtitle()));

			// An album with no filled pages has nothing to sort, so a message is shown and the
			// screen closes.
			if (album.getFilledPageCount() == 0) {
				Toast.makeText(this, R.string.je_hebt_nog_geen_foto_s_toegevoegd, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		adapter = new DragAndDropAdapter(this, album);
		dgv.setAdapter(adapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		dgv.invalidate();

		dgv.setOnChildClickListener(new DraggableGridView.OnChildClickListener() {
			public void itemClicked(Page p, int index) {
				// Each tap starts a new action mode bound to that page and its grid index.
				ActSortPages.this.startActionMode(new ActionModeAlbumOptions(p, index));
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Puts the album back into Global.album so that onCreate finds it after the activity is
		// recreated.
		Global.album = album;
	}

	class RotatePhoto extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		Page page;
		boolean left;
		int index;

		public RotatePhoto(Page p, boolean left, int index) {
			this.page = p;
			this.left = left;
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			if (left)
				dialog = ProgressDialog.show(ActSortPages.this, "", getString(R.string.linksom_draaien), true);
			else
				dialog = ProgressDialog.show(ActSortPages.this, "", getString(R.string.rechtsom_draaien), true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The rotation runs off the UI thread. Afterwards only the cell at index is reloaded.
			adapter.rotate(page, left);
			return null;
		}

		@Override
		protected void onPostExecute(Void noResult) {
			dgv.reloadView(0, 0, index);
			dialog.dismiss();
		}
	}

	class DeletePhoto extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		Page page;

		public DeletePhoto(Page p) {
			this.page = p;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ActSortPages.this, "", getString(R.string.verwijderen_), true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// The page is removed in memory and in the database, and both the small and medium
			// cached images are deleted. The album is then reloaded from the database and its
			// pages are renumbered.
			album.getPageArray().remove(page);
			Database.deletePage(getHelper(), page);
			iLoader = new ImageLoader(ActSortPages.this, ImageLoader.ImageType.SMALL);
			iLoader.DeleteImage(page.getPhotoURL(), page.getRotation());
			iLoader = new ImageLoader(ActSortPages.this, ImageLoader.ImageType.MEDIUM);
			iLoader.DeleteImage(page.getPhotoURL(), page.getRotation());
			album = Database.getAlbum(getHelper(), album.getAlbumid());
			album.resetPageNumbers();
			// Adds at most one padding page. It is added when filled pages fall below
			// MIN_PAGES_FOR_ORDER, or otherwise when the total page count is odd; for example, 11
			// pages become 12.
			if (album.getFilledPageCount() < Constants.MIN_PAGES_FOR_ORDER)
				album.addPage(new Page(ActSortPages.this, album.getNewPageNumber(), album));
			else if (album.getAllPageCount() % 2 != 0)
				album.addPage(new Page(ActSortPages.this, album.getNewPageNumber(), album));
			// The padding page is stored now, since Save stores the adapter's data.
			Database.saveAlbum(getHelper(), album);
			return null;
		}

		@Override
		protected void onPostExecute(Void noResult) {
			// The adapter drops the page on the UI thread, after the background work is done, and
			// then the whole grid is reloaded.
			adapter.remove(page);
			dgv.reloadView(0, 0, -1);
			dialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home or up item is recognised by comparing its title with the action bar title.
		if (item.getTitle().equals(getSupportActionBar().getTitle())) {
			setResult(Activity.RESULT_OK);
			new Save().execute();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back does not call super here. Save closes the screen only after the album is stored.
		setResult(Activity.RESULT_OK);
		new Save().execute();
	}

	private DatabaseHelper mDatabaseHelper;

	public DatabaseHelper getHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}

	/**
	 * The grid is cleaned up only here. Its fields stay through a pause, so the screen still works
	 * after one, onSaveInstanceState still hands the album on and a task still running can finish.
	 */
	@Override
	protected void onDestroy() {
		dgv.cleanUp();

		System.gc();
		System.gc();

		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
		super.onDestroy();
	}

	class Save extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ActSortPages.this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.album_wordt_opgeslagen_));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Stores the adapter's data, which holds the order the user dragged the pages into.
			Database.saveAlbum(getHelper(), adapter.getData());
			return null;
		}

		@Override
		protected void onPostExecute(Void noResult) {
			dialog.dismiss();
			finish();
		}
	}

	private final class ActionModeAlbumOptions implements ActionMode.Callback {
		Page p;
		int index;

		public ActionModeAlbumOptions(Page p, int index) {
			this.p = p;
			this.index = index;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(R.string.delete).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(R.string.linksom_draaien).setIcon(R.drawable.ic_rotate_left).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(R.string.rechtsom_draaien).setIcon(R.drawable.ic_rotate_right).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Three separate title checks, of which at most one matches. The mode finishes
			// whichever item was chosen.
			if (item.getTitle().equals(getResources().getString(R.string.linksom_draaien))) {
				new RotatePhoto(p, true, index).execute();
			}
			if (item.getTitle().equals(getResources().getString(R.string.rechtsom_draaien))) {
				new RotatePhoto(p, false, index).execute();
			}
			if (item.getTitle().equals(getResources().getString(R.string.delete))) {
				new DeletePhoto(p).execute();
			}
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}
	}
}
