/*
 * Shared size limits, page and service addresses and the 3:2 upload aspect ratio.
 */
package com.elvetec.magini;

import android.graphics.Rect;

public class Constants {
    /**
     * isBigEnough uses MIN_HEIGHT x MIN_WIDTH only as a minimum pixel count, not as a minimum for
     * each side.
     */
    public static final int MIN_HEIGHT = 600;
    public static final int MIN_WIDTH = 900;
    /**
     * Widest bounds checkPhoto derives from a file header; wider images are fitted to it.
     */
    public static final int MAX_WIDTH = 1200;
    public static final int MAX_PAGES_FOR_ORDER = 100;
    public static final int MIN_PAGES_FOR_ORDER = 20;
    public static final String MAGINI_INFO_IPHONE = "http://www.photobook.example/app/magini/?mobile=true";
    public static final String MAGINI_INFO_IPAD = "http://www.photobook.example/app/magini/?ipad=true";
    /**
     * The %s is filled with a project id through String.format.
     */
    public static final String MAGINI_PAY_IPHONE = "http://www.photobook.example/fertigstellung-auftrag/?mobile=true&project_id=%s&android=true";
    public static final String MAGINI_PAY_IPAD = "http://www.photobook.example/fertigstellung-auftrag/?ipad=true&project_id=%s&android=true";
    public static final String MAGINI_UPLOADER = "http://upload.printservice.example/uploader/uploader.php";
    /**
     * ActWebView sets the session cookie on both this base and the https one.
     */
    public static final String MAGINI_COOKIE_BASE = "http://www.photobook.example";
    public static final String MAGINI_COOKIE_BASE_2 = "https://www.photobook.example";
    public static final String MAGINI_XMLRPCSERVER = "http://www.photobook.example/xmlrpc/server.php";
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Only its size matters: width 3 over height 2 gives the 1.5 ratio.
     */
    public static final Rect ratioRect = new Rect(0, 0, 3, 2);
}
