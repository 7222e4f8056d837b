/*
 * Shows the user's albums as a grid whose first tile creates a new album, and rebuilds the grid
 * from the database after every change. Tapping the first tile asks for a name, saves the album in
 * a background task and opens the album screen. Tapping another tile puts that album in
 * Global.album and opens the same screen for a result. A long press stores the album in selected
 * and starts an action mode to rename or delete it. Every path that changes data, and
 * onActivityResult, ends by reloading the albums and calling refreshGrid; the ORMLite helper is
 * fetched lazily and released in onDestroy.
 */
package com.elvetec.magini;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elvetec.magini.database.Database;
import com.elvetec.magini.database.DatabaseHelper;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.elvetec.magini.widgets.VerticalTextView;
import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ActAlbumOverview extends SherlockActivity {

	/**
	 * Null until getHelper first runs, and set back to null in onDestroy once the helper is
	 * released.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * The album chosen by the last long press; the action mode and its dialogs read it later, so
	 * it must be set before startActionMode.
	 */
	private Album selected;

	/**
	 * Gets the helper from OpenHelperManager only on the first call, so one get is paired with the
	 * single release in onDestroy.
	 */
	public DatabaseHelper getHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}

	@Override
	protected void onDestroy() {
		// The helper is released only if this activity obtained one, which keeps the get and
		// release counts equal.
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackView("Album overview", getApplicationContext());
		setContentView(R.layout.act_album_overview);
		BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");

		// The grid is filled from the database before the signature logging below runs.
		refreshGrid(Database.getAlbums(getHelper()));

		try {
			// Logs the SHA hash of each signing certificate of the app
			PackageInfo info = getPackageManager().getPackageInfo("com.elvetec.magini", PackageManager.GET_SIGNATURES);
			// One Base64 line is logged for each signing certificate. Both exceptions are
			// swallowed, so a failure here never stops the screen from opening.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.i("PXR", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Info").setIcon(R.drawable.ic_action_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title, so this string must equal the one passed to menu.add. Any
		// item with another title, except the app icon, takes the else branch.
		if (item.getTitle().equals("Info")) {
			// The web view receives its page through the "url" extra, and tablets get the tablet
			// variant of that page.
			Intent i = new Intent(this, ActWebView.class);
			if (isTablet()) {
				i.putExtra("url", "http://www.photobook-shop.example/app/info/?ipad=true");
			} else {
				i.putExtra("url", "http://www.photobook-shop.example/app/info/?mobile=true");
			}
			startActivity(i);
			overridePendingTransition(R.anim.in_right, R.anim.out_left);
		} else if (item.getItemId() != android.R.id.home) {
			// Removes every album and reloads, which leaves only the create tile in the grid.
			Database.deleteAlbums(getHelper());
			refreshGrid(Database.getAlbums(getHelper()));
		}
		return true;
	}

	/**
	 * Either xlarge or large counts as a tablet.
	 */
	public boolean isTablet() {
		// Masking screenLayout keeps only the size bits. For example, a normal phone yields
		// SCREENLAYOUT_SIZE_NORMAL, so both flags are false and isTablet returns false.
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Builds a fresh list with a made-up create album at index 0, followed by newData, so grid
	 * position p shows newData.get(p - 1). The pages of each album are converted first, because
	 * getView reads getPageArray to find the covers.
	 */
	private void refreshGrid(List<Album> newData) {

		for (Album a : newData) {
			a.convertPages();
		}

		List<Album> albums = new ArrayList<Album>();
		// The create tile is an Album that is only given a title here; it is never saved.
		Album a = new Album(this, false);
		a.setAlbumtitle(getString(R.string.titel));
		albums.add(a);
		albums.addAll(newData);

		GridView grid = (GridView) findViewById(R.id.albumgrid);
		// Each refresh installs a new adapter, and with it a new ImageLoader.
		grid.setAdapter(new GridAdapter(albums));
		grid.refreshDrawableState();
	}

	private class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflator;
		private List<Album> albums;
		/**
		 * One medium-size loader is shared by every cell of this adapter.
		 */
		private ImageLoader iLoader;

		public GridAdapter(List<Album> data) {
			super();
			albums = data;
			mInflator = LayoutInflater.from(ActAlbumOverview.this);
			iLoader = new ImageLoader(ActAlbumOverview.this, ImageLoader.ImageType.MEDIUM);
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Album getItem(int i) {
			return albums.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is the position, so ids shift whenever the list is refreshed.
			return i;
		}

		@Override
		public View getView(final int position, View v, ViewGroup viewGroup) {
			ViewHolder holder;
			final Album album = getItem(position);
			// A recycled view carries its ViewHolder in the tag, so findViewById runs only when a
			// view is inflated.
			if (v == null) {
				holder = new ViewHolder();
				v = mInflator.inflate(R.layout.inc_album_cover, null);
				holder.label = (VerticalTextView) v.findViewById(R.id.label);
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.placeholder = v.findViewById(R.id.placeholder_text);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// Real albums must have at least one page; otherwise get(0) throws. The cover is the
			// first page's photo, and the image is hidden when that page has no URL or the tile
			// is the create tile.
			if (position > 0) {
				if (!TextUtils.isEmpty(album.getPageArray().get(0).getPhotoURL())) {
					holder.image.setVisibility(View.VISIBLE);
					// The cover is drawn with the first page's rotation, and a 600 by 400 Rect is
					// passed as its bounds.
					iLoader.DisplayImage(album.getPageArray().get(0).getPhotoURL(), holder.image, album.getPageArray().get(0).getRotation(),
							new Rect(0, 0, 600, 400));
				} else {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setVisibility(View.GONE);
			}

			// The title is always shown in upper case, and it must not be null.
			holder.label.setText(album.getAlbumtitle().toUpperCase());

			if (position == 0)
				holder.placeholder.setVisibility(View.VISIBLE);
			else
				holder.placeholder.setVisibility(View.GONE);

			// Each bind installs a new listener that captures this position and album. This
			// replaces whatever listener a recycled view held before.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (position == 0) {
						final EditText input = new EditText(ActAlbumOverview.this);
						new AlertDialog.Builder(ActAlbumOverview.this).setTitle(R.string.new_album_title).setMessage(R.string.enter_album_name)
								.setView(input).setPositiveButton(R.string.toevoegen, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Editable value = input.getText();
										// A title must be 1 to 25 characters long. A 26-character
										// name, for example, shows title_to_long and closes the
										// dialog without saving anything.
										if (TextUtils.isEmpty(value.toString())) {
											Toast.makeText(ActAlbumOverview.this, R.string.no_title, Toast.LENGTH_SHORT).show();
										} else if (value.toString().length() > 25) {
											Toast.makeText(ActAlbumOverview.this, R.string.title_to_long, Toast.LENGTH_SHORT).show();
										} else {
											// The new album is saved off the UI thread by
											// SaveAndOpen, which then opens it.
											Album a = new Album(ActAlbumOverview.this, true);
											a.setAlbumtitle(value.toString());
											new SaveAndOpen(a).execute();
										}
									}
								}).setNegativeButton(R.string.annuleer, null).show();
					} else {
						// The album is passed to ActAlbum through Global.album, so it must be set
						// before the launch.
						Global.album = album;
						new LaunchAlbumActivity().execute();
					}
				}
			});

			// Only real albums get the rename/delete action mode. A recycled view drops the one it
			// had for the create tile.
			if (position != 0) {
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						selected = album;
						startActionMode(new ActionModeAlbumOptions());
						return true;
					}
				});
			} else {
				v.setOnLongClickListener(null);
			}

			return v;
		}

		private class ViewHolder {
			public View placeholder;
			public VerticalTextView label;
			public ImageView image;
		}
	}

	private final class ActionModeAlbumOptions implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(R.string.edit_title).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(R.string.delete).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Items are matched by comparing their title with the resource string, so these must
			// stay the same strings passed to menu.add.
			if (item.getTitle().equals(getResources().getString(R.string.edit_title))) {
				final EditText input = new EditText(ActAlbumOverview.this);
				// The field starts with the current title so the user can edit it.
				input.setText(selected.getAlbumtitle());
				new AlertDialog.Builder(ActAlbumOverview.this).setTitle(R.string.hernoem_album_titel).setMessage(R.string.enter_album_name)
						.setView(input).setPositiveButton(R.string.hernoemen, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Editable value = input.getText();
								if (TextUtils.isEmpty(value.toString())) {
									Toast.makeText(ActAlbumOverview.this, R.string.no_title, Toast.LENGTH_SHORT).show();
								} else if (value.toString().length() > 25) {
									Toast.makeText(ActAlbumOverview.this, R.string.title_to_long, Toast.LENGTH_SHORT).show();
								} else {
									// Uses the same 1 to 25 character rule as creating an album.
									// The album is renamed in place, saved, and the grid is
									// reloaded from the database.
									selected.setAlbumtitle(value.toString());
									Tracker.trackEvent("Album", "Rename", getApplicationContext());
									Database.saveAlbum(getHelper(), selected);
									refreshGrid(Database.getAlbums(getHelper()));
								}
							}
						}).setNegativeButton(R.string.annuleer, null).show();
			}

			if (item.getTitle().equals(getResources().getString(R.string.delete))) {
				new AlertDialog.Builder(ActAlbumOverview.this).setTitle(R.string.verwijderen_)
						.setMessage(String.format(getString(R.string.weet_u_zeker_dat_u_het_album_s_wilt_verwijderen_), selected.getAlbumtitle()))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// deleteAlbum also receives the activity as a context, along with
								// the helper.
								Database.deleteAlbum(ActAlbumOverview.this, getHelper(), selected);
								refreshGrid(Database.getAlbums(getHelper()));
								Tracker.trackEvent("Album", "Delete", getApplicationContext());
							}
						}).setNegativeButton(R.string.annuleren, null).show();
			}
			// The mode closes right after any choice. Dialogs that are already showing keep
			// working, because selected still holds the album.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// The grid is reloaded on every return, whatever the request or result code, so edits made
		// in ActAlbum show up here.
		refreshGrid(Database.getAlbums(getHelper()));
	}

	/**
	 * Shows a spinner while doInBackground starts ActAlbum with request code 0. The dialog is
	 * dismissed once that call returns.
	 */
	class LaunchAlbumActivity extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ActAlbumOverview.this, "", getString(R.string.album_wordt_geopend_), true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			startActivityForResult(new Intent(ActAlbumOverview.this, ActAlbum.class), 0);
			return null;
		}

		@Override
		protected void onPostExecute(Void noResult) {
			dialog.dismiss();
		}
	}

	/**
	 * Saves the new album in the background. Then, on the UI thread, it sets Global.album and
	 * starts ActAlbum with firstopen set, so the result comes back to onActivityResult.
	 */
	class SaveAndOpen extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		Album a;

		public SaveAndOpen(Album a) {
			this.a = a;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ActAlbumOverview.this, "", getString(R.string.album_wordt_aangemaakt), true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The save must finish before onPostExecute hands the album on.
			Database.saveAlbum(getHelper(), a);
			return null;
		}

		@Override
		protected void onPostExecute(Void noResult) {
			dialog.dismiss();
			Tracker.trackEvent("Album", "Create", getApplicationContext());
			Global.album = a;
			Intent i = new Intent(ActAlbumOverview.this, ActAlbum.class);
			i.putExtra("firstopen", true);
			startActivityForResult(i, 0);
		}
	}
}
