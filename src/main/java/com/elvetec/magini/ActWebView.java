package com.elvetec.magini;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.elvetec.magini.de.R;

public class ActWebView extends SherlockActivity {
    private WebView webview;
    private String url;
    private boolean shopping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, and the spinner stays
        // hidden until the first page starts loading.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.act_webview);
        this.setSupportProgressBarIndeterminateVisibility(false);
        webview = (WebView) findViewById(R.id.webview);
        if (getIntent().getExtras() == null)
            finish();
        url = getIntent().getStringExtra("url");
        shopping = getIntent().getBooleanExtra("shopping", false);
        String cookie = getIntent().getStringExtra("cookie");

        if (!TextUtils.isEmpty(cookie)) {
            // Only the text before the first "|" is used as the cookie, so "abc|xyz" sets "abc";
            // the pipe is escaped because split takes a regular expression.
            new WebViewTask(cookie.split("\\|")[0]).execute();
        } else {
            new WebViewTask("").execute();
        }

        Tracker.trackView(String.format("Webview: %s", url), getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Log.i("URL", url);

        // Pins the orientation the screen had on entry; the sensor variants still allow a
        // 180-degree flip but never a switch between portrait and landscape.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Runs once per screen: cookie reset in onPreExecute, a pause off the UI thread, then cookie,
     * settings and page load back on the UI thread in onPostExecute.
     */
    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
        CookieManager cookieManager;
        String sessionCookie;

        public WebViewTask(String cookie) {
            this.sessionCookie = cookie;
        }

        @Override
        protected void onPreExecute() {
            // createInstance has to run before CookieSyncManager.getInstance, which onPostExecute
            // calls to sync.
            CookieSyncManager.createInstance(ActWebView.this);
            cookieManager = CookieManager.getInstance();
            if (!TextUtils.isEmpty(sessionCookie)) {
                Log.i("Cookie", "removed");
                // Session cookies are cleared only when a replacement will be set, so an empty
                // cookie leaves the existing session in place.
                cookieManager.removeSessionCookie();
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            // The only work here is a one-second delay before the page load; onPostExecute does
            // not read the returned value.
            SystemClock.sleep(1000);
            return false;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(Boolean result) {

            if (!TextUtils.isEmpty(sessionCookie)) {
                // The same cookie is stored for the http and https bases so it is sent whichever
                // scheme the pages use.
                cookieManager.setCookie(Constants.MAGINI_COOKIE_BASE, sessionCookie);
                cookieManager.setCookie(Constants.MAGINI_COOKIE_BASE_2, sessionCookie);
                CookieSyncManager.getInstance().sync();
            }

            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setBuiltInZoomControls(false);
            // The client is attached before loadUrl so the first page already gets the spinner and
            // the link handling.
            webview.setWebViewClient(new CustomWebViewClient());
            webview.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through pages visited in this view; only with no history left does the
        // activity close and slide out.
        if (webview.canGoBack())
            webview.goBack();
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the item whose title matches the action bar title is handled, and true is returned
        // even for other items.
        if (item.getTitle().equals(getSupportActionBar().getTitle())) {
            if (webview.canGoBack())
                webview.goBack();
            else {
                finish();
                overridePendingTransition(R.anim.in_left, R.anim.out_right);
            }
        }
        return true;
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("magini://") && shopping) {
                setResult(RESULT_OK);
                finish();
            } else {
                webview.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setSupportProgressBarIndeterminateVisibility(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view,
                                  String url, Bitmap favicon) {
            setSupportProgressBarIndeterminateVisibility(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // No credentials are kept, so the request is cancelled rather than left waiting.
            handler.cancel();
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // A page with a certificate error is not loaded.
            handler.cancel();
        }
    }
}
