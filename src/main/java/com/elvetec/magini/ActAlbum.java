/*
 * Runs the photo-book editing screen. A PhotoBook view shows the album taken from Global.album,
 * and a slide-in pane lets the user pick a gallery folder, select photos in a grid and add them to
 * pages. Work that touches the database, images or Facebook runs in AsyncTask subclasses, whose
 * onPostExecute refreshes the book and the remaining-photos text. The flags photoListOpen,
 * photoGridOpen and optionsOpen record which overlay is showing, and page taps, toolbar buttons
 * and the OK button check them before acting. Global.album carries the album to and from
 * ActSortPages and ActPlaceOrder, while Load rereads it from the database by album_id, which
 * onCreate sets.
 */
package com.elvetec.magini;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elvetec.magini.ImageLoader.ImageType;
import com.elvetec.magini.adapters.PhotoFolderAdapter;
import com.elvetec.magini.adapters.PhotoGridAdapter;
import com.elvetec.magini.adapters.PhotoGridAdapter.GridClickListener;
import com.elvetec.magini.database.Database;
import com.elvetec.magini.database.DatabaseHelper;
import com.elvetec.magini.de.R;
import com.elvetec.magini.facebook.FacebookConnector;
import com.elvetec.magini.facebook.SessionEvents;
import com.elvetec.magini.facebook.SessionEvents.AuthListener;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.elvetec.magini.models.PhotoFolder;
import com.elvetec.magini.models.PhotoFolder.Photo;
import com.elvetec.magini.widgets.PhotoBook;
import com.elvetec.magini.widgets.PhotoBook.OnPageClickedListener;
import com.elvetec.magini.widgets.PhotoBook.PageType;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The album being edited lives in the PhotoBook view; onBackPressed, Save, SaveNoLoad, AddPhotos
 * and deleteExtraEmptyPages write it to the database from there.
 */
