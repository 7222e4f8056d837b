/*
 * Runs the album checkout screen. It loads four print prices and an upload session from an XML-RPC
 * server, then uploads every filled album page as a bitmap. An ImageChecker thread polls each
 * returned upload id until the server reports it complete, and only then is ordering enabled. On
 * order, the confirmed pictures are written into the fetched project template and saved, and the
 * saved project opens in ActWebView. The async tasks and the checker share state through the
 * activity's fields (session_id, _project, _pictures, can_order), so each step relies on the one
 * before it having filled those fields.
 */
package com.elvetec.magini;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvetec.magini.database.DatabaseHelper;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.elvetec.magini.models.RPCPrices;
import com.elvetec.magini.models.xml.UploadMessage;
import com.elvetec.magini.web.HttpFileUploader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class ActPlaceOrder extends SherlockActivity {
	/**
	 * Request code for the ActWebView launch; onActivityResult passes RESULT_OK on only for this
	 * code.
	 */
	private static final int CLOSEME = 1;
	
	/**
	 * Created on first getHelper call and released in onDestroy, so OpenHelperManager's acquire
	 * and release calls stay paired.
	 */
	private DatabaseHelper mDatabaseHelper = null;
	
	public DatabaseHelper getHelper(){
		if(mDatabaseHelper == null)
			mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		return mDatabaseHelper;
	}
	
	/**
	 * Releases the helper only if getHelper acquired it, so a screen that never touched the
	 * database doesn't release a reference it never took.
	 */
	@Override
	protected void onDestroy(){
		if(mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
		super.onDestroy();
	}
	
    /**
     * Project template returned by getProject in PriceLoader; getCoverSize reads it and
     * createProject rewrites its "document" map in place.
     */
    private HashMap<String, Object> _project;
	/**
	 * Filled by the ImageChecker thread in the order uploads are confirmed; createProject treats
	 * index 0 as the front cover.
	 */
	private List<Pic> _pictures = new ArrayList<Pic>();
	
	private Album album;
	
	// XMLRPC
	private URI uri;
	private XMLRPCClient client;
	private String session_id;
	
	private RPCPrices smallMatte;
	private RPCPrices largeMatte;
	private RPCPrices smallGloss;
	private RPCPrices largeGloss;
	
	/**
	 * Started by PriceLoader only after prices, session and template have loaded, and cancelled on
	 * user abort.
	 */
	private ImageUploader iUploader;
	/**
	 * Created in ImageUploader.onPreExecute; ImageUploader feeds it upload ids while it runs.
	 */
	private ImageChecker iChecker;
	
	private ProgressBar progressbar;
	private TextView progressText;
	
	// Set options
	private boolean small, large, mat, glans;
	
	private Button place_order, place_order_top; 
	
	// Can bestel  
	private boolean can_order = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Tracker.trackView("Place order", getApplicationContext());
        
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.act_placeorder);
        setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // Get the album from global
        album = Global.album;
        // The album is taken and the global cleared, so the next screen can't pick it up by
        // mistake; a second onCreate on this same hand-off would find null and close at once.
        Global.album = null;
        if(album == null) {
        	finish();
        	return;
        }
        
        // Set up xmlrpc
        uri = URI.create("http://www.shop.example/xmlrpc/server.php");
		// One client serves all RPC calls here, and its cookie string is later handed to the web
		// view, so the server session carries over.
		client = new XMLRPCClient(uri);

        // Get the buttons!
    	final Button button_15_10 = (Button)findViewById(R.id.button_15_10);
    	final Button button_18_13 = (Button)findViewById(R.id.button_18_13);
    	final Button button_mat = (Button)findViewById(R.id.button_mat);
    	final Button button_glans = (Button)findViewById(R.id.button_hoogglans);
    	
        // Initialize progressbar
        findViewById(R.id.progressbar_wrapper).setVisibility(View.GONE);
        
        
        // Hide the top order button and change text
        place_order = (Button)findViewById(R.id.button_order);
        place_order.setText(R.string.prijzen_worden_opgehaald_);
        place_order.setSelected(false);
        // Both order buttons share the same behaviour; it does nothing until can_order is set by
        // the checker's success callback.
        place_order.setOnClickListener(orderClicked());
        place_order_top = (Button)findViewById(R.id.button_order_2);
        place_order_top.setText(R.string.prijzen_worden_opgehaald_);
        // The top button stays hidden until ImageUploader.onPostExecute shows it.
        place_order_top.setVisibility(View.GONE);
        place_order_top.setOnClickListener(orderClicked());

        progressbar = (ProgressBar)findViewById(R.id.progressBar);
        progressText = (TextView)findViewById(R.id.progressText);
        
        // Set standard options
		small = true;
		// Size and finish are each a pair of mutually exclusive toggles; the defaults are small
		// and matte, which match subtype "0" in createProject.
		button_15_10.setSelected(small);
		button_15_10.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				small = true;
				large = false;
				
				button_15_10.setSelected(small);
				button_18_13.setSelected(large);
				
				updatePrices();
			}
		});
		
		large = false;
		button_18_13.setSelected(large);
		button_18_13.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				small = false;
				large = true;
				
				button_15_10.setSelected(small);
				button_18_13.setSelected(large);
				
				updatePrices();
			}
		});
		
		mat = true;
		button_mat.setSelected(mat);
		button_mat.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mat = true;
				glans = false;
				
				button_mat.setSelected(mat);
				button_glans.setSelected(glans);

				updatePrices();
			}
		});
		
		glans = false;
		button_glans.setSelected(glans);
		button_glans.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mat = false;
				glans = true;
				
				button_mat.setSelected(mat);
				button_glans.setSelected(glans);

				updatePrices();
			}
		});
		
		// Shown on top of the price dialog; it does not block PriceLoader, which starts on the
		// next line.
		new AlertDialog.Builder(this)
			.setTitle(R.string.bestellen)
			.setMessage(R.string.het_is_aan_te_raden_het_bestelproces_niet_te_onderbreken_en_de_app_niet_tussentijds_te_sluiten_)
			.setPositiveButton(R.string.ok, null)
			.show();
		
		// Starts the chain: prices and session load first, and on success PriceLoader starts
		// ImageUploader.
		new PriceLoader().execute();
		
		
		
		// Lock the current orientation while ordering
		int currentOrientation = getResources().getConfiguration().orientation;   
		// Fixes the orientation. If the activity were recreated on rotation, the new onCreate
		// would find Global.album already null and finish, losing the order in progress.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
		   this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); 
		}

		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
		   this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); 
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public View.OnClickListener orderClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new FinishOrder runs on every click made once can_order is true.
				if(can_order)
					(new FinishOrder()).execute();
			}
		};
	}
	
	@Override
	public void onBackPressed() {
		// Asks for confirmation before leaving. On yes, the upload is cancelled and the checker is
		// told to stop after its queue, with at most a 2 second wait for it to end before the
		// screen closes.
		new AlertDialog.Builder(this)
			.setMessage(R.string.wil_je_het_bestelproces_annuleren_)
			.setTitle(R.string.annuleren)
			.setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Tracker.trackEvent("Album", "Order cancel", getApplicationContext());
					// cancel(true) is checked by ImageUploader only at the top of each page, so
					// the page in flight still finishes uploading.
					if(iUploader != null && iUploader.getStatus() == AsyncTask.Status.RUNNING) {
						iUploader.cancel(true);
					}
					
					// The checker ends only once its queue is empty, so join may time out after 2
					// seconds and the screen finishes while the thread is still polling.
					if(iChecker != null && iChecker.isAlive()){
						iChecker.StopAfterQueue(true);
						try {
							iChecker.join(2000);
						} catch (InterruptedException e) { }
					}
					finish();
				}})
			.setNegativeButton(R.string.nee, null)
			.show();
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        // The up/home item carries the action bar title, so a title match means the user pressed
        // home; it gets the same cancel dialog as back, without the tracking event. Every item is
        // reported as handled.
        if(item.getTitle().equals(getSupportActionBar().getTitle())) {           
        	new AlertDialog.Builder(this)
			.setMessage(R.string.wil_je_het_bestelproces_annuleren_)
			.setTitle(R.string.annuleren)
			.setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(iUploader != null && iUploader.getStatus() == AsyncTask.Status.RUNNING) {
						iUploader.cancel(true);
					}
					
					if(iChecker != null && iChecker.isAlive()){
						iChecker.StopAfterQueue(true);
						try {
							iChecker.join(2000);
						} catch (InterruptedException e) { }
					}
					finish();
				}})
			.setNegativeButton(R.string.nee, null)
			.show();
        }
        
        return true;
	}
	
	/**
	 * Does nothing until PriceLoader has set all four prices, so toggle clicks made earlier only
	 * change the selection. The surcharges are shown relative to small matte. For example, small
	 * matte 19.95 and large matte 24.95 give "+ € 5.00".
	 */
	private void updatePrices(){
		if(smallMatte == null || largeMatte == null || smallGloss == null || largeGloss == null) return;
		
		// Size and finish surcharges are each taken one at a time from small matte; large gloss is
		// never split into parts, only shown as a total below.
		double extraLarge = largeMatte.calculatedPrice - smallMatte.calculatedPrice;
		double extraGloss = smallGloss.calculatedPrice - smallMatte.calculatedPrice;
		
		((TextView)findViewById(R.id.extra_costs_size)).setText(String.format("+ € %3.2f", extraLarge) );
		((TextView)findViewById(R.id.extra_costs_type)).setText(String.format("+ € %3.2f", extraGloss) );
		
		double price = 0;
		// The toggles keep exactly one of small/large and one of mat/glans true, so exactly one
		// branch sets the price.
		if(mat && small){
			price = smallMatte.calculatedPrice;
		}
		if(mat && large){
			price = largeMatte.calculatedPrice;
		}
		if(glans && small){
			price = smallGloss.calculatedPrice;
		}
		if(glans && large){
			price = largeGloss.calculatedPrice;
		}
		
		// Both buttons show the same label, with the chosen price formatted to two decimals in the
		// default locale.
		place_order.setText( String.format(getString(R.string.bestellen_voor_s), String.format("€ %3.2f", price) ) );
		place_order_top.setText( String.format(getString(R.string.bestellen_voor_s), String.format("€ %3.2f", price) ) );
	}
	
	/**
	 * Fetches the four prices, opens an upload session and loads the project template, all in one
	 * background pass; any XMLRPCException makes the whole load fail.
	 */
	class PriceLoader extends AsyncTask<Void, Void, Boolean>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ActPlaceOrder.this, "", getString(R.string.prijzen_worden_opgehaald_), true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Dismissing can throw IllegalArgumentException once the dialog's window is no
				// longer attached; this is caught so the result is still handled.
				dialog.dismiss();
			} catch(IllegalArgumentException e){
				
			}
			
			// Uploading starts only here, because it needs session_id for every upload and
			// _project for the cover size.
			if(result){
				iUploader = new ImageUploader();
				iUploader.execute();
				
				updatePrices();
			} else {
				Toast.makeText(ActPlaceOrder.this, R.string.helaas_kunnen_we_op_dit_moment_de_server_niet_bereiken_voor_het_uploaden_van_de_foto_s_probeer_het_later_nog_eens_, Toast.LENGTH_LONG).show();
				// On failure the bottom order button loses its listener, so it can no longer start
				// FinishOrder.
				place_order.setOnClickListener(null);
			}
		}

		public boolean isTablet() {
		    return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				// Each call passes product type 41 and a subtype; 0, 2, 4 and 6 here are the same
				// subtype codes createProject writes for small matte, large matte, small gloss and
				// large gloss.
				Object[] smallMatteArgs = {41,0};
				Object result = client.callEx("getPrices", smallMatteArgs);
				HashMap<String, Object> arr = (HashMap<String, Object>) result;
				
				smallMatte = new RPCPrices();
				smallMatte.pagePrice = (Double)arr.get("pagePrice");
				smallMatte.pagesPerProduct = (Integer)arr.get("pagesPerProduct");
				smallMatte.unitPrice = (Double)arr.get("unitPrice");
				
				// Every price is computed for the album's full page count, so updatePrices can
				// show the totals without further calls.
				smallMatte.calculate(album.getAllPageCount());
				
				Object[] largeMatteArgs = {41,2};
				result = client.callEx("getPrices", largeMatteArgs);
				
				arr = (HashMap<String, Object>)result;
				
				largeMatte = new RPCPrices();
				largeMatte.pagePrice = (Double)arr.get("pagePrice");
				largeMatte.pagesPerProduct = (Integer)arr.get("pagesPerProduct");
				largeMatte.unitPrice = (Double)arr.get("unitPrice");
				
				largeMatte.calculate(album.getAllPageCount());
				
				Object[] smallGlossArgs = {41,4};
				result = client.callEx("getPrices", smallGlossArgs);
				arr = (HashMap<String, Object>)result;
				
				smallGloss = new RPCPrices();
				smallGloss.pagePrice = (Double)arr.get("pagePrice");
				smallGloss.pagesPerProduct = (Integer)arr.get("pagesPerProduct");
				smallGloss.unitPrice = (Double)arr.get("unitPrice");
				
				smallGloss.calculate(album.getAllPageCount());
				
				Object[] largeGlossArgs = {41, 6};
				result = client.callEx("getPrices", largeGlossArgs);
				arr = (HashMap<String, Object>)result;
				
				largeGloss = new RPCPrices();
				largeGloss.pagePrice = (Double)arr.get("pagePrice");
				largeGloss.pagesPerProduct = (Integer)arr.get("pagesPerProduct");
				largeGloss.unitPrice = (Double)arr.get("unitPrice");
				
				largeGloss.calculate(album.getAllPageCount());

				result = client.callEx("startUploadSession", null);
				// Every page upload in ImageUploader sends this id as upload_session_id.
				session_id = result.toString();
				
				// Albums are built on the product-41-0 xml template
				Object[] projectArgs = {"/projects/product-41-0/template-booklet_3x2.xml"};
				// The same template path is sent back with saveProject in FinishOrder.
				result = client.callEx("getProject", projectArgs);		
				_project = (HashMap<String, Object>)result;
				
				Log.i("project", result.toString());
			} catch(XMLRPCException e){
				return false;
			}
				
			return true;
		}
	}
	
	
	
	// Helper class: stores url, width & height of pic
	private class Pic {
		/**
		 * Width and height stay strings as the server returned them, because they are copied
		 * unchanged into photoRawSize.
		 */
		public class Size {
			public String width;
			public String height;
		}
		
		public String image;
		public Size size;
		/**
		 * Built by the ImageChecker from the rawURL, width and height fields of a completed upload
		 * status.
		 */
		public Pic(String _image, String width, String height) {
			image = _image;
			size = new Size();
			size.width = width;
			size.height = height;
		}
	}
	
    /**
     * Reads the size of the first item on the first (cover) canvas of the template. ImageUploader
     * passes it to getCoverForUpload so cover pages are rendered at that slot size.
     * Integer.parseInt throws if the template's size strings are not numeric.
     */
    private Rect getCoverSize() {
		HashMap<String, Object> _document = (HashMap<String, Object>)_project.get("document");
		Object[] _canvasses = (Object[])(_document.get("canvas"));
		Object[] _coverItems = (Object[])(((HashMap<String, Object>)_canvasses[0]).get("items"));
		HashMap<String, Object> _coverLeftItem = (HashMap<String, Object>)_coverItems[0];
		
		int w = Integer.parseInt( (String)((HashMap<String, Object>)_coverLeftItem.get("size")).get("width") );
		int h = Integer.parseInt( (String)((HashMap<String, Object>)_coverLeftItem.get("size")).get("height") );
		
		return new Rect(0, 0, w, h);
    }
    
    /**
     * Fills the fetched template with the confirmed pictures. The first picture becomes the front
     * cover, and for an even count of at least Constants.MIN_PAGES_FOR_ORDER the last becomes the
     * back cover. The rest fill two-per-canvas content pages. The result is the template's own
     * document map, mutated and returned.
     */
    private HashMap<String, Object> createProject() {
		HashMap<String, Object> document = (HashMap<String, Object>)_project.get("document");
		// A copy: the pictures are taken off it below, and a second order needs them all again.
		List<Pic> pictures = new ArrayList<Pic>(_pictures);
    	
	    // select the subtype from size and finish
	    String type = "0"; // Default 
	    // Both size flags and both finish flags are mutually exclusive, so at most one override
	    // applies; small matte keeps "0".
	    if (large && mat) type = "2";
	    if (small && glans) type = "4";
	    if (large && glans) type = "6";
	    
	    document.put("type", "41");
	    document.put("subType", type);
	    document.put("name", album.getAlbumtitle());
	    
	    Object[] _canvasses = (Object[])(document.get("canvas"));
	    
	    // cover and content canvas templates
	    HashMap<String, Object> _cover = (HashMap<String, Object>)_canvasses[0];
	    HashMap<String, Object> _canvas = (HashMap<String, Object>)_canvasses[1];
	    
	    // setup canvas objects (photoPos, photoSize)
	    // set photoPos in first cover (back) canvas
		Object[] _coverItems = (Object[])(_cover.get("items"));
		// The template items get photoPos 0,0 and a photoSize equal to their slot size, so every
		// clone taken below starts filling its whole slot.
		HashMap<String, Object> _coverLeftItem = (HashMap<String, Object>)_coverItems[0];
		((HashMap<String, Object>)_coverLeftItem.get("photoPos")).put("x", "0");
		((HashMap<String, Object>)_coverLeftItem.get("photoPos")).put("y", "0");
		((HashMap<String, Object>)_coverLeftItem.get("photoSize")).put("width", (String)((HashMap<String, Object>)_coverLeftItem.get("size")).get("width"));
		((HashMap<String, Object>)_coverLeftItem.get("photoSize")).put("height", (String)((HashMap<String, Object>)_coverLeftItem.get("size")).get("height"));
		// set photoPos in first cover (front) canvas
		HashMap<String, Object> _coverRightItem = (HashMap<String, Object>)_coverItems[1];
		((HashMap<String, Object>)_coverRightItem.get("photoPos")).put("x", "0");
		((HashMap<String, Object>)_coverRightItem.get("photoPos")).put("y", "0");
		((HashMap<String, Object>)_coverRightItem.get("photoSize")).put("width", (String)((HashMap<String, Object>)_coverRightItem.get("size")).get("width"));
		((HashMap<String, Object>)_coverRightItem.get("photoSize")).put("height", (String)((HashMap<String, Object>)_coverRightItem.get("size")).get("height"));
		// set text in first cover (spine) canvas
		HashMap<String, Object> _coverSideItem = (HashMap<String, Object>)_coverItems[2];
		// The spine item carries the album title as text instead of a picture.
		_coverSideItem.put("text", album.getAlbumtitle());
	    
		// get content canvasses
		Object[] _canvasItems = (Object[])(_canvas.get("items"));
		// Content page template: item 0 is the left slot and item 1 the right; every content
		// canvas below is cloned from these.
		HashMap<String, Object> _leftItem = (HashMap<String, Object>)_canvasItems[0];
		((HashMap<String, Object>)_leftItem.get("photoPos")).put("x", "0");
		((HashMap<String, Object>)_leftItem.get("photoPos")).put("y", "0");
		((HashMap<String, Object>)_leftItem.get("photoSize")).put("width", (String)((HashMap<String, Object>)_leftItem.get("size")).get("width"));
		((HashMap<String, Object>)_leftItem.get("photoSize")).put("height", (String)((HashMap<String, Object>)_leftItem.get("size")).get("height"));

		HashMap<String, Object> _rightItem = (HashMap<String, Object>)_canvasItems[1];
		((HashMap<String, Object>)_rightItem.get("photoPos")).put("x", "0");
		((HashMap<String, Object>)_rightItem.get("photoPos")).put("y", "0");
		((HashMap<String, Object>)_rightItem.get("photoSize")).put("width", (String)((HashMap<String, Object>)_rightItem.get("size")).get("width"));
		((HashMap<String, Object>)_rightItem.get("photoSize")).put("height", (String)((HashMap<String, Object>)_rightItem.get("size")).get("height"));

	    // Canvases in final page order; the cover goes in first.
	    List<HashMap<String, Object>> _canvasses2 = new ArrayList<HashMap<String, Object>>();
	    
	    // order matters!
	    // create cover
	    Pic _frontCover = pictures.get(0); 
	    
	    // Example: 10 pictures (if 10 meets the minimum) give a front cover, a back cover and 8
	    // pictures for 4 content pages. With 9 pictures there is no back cover, and the same 8
	    // pictures remain after the front cover is removed.
	    Pic _backCover = null;
	    if(pictures.size() >= Constants.MIN_PAGES_FOR_ORDER && pictures.size()%2 == 0){
		    _backCover = pictures.get(pictures.size()-1); 
		    pictures.remove(pictures.size()-1);
	    }
	    
	    pictures.remove(0); // alle andere pics
	    
	    // add frontCover FIRST!
	    HashMap<String, Object> _foregroundCover = (HashMap<String, Object>)_coverRightItem.clone();
	    // HashMap.clone is shallow, so the clone shares the template's nested maps; only top-level
	    // puts such as url stay private to it.
	    _foregroundCover.put("url", _frontCover.image);
	    // photoSize is cloned before raw sizes are written, otherwise the width/height puts would
	    // overwrite the shared template photoSize seen by every other clone.
	    HashMap<String, Object> _backupSize = (HashMap<String, Object>)((HashMap<String, Object>)(_foregroundCover.get("photoSize"))).clone();
	    // photoRawSize holds the picture's own pixel size, next to photoSize, which holds the slot
	    // size.
	    _foregroundCover.put("photoRawSize", _backupSize);
	    ((HashMap<String, Object>)_foregroundCover.get("photoRawSize")).put("width", _frontCover.size.width);
	    ((HashMap<String, Object>)_foregroundCover.get("photoRawSize")).put("height", _frontCover.size.height);
	    
	    // Without a back cover, this clone keeps the template slot with no url.
	    HashMap<String, Object> _backgroundCover = (HashMap<String, Object>)_coverLeftItem.clone();
	    // Only a back cover that has an image gets a url and raw size.
	    if(_backCover != null && _backCover.image != null){
		    _backgroundCover.put("url", _backCover.image);
		    _backupSize = (HashMap<String, Object>)((HashMap<String, Object>)(_backgroundCover.get("photoSize"))).clone();
		    _backgroundCover.put("photoRawSize", _backupSize);
		    ((HashMap<String, Object>)_backgroundCover.get("photoRawSize")).put("width", _backCover.size.width);
		    ((HashMap<String, Object>)_backgroundCover.get("photoRawSize")).put("height", _backCover.size.height);
	    }
	    
	    // The item order back, front, spine keeps the template's index order.
	    _cover.put("items", new Object[]{_backgroundCover, _foregroundCover, _coverSideItem});
	    
	    // The template cover map itself is reused as the first canvas.
	    _canvasses2.add(_cover);
	    
	    // Starts at 1 for the cover; each content canvas adds one.
	    int pageCount = 1;
	    
	    // per array item for the next page
	    while(pictures.size() > 0) {
	    	// Pictures are taken from the front in pairs, so the upload order is kept left to
	    	// right across pages.
	    	Pic _pic1 = pictures.get(0);
	    	pictures.remove(0);
	    	
	    	Pic _pic2 = null;
	    	// are there more pictures?
	    	if(pictures.size() > 0) {
	    		// With an odd number left, the last page keeps an empty right slot: a template
	    		// clone with no url.
	    		_pic2 = pictures.get(0);
	    		pictures.remove(0);
	    	}
	    		    		    	
	    	// grab items from template and fill in the picture
	    	HashMap<String, Object> _previewLeft = (HashMap<String, Object>)_leftItem.clone();
		    _previewLeft.put("url", _pic1.image);
		    HashMap<String, Object> _backupSize1 = (HashMap<String, Object>)((HashMap<String, Object>)_previewLeft.get("photoSize")).clone();
		    _previewLeft.put("photoRawSize", _backupSize1);
		    ((HashMap<String, Object>)_previewLeft.get("photoRawSize")).put("width", _pic1.size.width);
		    ((HashMap<String, Object>)_previewLeft.get("photoRawSize")).put("height", _pic1.size.height);
		    			    
	    	// grab items from template and fill in the picture
	    	HashMap<String, Object> _previewRight = (HashMap<String, Object>)_rightItem.clone();
	    	if(_pic2 != null) {
			    _previewRight.put("url", _pic2.image);
			    HashMap<String, Object> _backupSize2 = (HashMap<String, Object>)((HashMap<String, Object>)_previewRight.get("photoSize")).clone();
			    _previewRight.put("photoRawSize", _backupSize2);
			    ((HashMap<String, Object>)_previewRight.get("photoRawSize")).put("width", _pic2.size.width);
			    ((HashMap<String, Object>)_previewRight.get("photoRawSize")).put("height", _pic2.size.height);
	    	}
	    	
		    // Each page gets its own top-level canvas map and its own items array, while its other
		    // nested values stay shared with the template canvas.
		    HashMap<String, Object> _canvasPart = (HashMap<String, Object>)_canvas.clone();
		    // Example: after the covers are taken from 10 pictures, the loop runs 4 times, so 5
		    // canvases are added in all and pageCount ends at 5.
		    _canvasPart.put("items", new Object[]{_previewLeft, _previewRight});
	    	
	    	_canvasses2.add(_canvasPart);
	    	// The header below receives this count as a string, as "pageCount".
	    	pageCount++;
	    }
	    
		((HashMap<String, Object>)document.get("header")).put("pageCount", String.valueOf(pageCount));
		((HashMap<String, Object>)document.get("header")).put("isComplete", "1");
		
	    // The canvases are turned back into an Object[], the same form the template's "canvas"
	    // value was read in above.
	    Object[] item = new Object[_canvasses2.size()];
	    for (int i = 0; i < _canvasses2.size(); i++)
	    	item[i] = _canvasses2.get(i);
	    
	    // This replaces the template's canvas array inside _project itself, not a copy.
	    document.put("canvas", item);
	    
	    Log.i("createProject", document.toString());
	    Log.i("createProject", document.get("canvas").toString());
	    Log.i("createProject", ((Object[])(document.get("canvas")))[0].toString());
	    Log.i("createProject", ((Object[])(((HashMap<String, Object>)((Object[])(document.get("canvas")))[0]).get("items")))[0].toString());
	    Log.i("createProject", ((Object[])(((HashMap<String, Object>)((Object[])(document.get("canvas")))[0]).get("items")))[1].toString());
	    Log.i("createProject", ((Object[])(((HashMap<String, Object>)((Object[])(document.get("canvas")))[1]).get("items")))[0].toString());
	    Log.i("createProject", ((Object[])(((HashMap<String, Object>)((Object[])(document.get("canvas")))[1]).get("items")))[1].toString());
	    
		// The caller sends this map as the project body to saveProject.
		return document;
    }
    

    /** UPLOADERS / DOWNLOADERS **/
    
    class ImageUploader extends AsyncTask<Void, Integer, Boolean> {
    			   		
		/**
		 * Runs on the UI thread before any upload. It shows the progress area and starts the
		 * checker, so upload ids can be polled as soon as each upload is accepted.
		 */
		@Override
		protected void onPreExecute() {
			
			Tracker.trackEvent("Album", "Order start", getApplicationContext());
			
			findViewById(R.id.progressbar_wrapper).setVisibility(View.VISIBLE);
			
			// The maximum counts every page, empty ones included, since the uploader advances
			// secondary progress for each page it passes.
			progressbar.setMax(album.getPageArray().size());
			// The text counts against filled pages only, because just those produce uploads for
			// the checker to confirm.
			progressText.setText( String.format(getString(R.string.bezig_met_uploaden_foto_s_van_s), 0, album.getFilledPageCount()) );
			
			// Both callbacks run on the checker thread: progress goes out through publishProgress,
			// and UI changes through runOnUiThread.
			iChecker = new ImageChecker( new XMLRPCMethodActionListener(){
				@Override
				public void progressUpdated(int progress) {
					publishProgress( progress );
				}

				@Override
				public void callFinished(boolean result) {
					if(result){
						Log.i("iChecker", "all images checked!");
						// Set only when every queued id reached STATUS_COMPLETE; this is what lets
						// the order buttons start FinishOrder.
						can_order = true;
						
						// Marking the buttons selected shows they are now active.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								place_order.setSelected(true);
								place_order_top.setSelected(true);
							}
						});
					} else {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(ActPlaceOrder.this, R.string.er_ging_helaas_iets_mis_tijdens_het_uploaden_controleer_je_internetverbinding_en_probeer_het_opnieuw_, Toast.LENGTH_LONG).show();
								finish();
							}
						});
					}
				}
			});
			iChecker.start();
			
		}
			
		/**
		 * Runs when the loop ends, even if the checker is still confirming uploads, so the buttons
		 * can show while can_order is still false.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			findViewById(R.id.progressbar_wrapper).setVisibility(View.GONE);
			place_order_top.setVisibility(View.VISIBLE);
			
			// On failure the screen closes, and the checker is told to stop once it has drained
			// its queue.
			if(!result){
				// The upload ended early, so the checker is told to stop after what it holds.
				iChecker.StopAfterQueue(true);
				Toast.makeText(ActPlaceOrder.this, R.string.er_ging_helaas_iets_mis_tijdens_het_uploaden_controleer_je_internetverbinding_en_probeer_het_opnieuw_, Toast.LENGTH_LONG).show();
				finish();
			}
		}

		/**
		 * Walks every page in order, rendering and uploading each filled one with the session id.
		 * Each accepted upload id is handed to the checker. Any render, upload or parse failure
		 * returns false at once; on success the checker is told to stop once its queue is empty.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
		
			int i = 0;
			// A copy: getFilledPageCount below sorts the album's list, which would end this loop.
			for(Page p : new ArrayList<Page>(album.getPageArray())) {
				// Cancellation is seen only between pages.
				if(isCancelled()) break;
				
				// A new map per page, since the uploader receives it with each call.
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("folder_id", "0");
				parameters.put("upload_session_id", session_id);

				// If no photo is set, progress is updated with no rendering or uploading required
				if(TextUtils.isEmpty(p.getPhotoURL())) {
					// Empty pages still advance i, so i stays the page's index in the album.
					publishProgress(-1, i++);
					continue;
				}
				
				// Format the bitmap
				Bitmap b;
				// Index 0 is always rendered as a cover; the last filled index is too when it is
				// odd. For example, with 10 filled pages index 9 is a cover, while with 9 filled
				// pages index 8 is not, which matches createProject taking a back cover only for
				// an even picture count.
				if(i == 0 || (i == (album.getFilledPageCount()-1) && i % 2 != 0)) {
					b = p.getCoverForUpload( getCoverSize() );
				} else {
					b = p.getPhotoForUpload();
				}
				
				if(b == null) return false;
				
				// Upload image
				String response = HttpFileUploader.upload(b, "http://upload.example/uploader/uploader.php", parameters);
				// The bitmap is recycled right after upload to free its pixels before the next
				// page is rendered.
				b.recycle();
				System.gc();
				System.gc();
				
				try {
					// Waits a second after each upload before the next page.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// An empty response counts as a failed upload and stops the whole run.
				if(TextUtils.isEmpty(response)) {	
					return false;
				} else {
					try {
						// The reply is XML, read into UploadMessage in Simple's non-strict mode,
						// so elements it doesn't map are ignored.
						Serializer simple = new Persister();
						UploadMessage message = simple.read(UploadMessage.class, new StringReader(response), false);
						
						// Only UPLOAD_OK hands the id to the checker; any other status ends the
						// run.
						if(message.status.equals("UPLOAD_OK")){
							iChecker.add(message.photo.upload_id);
						} else {
							return false;
						}
					} catch (Exception e) {
						return false;
					}
				}
				
				publishProgress(-1, i++);
			}
			
			// Lets the checker finish the ids already queued and then report; without this its
			// loop would keep waiting for new ids.
			iChecker.StopAfterQueue(true);
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate( Integer... values ) {
			// Two shapes arrive. (-1, n) comes from the uploader, and n sets the secondary
			// progress. (n) comes from the checker as the confirmed count; after three
			// confirmations with 10 filled pages, the text reads 3 of 10.
			if(values.length==0) return;
			
			if(values[0] == -1){
				progressbar.setSecondaryProgress(values[1]);
			} else {
				progressbar.setProgress(values[0]);
				progressText.setText( String.format(getString(R.string.bezig_met_uploaden_foto_s_van_s), values[0], album.getFilledPageCount()) );
			}
		}
	}
	
    
	/**
	 * Lets the checker report to ImageUploader without knowing it; both methods are called from
	 * the checker thread.
	 */
	interface XMLRPCMethodActionListener {
		void callFinished(boolean result);
		void progressUpdated(int progress);
	}

	/**
	 * A background thread that polls the server for each queued upload id until it reports
	 * STATUS_COMPLETE. Confirmed uploads are added to _pictures in queue order, and the outcome is
	 * reported through the callback once the queue is drained after StopAfterQueue.
	 */
	class ImageChecker extends Thread {
		/**
		 * Number of status polls per id before it counts as failed.
		 */
		private static final int MAX_ATTEMPTS = 5;
		
		/**
		 * A ConcurrentLinkedQueue, so the uploader thread can offer ids while this thread polls
		 * them.
		 */
		private Queue<String> queue;
		private XMLRPCMethodActionListener callback;
		
		/**
		 * Volatile because it is set from the uploader and UI threads and read in this thread's
		 * loop.
		 */
		private volatile boolean stopping = false;
		/**
		 * Count of confirmed uploads, sent as progress after each one.
		 */
		private int numchecked = 0;
		
		public ImageChecker(XMLRPCMethodActionListener cb) {
			callback = cb;
			queue = new ConcurrentLinkedQueue<String>();
			stopping = false;
		}
		
		/**
		 * Processes ids strictly in queue order, so _pictures ends in the same order the pages
		 * were uploaded.
		 */
		public void run() {
			boolean allsuccess = true, success;
			StringBuilder b = new StringBuilder();
			
			// Loops until stopping is set and the queue is empty; when the queue is empty but not
			// stopping, it sleeps 2 seconds and checks again.
			while(true){
				// Both must hold, so ids queued before the stop request are still checked.
				if(stopping && queue.isEmpty()){
					break;
				}
				
				if(queue.isEmpty()) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) { }
					continue;
				}
				
				// Each id gets its own retry budget.
				success = false;
				int attempts = 0;
				String id = queue.poll();
				// A status other than complete costs an attempt and a 1 second wait; an
				// XMLRPCException costs an attempt with no wait; an InterruptedException from the
				// wait costs nothing more.
				while(!success && attempts < MAX_ATTEMPTS){
					try {
						// Gives a map with "status", "rawURL", "width" and "height"
						Object response = client.callEx("getUploadStatus", new Object[]{ id });
						
						@SuppressWarnings("unchecked")
						HashMap<String, String> resp = (HashMap<String, String>)response;
						// Any status other than STATUS_COMPLETE counts as not finished yet.
						if(resp.get("status").equals("STATUS_COMPLETE")){
							success = true;
						} else {
							success = false;
						}
						
						if(!success){
							attempts++;
							Thread.sleep(1000);
							Log.i("iChecker", String.format("getUploadStatus(%s) failed %s time(s)", id, attempts ));
						} else {
							numchecked++;
							// _pictures gets one entry per confirmed upload, and an id that fails
							// all attempts leaves no entry.
							_pictures.add( new Pic(resp.get("rawURL"), resp.get("width"), resp.get("height")) );
							
							Log.i("iChecker", String.format("%s", resp.get("rawURL")) );
							
							b.append("<img src='"+resp.get("rawURL")+"' width='300px' height='200px' padding='10px' />");
							
							callback.progressUpdated(numchecked);
						}
						
					} catch (XMLRPCException e) {
						attempts++;
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// A failed id marks the whole run as failed, but the loop goes on checking the
				// remaining ids.
				if(!success)
					allsuccess = false;
			}
			
			// Called exactly once, after the loop exits.
			callback.callFinished(allsuccess);
		}
		
		/**
		 * Called from the uploader thread for each accepted upload.
		 */
		public void add(String id) {
			queue.offer(id);
		}
		
		/**
		 * Passing true lets the run loop exit once the queue is empty.
		 */
		public void StopAfterQueue(boolean b) {
			Log.i("iChecker", String.format("stop == %s", b));
			stopping = b;
		}
	}
	
	
	/**
	 * Builds the filled project, saves it with saveProject and, on success, opens the
	 * order-completion page for the saved project in ActWebView with the session cookie.
	 */
	class FinishOrder extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ActPlaceOrder.this, "", getString(R.string.bezig_album_samen_te_stellen), true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			
			if(result){
				// The project id from saveProject goes into the URL, and the query flag differs
				// between tablet and phone layouts.
				Intent i = new Intent(ActPlaceOrder.this, ActWebView.class);
				if(isTablet()) {
					i.putExtra("url",  String.format("http://www.shop.example/fertigstellung-auftrag/?ipad=true&project_id=%s&android=true", project_id) );
				} else {
					i.putExtra("url", String.format("http://www.shop.example/fertigstellung-auftrag/?mobile=true&project_id=%s&android=true", project_id));

				}
				i.putExtra("shopping", true);
				// Passes the XML-RPC session cookie so the web view continues the same server
				// session.
				i.putExtra("cookie", client.getCookieString());
				
				startActivityForResult(i, CLOSEME);
				Tracker.trackEvent("Album", "Order finish", getApplicationContext());
				
				// This screen reports success and closes right after launching the web view.
				ActPlaceOrder.this.setResult(RESULT_OK);
				ActPlaceOrder.this.finish();
			} else {
				Toast.makeText(ActPlaceOrder.this, R.string.er_ging_helaas_iets_mis_tijdens_het_uploaden_controleer_je_internetverbinding_en_probeer_het_opnieuw_, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
	    public boolean isTablet() {
			boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
			return (xlarge || large);
	    }
		
		/**
		 * Empty until doInBackground parses the saveProject response.
		 */
		String project_id = "";
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread and reads _pictures, which the checker has finished filling
			// by the time can_order is true.
			HashMap<String, Object> filledInProject = createProject();
			
			// The same template path that getProject loaded, sent with the filled document.
			Object[] XMLRPCparams = {"/projects/product-41-0/template-booklet_3x2.xml", filledInProject};
			
			// Stays null on XMLRPCException, which leads to the failure branch.
			Object respons = null;
			try {
				respons = client.callEx("saveProject", XMLRPCparams);
				
			} catch (XMLRPCException e) {
				e.printStackTrace();
			}

			if(respons != null){
				// Keeps the response text from index 18 up to, but not including, its last
				// character.
				project_id = respons.toString().substring(18, respons.toString().length()-1);
				return true;
			}
			
			return false;
		}
    }
    
    /**
     * When ActWebView returns RESULT_OK for CLOSEME, that result is passed up and this screen
     * closes; other results are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {                     
        if (requestCode == CLOSEME) {
        	if (resultCode == RESULT_OK) {         	
        		setResult(RESULT_OK);
        		finish();
        		return; 
            }     
        }     
    } 

}