public class ActAlbum extends SherlockActivity implements OnClickListener {
	private DatabaseHelper dbhelper;
	private String album_id = null;
	private FacebookConnector mFacebookConnector;
	private GridView photogrid; 
	private ListView photolist;
	private Button ok;
	private CheckBox selectall;
	private View wrapper;
	private static final String TAG = "Magini Album";
	private PhotoBook book;
	/**
	 * photoGridOpen and photoListOpen are cleared together, and only when the pane's out-animation
	 * ends, so between closePane and that moment they still read true; ordering blocks a second
	 * order while ActPlaceOrder is open.
	 */
	private boolean photoGridOpen, photoListOpen, ordering, optionsOpen;
	/**
	 * Request code for ActPlaceOrder; onActivityResult closes this screen as well when that
	 * activity returns RESULT_OK.
	 */
	private static final int CLOSEME = 1001;
	private View optionsLeft,optionsRight, facebookButton, progressbarWrapper;
	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * currentPage is taken in onPause and saved under the key "page"; numphotos is recounted by
	 * updateNumPhotos.
	 */
	private int numphotos, currentPage;
	private TextView nogxfotos;
	private ImageLoader iLoader;
	/**
	 * Slides a view in from the right, its x offset moving from one full width of itself to zero.
	 */
	private Animation getInAnimation() {
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f);
	}
	
	/**
	 * The reverse of getInAnimation: from zero to one full width to the right.
	 */
	private Animation getOutAnimation() {
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,1f,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f);
	}
	
	/**
	 * Half-second slide that slows as it arrives.
	 */
	private void AnimationInSettings(Animation in) {
		in.setDuration(500);
		in.setInterpolator(new DecelerateInterpolator());
	}
	
	/**
	 * Half-second slide that speeds up as it leaves. When it ends the pane is hidden, both pane
	 * flags reset, and the folder list becomes the visible child again, so the next openPane
	 * starts at the folders rather than the photo grid.
	 */
	private void AnimationOutSettings(Animation out) {
		out.setDuration(500);
		out.setInterpolator(new AccelerateInterpolator());
		out.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				wrapper.setVisibility(View.GONE);
				photoListOpen = false;
				photoGridOpen = false;
				photogrid.setVisibility(View.GONE);
				photolist.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Creates the ORMLite helper on first use and keeps it until onDestroy releases it; background
	 * tasks also call this from their worker threads.
	 */
	public DatabaseHelper getHelper() {
		if (dbhelper == null) {
			dbhelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbhelper;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Keep the edited album in Global and remember the page for onSaveInstanceState. The book
		// and loader are kept, since a task still running may use them; onResume looks them up
		// and creates them again.
		Global.album = book.getAlbum();
		currentPage = book.getCurrentPage();
		// Drops the book's cached bitmaps while the screen is hidden; the Load started in onResume
		// calls fillCache to rebuild them.
		book.clearCache();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the front, including right after onCreate, and the book then
		// shows the album read by Database.getAlbum. Its onPostExecute runs on the UI thread after
		// onResume returns, so book is looked up below before it is used.
		new Load(album_id).execute();
		
		// Fresh medium-size loader; RotatePhoto removes cached images through this field.
		iLoader = new ImageLoader(this,ImageType.MEDIUM);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		book = (PhotoBook) findViewById(R.id.photobook);
		book.invalidate();
		
		book.setDebug(false);
		book.setMetrics(metrics);
		
		// Same page-tap handling as in onCreate, set again on the view found here.
		book.setOnPageClickedListener(new OnPageClickedListener() {
			public void pageClick(Page page, PageType type) {
				
				if(photoGridOpen || photoListOpen) {
					closePane();
				}
				
				if(optionsOpen) {
					dismissOptions();
					return;
				}
				
				if(page == null || page.getPhotoURL() == null) {
					return;
				}
				
				if(type == PageType.LEFT) {
					Log.i(TAG, "LEFT PAGE");
					optionsLeft.setVisibility(View.VISIBLE);
					optionsRight.setVisibility(View.GONE);
					optionsOpen = true;
					setupOptions(optionsLeft,page);
				} 
				
				if(type == PageType.RIGHT) {
					Log.i(TAG, "RIGHT PAGE");
					optionsRight.setVisibility(View.VISIBLE);
					optionsLeft.setVisibility(View.GONE);
					optionsOpen = true;
					setupOptions(optionsRight,page);
				}
				
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Releases the helper only if getHelper created one, keeping ORMLite's use count balanced.
		if (dbhelper != null) {
			OpenHelperManager.releaseHelper();
			dbhelper = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Saves the current album on the UI thread, before leaving.
		Database.saveAlbum(getHelper(), book.getAlbum());
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackView("Album", getApplicationContext());
		
		iLoader = new ImageLoader(this,ImageType.MEDIUM);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_album);
		
		// Hides the action-bar spinner; LoadGridAdapter and LoadImageFolders show and hide it
		// around their work.
		setSupportProgressBarIndeterminateVisibility(false);
			
		Album album = Global.album;
		
		// With no album in Global there is nothing to edit, so the screen closes; the return skips
		// the setup below, which reads album.
		if(album==null) {
			finish();
			return;
		} 
		
		book = (PhotoBook) findViewById(R.id.photobook);
		
		book.setAlbum(album, true);
		
		// getInt gives 0 when the key is missing, and the book then keeps its own starting page.
		if(savedInstanceState!=null) {
			int page = savedInstanceState.getInt("page");	
			
			if(page != 0) {
				book.setCurrentPage(page);
			}
			
			Log.i("magini", String.format("Restore state %s", page));
		}
		
		// Load needs this id; onResume and onActivityResult start it with it.
		album_id = album.getAlbumid();
				
		optionsLeft  = findViewById(R.id.photo_options_left);
		optionsRight = findViewById(R.id.photo_options_right);
		
		facebookButton = findViewById(R.id.button_facebook);
		
		photolist = (ListView) findViewById(R.id.listview);
		photogrid = (GridView) findViewById(R.id.gridview);
		wrapper = findViewById(R.id.fotos);
		ok = (Button) wrapper.findViewById(R.id.ok);
		selectall = (CheckBox) wrapper.findViewById(R.id.selectall);
		// The select-all box shows only while the photo grid is open; LoadGridAdapter shows it and
		// closePane hides it.
		selectall.setVisibility(View.GONE);
		
		nogxfotos = (TextView) findViewById(R.id.nogxfotos);
		progressbarWrapper = findViewById(R.id.progressbar_wrapper);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.progressText);
		
		// OK adds the selected photos only when the grid is showing; on the folder list it just
		// closes the pane. execute runs AddPhotos.onPreExecute at once on this thread, so the
		// grid's selection is read before closePane starts the slide-out.
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissOptions();
				if(photoGridOpen) {
					new AddPhotos().execute();
				}
				closePane();
			}
		});
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		setTitle(album.getAlbumtitle());
		
		book.invalidate();
		
		book.setDebug(false);
		book.setMetrics(metrics);
		
		// A tap first closes the pane if it is open. If page options are showing, the tap just
		// hides them and stops. Otherwise a page holding a photo opens the options panel on its
		// side, with that page's buttons bound by setupOptions.
		book.setOnPageClickedListener(new OnPageClickedListener() {
			public void pageClick(Page page, PageType type) {
				
				if(photoGridOpen || photoListOpen) {
					closePane();
				}
				
				if(optionsOpen) {
					dismissOptions();
					return;
				}
				
				// Empty pages, and taps that arrive with no page, get no options.
				if(page == null || page.getPhotoURL() == null) {
					return;
				}
				
				if(type == PageType.LEFT) {
					Log.i(TAG, "LEFT PAGE");
					optionsLeft.setVisibility(View.VISIBLE);
					optionsRight.setVisibility(View.GONE);
					optionsOpen = true;
					setupOptions(optionsLeft,page);
				} 
				
				if(type == PageType.RIGHT) {
					Log.i(TAG, "RIGHT PAGE");
					optionsRight.setVisibility(View.VISIBLE);
					optionsLeft.setVisibility(View.GONE);
					optionsOpen = true;
					setupOptions(optionsRight,page);
				}
				
			}
		});
		
		// Fills the remaining-photos text from the album set above.
		updateNumPhotos();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		findViewById(R.id.button_prev).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissOptions();
				book.previousPage();
			}
		});
		
		// Toggles the folder pane: loads and opens the folders when it is closed, otherwise slides
		// it out.
		findViewById(R.id.button_import).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dismissOptions();
				if (!photoListOpen) {
					new LoadImageFolders().execute();
				} else {
					closePane();
				}	
			}
		});
		
		findViewById(R.id.button_next).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissOptions();
				book.nextPage();
			}
		});
		
		// Hands the current album to ActSortPages through Global; when it returns,
		// onActivityResult reloads the album from the database.
		findViewById(R.id.button_spread).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Global.album = book.getAlbum();
				dismissOptions();
				Intent i = new Intent(ActAlbum.this,ActSortPages.class);
				startActivityForResult(i,0);
			}
		});
		
		facebookButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				new AlertDialog.Builder(ActAlbum.this)
				.setTitle("Facebook")
				.setMessage(R.string.wil_je_je_fotoalbum_delen_op_je_facebook_wall_)
				.setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dlg, int which) {
						// A new connector for each confirmation, asking for posting and
						// photo-upload permissions; onActivityResult forwards sign-in results to
						// it.
						mFacebookConnector = new FacebookConnector(Constants.FACEBOOK_APP_ID,ActAlbum.this, new String[]{"publish_stream", "photo_upload"});
						// With a valid session the upload starts at once, without signing in.
						if(mFacebookConnector.getFacebook().isSessionValid()){
					        new FaceBookLoader().execute();
					        return;
					    }
						
						// The listener is told once and then removed, so a later sign-in starts no
						// upload for this tap.
						AuthListener listener = new AuthListener() {
							public void onAuthSucceed() {
								SessionEvents.removeAuthListener(this);
								new FaceBookLoader().execute();
							}
							
							public void onAuthFail(String error) {
								SessionEvents.removeAuthListener(this);
								Log.i("FACEBOOK", String.format("FB error: %s",error));
							}
						};
						
						// Registered before login so this sign-in's outcome reaches it.
						SessionEvents.addAuthListener(listener);
						
						mFacebookConnector.login();
					}
				})
				.setNegativeButton(R.string.nee, null)
				.show();
			}
		});
		
		// On first opening, but not when restoring saved state, the folder pane opens so the user
		// can start adding photos.
		if(getIntent().getExtras() != null) {
			boolean firstopen = getIntent().getBooleanExtra("firstopen", false);
			if(firstopen && savedInstanceState == null) {			
				new LoadImageFolders().execute();
			}
		}
				
		// Locks the screen to its current orientation family while still letting the sensor turn
		// it 180 degrees, so turning between portrait and landscape does not recreate this
		// activity.
		int currentOrientation = getResources().getConfiguration().orientation;
		
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}	
	}
	
	@Override 
	protected void onSaveInstanceState (Bundle outState) {
		// currentPage is the page taken in the last onPause; onCreate restores it when it is
		// nonzero.
		outState.putInt("page", currentPage);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Counts pages whose photo URL is non-empty and picks one of four texts: singular or plural
	 * for photos still needed to reach the minimum, then singular or plural for photos that may
	 * still be added before the maximum. At or above the maximum the text is hidden. For example,
	 * with a minimum of 20, 18 photos give the plural text with 2 and 19 give the singular text
	 * with 1.
	 */
	void updateNumPhotos() {
		numphotos = 0;
		for(Page p: book.getAlbum().getPageArray()) {
			if(!TextUtils.isEmpty(p.getPhotoURL())) {
				numphotos++;
			}
		}
		
		// an album needs at least 20 and holds at most 100 photos
		if((Constants.MIN_PAGES_FOR_ORDER - numphotos)==1) {			
			nogxfotos.setText(String.format(getString(R.string.plaats_minimaal_nog_x_foto), (Constants.MIN_PAGES_FOR_ORDER - numphotos) ));
		} 
		else if(numphotos < Constants.MIN_PAGES_FOR_ORDER) {
			nogxfotos.setText(String.format(getString(R.string.plaats_minimaal_nog_x_foto_s), (Constants.MIN_PAGES_FOR_ORDER - numphotos) ));
		}
		else if(Constants.MAX_PAGES_FOR_ORDER-numphotos==1) {
			nogxfotos.setText(String.format(getString(R.string.u_kan_nog_x_foto_plaatsen), (Constants.MAX_PAGES_FOR_ORDER - numphotos)));
		}
		else if(numphotos < Constants.MAX_PAGES_FOR_ORDER) {
			nogxfotos.setText(String.format(getString(R.string.u_kan_nog_x_foto_s_plaatsen), (Constants.MAX_PAGES_FOR_ORDER - numphotos)));
		} else {
			nogxfotos.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only when the album has enough filled pages to order: deletes every empty page from the
	 * database and the list, renumbers the rest, pads with empty pages up to the minimum, adds one
	 * more if the total is odd, and saves. Example with a minimum of 20: 21 filled and 3 empty
	 * pages become 21 filled plus one empty, 22 in all. Below the minimum nothing is removed.
	 */
	private void deleteExtraEmptyPages() {
		if(book.getAlbum().getFilledPageCount() >= Constants.MIN_PAGES_FOR_ORDER) {
			Log.i("DELETE", "Extra pages");
			List<Page> toremove = new ArrayList<Page>();
			for(Page p: book.getAlbum().getPageArray()) {
				if(TextUtils.isEmpty(p.getPhotoURL())) {
					toremove.add(p);
				}
			}
			
			for(Page p : toremove) {
				Database.deletePage(getHelper(),p);
			}
			
			book.getAlbum().getPageArray().removeAll(toremove);
			
			// Renumbers before getNewPageNumber numbers the padding pages.
			book.getAlbum().resetPageNumbers();
			
			while(book.getAlbum().getPageArray().size()<Constants.MIN_PAGES_FOR_ORDER) {		
				book.getAlbum().addPage(new Page(ActAlbum.this,book.getAlbum().getNewPageNumber(),book.getAlbum()));
			}
			
			// keep an even number of pages
			if(book.getAlbum().getAllPageCount()%2!=0) {
				book.getAlbum().addPage(new Page(ActAlbum.this,book.getAlbum().getNewPageNumber(),book.getAlbum()));
			}
			
			Database.saveAlbum(getHelper(), book.getAlbum());
		}
	}

	/**
	 * Rebinds the panel's delete and rotate buttons to the tapped page each time the panel opens,
	 * replacing the listeners bound for an earlier page.
	 */
	private void setupOptions(View parent,final Page page) {
		parent.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new DeletePhoto(page).execute();
			}
		});
		
		parent.findViewById(R.id.rotate_left).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new RotatePhoto(page, true).execute();
			}
		});
		
		parent.findViewById(R.id.rotate_right).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new RotatePhoto(page, false).execute();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected tells items apart by their title text, so these titles serve as
		// the items' identities.
		menu.add(R.string.foto_s).setIcon(R.drawable.ic_action_pick).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(R.string.bestel).setIcon(R.drawable.ic_action_ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An item whose title equals the action-bar title, set to the album title in onCreate,
		// saves the album and then closes the screen.
		if(item.getTitle().equals(getSupportActionBar().getTitle())) {
			new Save(book.getAlbum()).execute();
		} else if(item.getTitle().equals(getString(R.string.foto_s))) {
			if (!photoListOpen) {
				new LoadImageFolders().execute();
			} else {
				closePane();
			}				
		} else if(item.getTitle().equals(getString(R.string.bestel))) {
			// Ignores taps while ActPlaceOrder is already open; onActivityResult clears the flag.
			if(ordering) 
				return true;
			
			// Below the minimum, a dialog says how many more photos are needed, in singular
			// wording when exactly one is missing, and ordering does not start.
			if(book.getAlbum().getFilledPageCount()<Constants.MIN_PAGES_FOR_ORDER) {
				if((Constants.MIN_PAGES_FOR_ORDER-book.getAlbum().getFilledPageCount())>1) {					
					new AlertDialog.Builder(this)
						.setMessage(String.format(getString(R.string.plaats_nog_minimaal_s_foto_s_om_je_album_te_bestellen),(Constants.MIN_PAGES_FOR_ORDER-book.getAlbum().getFilledPageCount())))
						.setTitle(R.string.minimaal_aantal_foto_s)
						.setPositiveButton(R.string.ok, null)
						.show();
				} else {
					new AlertDialog.Builder(this)
						.setMessage(String.format(getString (R.string.plaats_nog_minimaal_s_foto_om_je_album_te_bestellen),(Constants.MIN_PAGES_FOR_ORDER-book.getAlbum().getFilledPageCount())))
						.setTitle(R.string.minimaal_aantal_foto_s)
						.setPositiveButton(R.string.ok, null)
						.show();
				}
				
				return true;
			}
			
			// The album goes to ActPlaceOrder through Global and is saved in the background, with
			// no dialog, while that screen opens.
			ordering = true;
			Global.album = book.getAlbum();
			startActivityForResult(new Intent(this,ActPlaceOrder.class),CLOSEME);
			new SaveNoLoad(book.getAlbum()).execute();
		} else {
			Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	/**
	 * Entry point for a picked folder; its photo grid is built in the background.
	 */
	public void folderSelected(PhotoFolder folder) {
		new LoadGridAdapter(folder).execute();
	}
	
	/**
	 * Sets only photoListOpen; LoadGridAdapter sets photoGridOpen later, once a folder is picked.
	 */
	private void openPane() {
		photoListOpen = true;
		Animation in = getInAnimation();
		AnimationInSettings(in);
		wrapper.clearAnimation();
		// setAnimation starts the slide on the next draw, which making the view visible brings
		// about.
		wrapper.setAnimation(in);
		wrapper.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Starts the slide-out; the view stays visible and the pane flags stay set until the
	 * out-animation's end listener runs.
	 */
	private void closePane() {
		Animation out = getOutAnimation();
		AnimationOutSettings(out);
		wrapper.clearAnimation();
		wrapper.setAnimation(out);
		// Resets the OK label, which the grid's click listener changes to show the selection
		// count.
		selectall.setVisibility(View.GONE);
		ok.setText(R.string.ok);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return, whether from ordering, sorting or Facebook sign-in, clears the ordering
		// guard.
		ordering = false;
		// A completed order closes this screen and passes RESULT_OK to its caller; every other
		// result reloads the album from the database.
		if(requestCode == CLOSEME && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else {
			new Load(album_id).execute();  
		}
		
		// Facebook sign-in results arrive through this callback, so they are passed on whenever a
		// connector exists.
		if(mFacebookConnector!=null) {
			mFacebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	private void dismissOptions() {
		optionsLeft.setVisibility(View.GONE);
		optionsRight.setVisibility(View.GONE);
		optionsOpen = false;
	}

	/**
	 * Creates a Facebook album, uploads each page photo into it and then posts a wall message,
	 * showing progress in the inline progress bar.
	 */
	class FaceBookLoader extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Filled-page count, used as the bar's maximum and in the "x of y" text.
		 */
		int pages;

		public FaceBookLoader() {
			// Without a book holding an album, the view is looked up again and filled from
			// Global.album. Without either, pages stays 0 and doInBackground uploads nothing.
			if(book != null && book.getAlbum() != null) {
				pages = book.getAlbum().getFilledPageCount();
			} else {
				if(Global.album != null) {
					
					book = (PhotoBook) findViewById(R.id.photobook);
					book.setAlbum(Global.album, true);
					pages = book.getAlbum().getFilledPageCount();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressbarWrapper.setVisibility(View.VISIBLE);
			// The text starts at photo 1 before any upload is reported.
			progressText.setText(String.format(getString(R.string.bezig_met_uploaden_foto_s_van_s_naar_facebook),1,pages));
			progressBar.setMax(pages);
			progressBar.setProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// With no filled pages, no Facebook album is created and nothing is posted.
			if(pages == 0) {
				return false;
			}
			
			String album_id = mFacebookConnector.createAlbum(book.getAlbum().getAlbumtitle());
			
			Log.i("album",album_id);
			
			List<Page> foto_urls = book.getAlbum().getPageArray();
			
			// Counts only pages whose upload bitmap is non-null, so the progress number is the
			// position of the photo being sent, starting at 1.
			int i = 1;
			for (Page p : foto_urls) {
				Bitmap photo = p.getPhotoForFacebookUpload();
				if (photo != null) {
					// Progress is published before each upload, so the bar shows the photo in
					// flight.
					publishProgress(i++);
					mFacebookConnector.uploadPhoto(album_id, photo);
				} 
			}
			
			// The wall post's link depends on which app package is running; for any other package
			// it stays null.
			String PACKAGE_NAME = getApplicationContext().getPackageName();
			String link = null;
			if(PACKAGE_NAME.equals("com.elvetec.magini")) {
				link = "http://www.photobooks.example/apps";
			}
			if(PACKAGE_NAME.equals("com.elvetec.magini.de")) {
				link = "http://www.fotobuch.example/apps";
			}
		
			mFacebookConnector.postMessageOnWall(String.format(getString(R.string.ik_heb_zojuist_mijn_fotoalbum_s_gedeeld_met_de_webprint_fotoalbum_app_),book.getAlbum().getAlbumtitle()), link);
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Hidden whatever the result; the result itself is not shown.
			progressbarWrapper.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values.length==0)
				return;
		
			int value = values[0];
			progressBar.setProgress(value);
			progressText.setText(String.format(getString(R.string.bezig_met_uploaden_foto_s_van_s),value,pages));
		}

	}

	/**
	 * Rotates one page's photo left or right behind a blocking dialog.
	 */
	class RotatePhoto extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		Page page;
		boolean left;
		public RotatePhoto(Page p, boolean left) {
			page = p;
			this.left = left;
		}
		@Override
		protected void onPreExecute() {
			dismissOptions();
			
			if(left == true) {
				dialog = ProgressDialog.show(ActAlbum.this, "", getString(R.string.linksom_draaien), true);
			} else {
				dialog = ProgressDialog.show(ActAlbum.this, "", getString(R.string.rechtsom_draaien), true);
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Called with the rotation before rotatePage changes it, so the cached image for the
			// old rotation is the one removed.
			iLoader.DeleteImage(page.getPhotoURL(), page.getRotation());
			book.rotatePage(page,left);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			book.invalidate();
			dialog.dismiss();
		}
		
	}
	
	class DeletePhoto extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		Page page;
		public DeletePhoto(Page p) {
			page = p;
		}
		
		@Override
		protected void onPreExecute() {
			dismissOptions();
			dialog = ProgressDialog.show(ActAlbum.this, "", getString(R.string.verwijderen_), true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Removes the page from the book and the database, then deletes the small and medium
			// cached images for its photo and rotation.
			book.removePage(page);
			
			Database.deletePage(getHelper(),page);
			
			// After these two deletions iLoader is left as a medium loader, the size RotatePhoto
			// uses.
			iLoader = new ImageLoader(ActAlbum.this,ImageType.SMALL);
			iLoader.DeleteImage(page.getPhotoURL(), page.getRotation());	
			
			iLoader = new ImageLoader(ActAlbum.this,ImageType.MEDIUM);
			iLoader.DeleteImage(page.getPhotoURL(), page.getRotation());
			
			book.getAlbum().resetPageNumbers();
			
			// Adds one empty page while the filled count is below the minimum, then another if the
			// total is odd. Example with a minimum of 20: deleting one of 20 filled pages leaves
			// 19, one empty page is added to make 20, and deleteExtraEmptyPages then leaves it
			// because 19 is below the minimum.
			if(book.getAlbum().getFilledPageCount() < Constants.MIN_PAGES_FOR_ORDER){
				Page p = new Page(ActAlbum.this,book.getAlbum().getNewPageNumber(),book.getAlbum());
				book.addPage(p);
			}

			if(book.getAlbum().getAllPageCount()%2!=0) {
				Page p = new Page(ActAlbum.this,book.getAlbum().getNewPageNumber(),book.getAlbum());
				book.addPage(p);
			}
			
			// Prunes empty pages only when enough pages are still filled.
			deleteExtraEmptyPages();
			
			book.checkCache();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			book.invalidate();
			// Refreshes the remaining-photos text now that the count has changed.
			updateNumPhotos();
			dialog.dismiss();
		}
		
	}
	
	/**
	 * Saves behind a dialog, then closes the screen.
	 */
	class Save extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		Album album;
		public Save(Album album) {
			this.album = album;
		}	
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ActAlbum.this, "", getString(R.string.album_wordt_opgeslagen_), true);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Database.saveAlbum(getHelper(), album);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			finish();
		}
		
	}
	
	/**
	 * Saves with no dialog and no follow-up, so ordering carries on while it runs.
	 */
	class SaveNoLoad extends AsyncTask<Void, Void, Void> {
		Album album;
		public SaveNoLoad(Album album) {
			this.album = album;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Database.saveAlbum(getHelper(), album);
			return null;
		}
	}
	
	/**
	 * Reads the album by id in the background, then replaces the book's album, prunes extra empty
	 * pages, refreshes the count and refills the image cache.
	 */
	class Load extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		Album album;
		String albumId;
		public Load(String albumId) {
			this.albumId = albumId;
		}	
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ActAlbum.this, "", getString(R.string.album_wordt_geopend_), true);
			album = null;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			album = Database.getAlbum(getHelper(),albumId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			book.setAlbum(album,true);
			deleteExtraEmptyPages();
			updateNumPhotos();
			book.fillCache();
			book.invalidate();
		}	
	}
	
	class LoadGridAdapter extends AsyncTask<Void, Void, Boolean> {
		PhotoGridAdapter gridAdapter;
		PhotoFolder folder;
		
		public LoadGridAdapter(PhotoFolder folder) {
			this.folder = folder;
		}
		
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			photoGridOpen = true;
			
			selectall.setVisibility(View.VISIBLE);
			
			// Set here, after doInBackground has created gridAdapter, so toggling select-all
			// always has an adapter to act on.
			selectall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					gridAdapter.selectAll(isChecked);
				}
			});
			photogrid.setAdapter(gridAdapter);
			photogrid.setVisibility(View.VISIBLE);
			photolist.setVisibility(View.GONE);
			setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {					
			// The adapter is built off the UI thread and attached to the grid only in
			// onPostExecute.
			gridAdapter = new PhotoGridAdapter(ActAlbum.this, folder);
			gridAdapter.setGridClickListener(new GridClickListener() {
				
				// Receives the number of selected photos and shows it on the OK button, or the
				// plain label at zero.
				public void onClick(int totalcount) {
					if (totalcount > 0) {
						ok.setText(String.format(getString(R.string.ok_s_geselecteerd_),totalcount));
					} else {
						ok.setText(R.string.ok);
					}
				}
			});
			
			return true;
		}	
	}
	
	class AddPhotos extends AsyncTask<Void, Integer, Void> {
		ProgressDialog dialog;
		List<Photo> selected;
		/**
		 * Photos skipped for being too small and for going past the maximum; onPostExecute reports
		 * both.
		 */
		int numToSmall = 0, numTooMany = 0;
		@Override
		protected void onPreExecute() {
			Tracker.trackEvent("Album", "Add photo", getApplicationContext());
			dialog = new ProgressDialog(ActAlbum.this);
			dialog.setMessage(getString(R.string.foto_s_worden_toegevoegd_));
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			PhotoGridAdapter adapter = (PhotoGridAdapter) photogrid.getAdapter();
			// Read on the UI thread before the pane closes; the background loop works on this
			// list.
			selected = adapter.getSelected();

			dialog.setProgress(0);
			dialog.setMax(selected.size());
			dialog.show();
		}
		
		@Override 
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if(selected.size() > 0) {
				// Starts at the number of filled pages and rises with each photo placed; it is
				// checked against the maximum and numbers appended pages.
				int newPageNumber = 0;
				List<Page> pages = book.getAlbum().getPageArray();
				
				for(Page p : pages) {
					if(!TextUtils.isEmpty(p.getPhotoURL())) {
						newPageNumber++;
					}
				}
	
				for(int i=0;i<selected.size();i++) {
					// Progress is the index of the photo being checked, so the bar reaches at most
					// size minus one before the dialog closes.
					publishProgress(i);
					
					if(!BitmapUtils.isBigEnough(ActAlbum.this,selected.get(i).path)) {	
						numToSmall++;
						continue;
					}
					// an album holds at most 100 photos; the rest are counted and not added
					if(newPageNumber >= Constants.MAX_PAGES_FOR_ORDER) {
						numTooMany++;
						continue;
					}
					boolean added = false;
					
					// fill the first empty page, if any
					for(Page p : pages) {
						if(TextUtils.isEmpty(p.getPhotoURL())) {
							added = true; 
							p.setPhotoURL(selected.get(i).path);		
							newPageNumber++;
							break;
						}
					}
								
					// otherwise append a filled page plus an empty one
					if(!added) {
						// Example: with 20 filled pages and none empty, the photo goes on a new
						// page 21 and an empty page 22 follows, which the next photo fills.
						Page newPage = new Page(ActAlbum.this,newPageNumber+1,book.getAlbum());
						newPage.setPhotoURL(selected.get(i).path);
						newPageNumber++;
						book.getAlbum().addPage(newPage);

						Page newPage2 = new Page(ActAlbum.this,newPageNumber+1,book.getAlbum());
						book.getAlbum().addPage(newPage2);
					}
				}
				
				// Stores the edited list on the album before it is saved.
				book.getAlbum().setPageArray(pages);
		
				Database.saveAlbum(getHelper(), book.getAlbum());
				
				return null;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {  
			dialog.dismiss();
			book.setAlbum(book.getAlbum(),true);
			book.fillCache();
			book.invalidate();
			updateNumPhotos();
			
			// Photos that did not fit in the album are told instead of the added count.
			if(numTooMany > 0) {
				Toast.makeText(ActAlbum.this, String.format(getString(R.string.album_kan_niet_meer_dan_s_foto_s_bevatten), Constants.MAX_PAGES_FOR_ORDER), Toast.LENGTH_SHORT).show();
			} else {	
				// The added count is the selection minus the too-small photos; over-limit photos
				// need no subtracting, since that case takes the other branch.
				Toast.makeText(ActAlbum.this, String.format(getString(R.string._s_toegevoegd_aan_album), (selected.size()-numToSmall)), Toast.LENGTH_SHORT).show();
			}
			
			// Shown in addition to the toast above.
			if(numToSmall > 0 ) {
				Toast.makeText(ActAlbum.this, String.format(getString(R.string._s_foto_s_waren_te_klein_om_toe_te_voegen),numToSmall) , Toast.LENGTH_SHORT).show();
			}

		}
	}
	
	/**
	 * Scans the device for image folders off the UI thread, then opens the pane with them or shows
	 * a toast when none are found.
	 */
	class LoadImageFolders extends AsyncTask<Void, Void, Boolean> {
		List<PhotoFolder> folders;
		PhotoFolderAdapter adapter;
		
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				openPane();
				photolist.setAdapter(adapter);
			} else {
				Toast.makeText(ActAlbum.this, R.string.geen_afbeeldingen_gevonden, Toast.LENGTH_LONG).show();
			}
			setSupportProgressBarIndeterminateVisibility(false);			
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			folders = Gallery.getAllImageFolders(ActAlbum.this);
			// A null or empty result reports failure, and the pane stays closed.
			if(folders != null && folders.size() != 0) {
				adapter = new PhotoFolderAdapter(ActAlbum.this,folders);
				return true;
			} else {
				return false;
			}
		}	
	}

	/**
	 * Handler for views that use the activity as their listener; it closes an open options panel
	 * and otherwise ignores the click.
	 */
	public void onClick(View v) {
		if(optionsOpen) {
			dismissOptions();
			return;
		}
	}
}
