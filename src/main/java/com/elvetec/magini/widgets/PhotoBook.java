/*
 * Shows album pages as a two-page book spread and animates turning a sheet by rotating it around
 * the spine with a 3D camera. Dragging sets a rotation angle in proportion to the finger's travel.
 * On release a background thread either springs the sheet back or finishes the turn, while a fast
 * enough fling starts a thread that completes it outright; both step the shared angle by 2 degrees
 * every 5 ms and move currentPage once the sheet passes ±180. Spread 1 holds only page 0 on the
 * right, and spread n holds list positions 2n-3 and 2n-2. Photos live in an eight-slot cache
 * around the current spread, refilled on a background thread after each page change.
 */
package com.elvetec.magini.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvetec.magini.ImageLoader;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoBook extends View implements View.OnTouchListener {

    private static final String TAG = "PhotoBook";
    /**
     * Paddings and book depths are density-independent units multiplied by metrics.density before
     * use; landscape or portrait is picked from the R.bool.landscape resource.
     */
    private static final int PADDING_LANDSCAPE = 20;
    private static final int PADDING_PORTRAIT = 10;
    private static final int BOOKDEPTH_LANDSCAPE = 15;
    private static final int BOOKDEPTH_PORTRAIT = 10;
    /**
     * Milliseconds between animation frames; at 2 degrees per frame a full 180-degree turn takes
     * 90 frames, about 450 ms plus drawing time.
     */
    private static final int ANIMATION_PAUSE = 5;
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, that
     * completes a turn without dragging past halfway.
     */
    private static final int SWIPE_THRESHOLD = 500;
    private static final int MAX_PHOTOS_IN_CACHE = 8;
    /**
     * Cached photos are requested at 600 by 400 pixels whatever the view size, unlike cache
     * misses, which use getPhotobounds.
     */
    private static final int CACHE_PHOTO_SIZE = 600;
    private static final int ANGLE_PER_ANIMATION_FRAME = 2;
    /**
     * Lift in dp of the spread above the vertical centre; onDraw uses the same lift for the
     * rotation pivot so the turning sheet lines up with the page rects.
     */
    private static final int paddingBottom = 40;
    /**
     * Parallel arrays: slot i holds the bitmap for the list position in cacheIndex[i]; -1 marks a
     * free slot, and a freed slot may still reference its old bitmap until reused.
     */
    private Bitmap[] cachePhotos = new Bitmap[MAX_PHOTOS_IN_CACHE];
    private int[] cacheIndex = new int[MAX_PHOTOS_IN_CACHE];
    {
        // Every slot starts free (-1); 0 would claim page 0 without a bitmap.
        Arrays.fill(cacheIndex, -1);
    }
    private DisplayMetrics metrics;
    /**
     * True when the finger moves left, turning forward to the next spread; the angle then runs
     * from 0 to -180, and from 0 to 180 when turning back.
     */
    private boolean slidingLeft;
    /**
     * Page rectangles for the two halves of the spread, built in onSizeChanged; drawing and tap
     * detection both need them.
     */
    private Rect left;
    private Rect right;
    private AfterResize afterResizeListener;
    /**
     * Set while a release or fling thread owns the sheet; onTouch drops every event until that
     * thread clears it, and volatile lets the UI thread see the reset.
     */
    private volatile boolean alreadyAnimating;
    private int width;
    private int height;
    /**
     * Signed horizontal drag since ACTION_DOWN, positive to the right; onFling reuses the last
     * value to decide the direction.
     */
    private float distance;
    /**
     * Drag distance in pixels that maps to 90 degrees of rotation, equal to one page width.
     */
    private int pageTurnTravelDistance;
    private boolean debug;

    private GestureDetector swipeDetector;
    private ImageLoader iLoader;
    private Matrix matrix;
    /**
     * True while the sheet is lifted by a nonzero drag angle; onDraw then shows the pages under
     * the sheet instead of the resting spread.
     */
    private boolean pageTurning;
    /**
     * Set once the angle passes 90 degrees in the direction of travel; from then on the sheet
     * shows its back page and a release completes the turn.
     */
    private boolean overHalf;
    private OnPageClickedListener onPageClickedListener;
    /**
     * List position of the first page of the current spread, rewritten by onDraw, checkCache and
     * fillCache: 0 on spread 1, otherwise currentPage*2-3.
     */
    private int index;
    /**
     * Runs on its own thread after ACTION_UP: below halfway it turns the sheet back toward 0, past
     * halfway it continues to ±180 and then moves currentPage by one. Example: released at -48
     * while sliding left, it adds 2 per frame through 0 and stops at 2, about 25 frames, then
     * resets the angle to 0.
     */
    private Runnable finishTurn = new Runnable() {

        @Override
        public void run() {
            boolean doIt = true;
            while (doIt) {
                if(slidingLeft == false && overHalf == false) {
                    angle = angle - ANGLE_PER_ANIMATION_FRAME;
                    if(angle < 0) {
                        doIt = false;
                    }
                } else if(slidingLeft == true && overHalf == false) {
                    angle = angle + ANGLE_PER_ANIMATION_FRAME;
                    if(angle > 0) {
                        doIt = false;
                    }
                } else if(slidingLeft == true && overHalf == true) {
                    angle = angle - ANGLE_PER_ANIMATION_FRAME;
                    if(angle < -180) {
                        doIt = false;
                    }
                }
                else if(slidingLeft == false && overHalf == true) {
                    angle = angle + ANGLE_PER_ANIMATION_FRAME;
                    if(angle > 180) {
                        doIt = false;
                    }
                } else {
                    doIt = false;
                }


                // The stopping iteration also resets every turn flag, so the postInvalidate below
                // draws the resting spread, and the cache refresh sees the new currentPage.
                if(doIt == false) {
                    if(overHalf) {
                        if(slidingLeft) {
                            currentPage = currentPage + 1;
                        } else {
                            currentPage = currentPage - 1;
                        }
                    }

                    angle = 0;
                    startPoint = 0;
                    pageTurning = false;
                    overHalf = false;
                    alreadyAnimating = false;
                    loadExtraPhotosInCache();
                }

                postInvalidate();
                try {
                    Thread.sleep(ANIMATION_PAUSE);
                } catch (InterruptedException e) {
                }
            }
            postInvalidate();
        }
    };
    private Album album;
    /**
     * Started by onFling; unlike finishTurn it always drives the sheet away from 0, setting
     * overHalf when the angle crosses ±90 and stopping past ±180, so a fling from any drag angle
     * ends on the next or previous spread.
     */
    private Runnable pageTurn = new Runnable() {
        public void run() {
            boolean doIt = true;
            while (doIt) {
                if(slidingLeft == false && overHalf == false) {
                    angle = angle + ANGLE_PER_ANIMATION_FRAME;
                    if(angle > 90) {
                        overHalf = true;
                    }
                } else if(slidingLeft == true && overHalf == false) {
                    angle = angle - ANGLE_PER_ANIMATION_FRAME;
                    if(angle < -90) {
                        overHalf = true;
                    }
                } else if(slidingLeft == true && overHalf == true) {
                    angle = angle - ANGLE_PER_ANIMATION_FRAME;
                    if(angle < -180) {
                        doIt = false;
                    }
                }
                else if(slidingLeft == false && overHalf == true) {
                    angle = angle + ANGLE_PER_ANIMATION_FRAME;
                    if(angle > 180) {
                        doIt = false;
                    }
                } else  {
                    doIt = false;
                }

                // The loop can only end in an overHalf branch, so this reset and the release of
                // alreadyAnimating run whenever a fling turn completes.
                if(doIt == false) {
                    if(overHalf) {
                        if(slidingLeft) {
                            currentPage = currentPage + 1;
                        } else {
                            currentPage = currentPage - 1;
                        }

                        angle = 0;
                        startPoint = 0;
                        pageTurning = false;
                        overHalf = false;
                        loadExtraPhotosInCache();
                        alreadyAnimating = false;
                    }
                }

                postInvalidate();
                try {
                    Thread.sleep(ANIMATION_PAUSE);
                } catch (InterruptedException e) {
                }
            }
            postInvalidate();
        }
    };
    private int leftPageIndex;
    private int rightPageIndex;

    public PhotoBook(Context context) {
        super(context);
    }

    public PhotoBook(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoBook(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private List<Page> pages = new ArrayList<Page>();

    /**
     * The detector, loader and matrix are created only here, so a view built in code through the
     * constructors alone leaves them null, while onTouch, getCachePhoto and the sheet drawing all
     * use them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        swipeDetector = new GestureDetector(new SwipeDetector());
        iLoader = new ImageLoader(getContext(), ImageLoader.ImageType.ALBUM);
        matrix = new Matrix();

    }

    public void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public void setOnPageClickedListener(OnPageClickedListener listener) {
        this.onPageClickedListener = listener;
    }

    public void setAfterResizeListener(AfterResize listener) {
        this.afterResizeListener = listener;
    }

    /**
     * Replaces the page list without touching the cache, so slots may still hold bitmaps keyed to
     * positions in the old list until checkCache or clearCache runs.
     */
    public void setData(List<Page> data) {
        this.pages = data;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private Paint debugPainter = new Paint();
    private Paint backgroundPainter = new Paint();
    private Paint backgroundStrokePainter = new Paint();
    private Path path = new Path();
    private int angle = 0;
    /**
     * One-based spread number, from 1 to getMaxPage(); spread 1 is the cover alone on the right.
     */
    private int currentPage = 1;
    private Camera camera = new Camera();
    private float startPoint;

    /**
     * Jumps one spread forward without animation; currentPage <= size/2 equals currentPage <
     * getMaxPage(), so with 7 pages the jump is allowed from spread 3 but not from 4.
     */
    public void nextPage() {
        if(pages != null && currentPage <= (pages.size() / 2)) {
            currentPage = currentPage + 1;
            loadExtraPhotosInCache();
            invalidate();
        }
    }

    public void previousPage() {
        if(pages != null && currentPage > 1) {
            currentPage = currentPage - 1;
            loadExtraPhotosInCache();
            invalidate();
        }
    }

    /**
     * Spreads before the current one, which sets the thickness of the left stack.
     */
    private int getLeftPages() {
        return currentPage - 1;
    }

    /**
     * Spreads after the current one; with 7 pages (4 spreads) on spread 3 this is 4-2-1 = 1.
     */
    private int getRightPages() {
        return getMaxPage() - getLeftPages() - 1;
    }

    /**
     * Each page is half the width minus two paddings and two thirds as tall, centred vertically
     * and then lifted. Example: width 1280, height 800, density 2, landscape gives padding 40,
     * page 560 by 372 (560/3 = 186, times 2), top 400-186-80 = 134, so left is (80,134,640,506)
     * and right (640,134,1200,506), meeting at the centre line.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;

        // getPadding reads metrics.density, so setMetrics must have run before the first size
        // change; the null check below only guards the lift.
        int p = getPadding();
        int pW = width / 2 - (2 * p);
        int pH = pW / 3 * 2;
        int lLeft = width / 2 - pW;
        int rLeft = width / 2;
        int top = (height / 2) - (pH / 2);

        if(metrics != null) {
           top-=(int)(paddingBottom*metrics.density);
        }

        left = new Rect(lLeft, top, lLeft + pW, top + pH);
        right = new Rect(rLeft, top, rLeft + pW, top + pH);

        pageTurnTravelDistance = left.width();

        // init attaches the touch listener, so touches are only handled after the first size
        // change.
        init();
        loadExtraPhotosInCache();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns the cached bitmap for a list position by scanning the slots; on a miss it loads the
     * photo on the calling thread, the UI thread when onDraw calls it, at getPhotobounds() size
     * and without storing it. If the loader returns null the page's own photo is used after
     * setting its bounds, and that may also be null.
     */
    private Bitmap getCachePhoto(int index) {
        Bitmap ret;
        for(int i = 0; i < cachePhotos.length; i++) {
            if(cacheIndex[i] == index) {
                return cachePhotos[i];
            }
        }

        ret = iLoader.GetImage(pages.get(index).getPhotoURL(), pages.get(index).getRotation(), getPhotobounds());

        if(ret == null) {
            pages.get(index).setBounds(getPhotobounds());
            ret = pages.get(index).getPhoto();
        }

        return ret;
    }

    /**
     * Starts a new thread per call; checkCache is synchronized, so overlapping refreshes run one
     * after another.
     */
    public void loadExtraPhotosInCache() {
        new Thread(new Runnable() {

            public void run() {
                checkCache();
            }
        }).start();
    }

    // Keeps the cache filled with the pages around the current spread, dropping entries outside that range.
    public synchronized void checkCache() {
        // The window starts three positions before the spread and spans eight, clamped to the
        // list; eind is exclusive. On spread 4 index is 5, so positions 2 to 9 are wanted, and
        // with 7 pages the end clamps to 7, giving 2 to 6.
        int start, eind;

        if(currentPage == 1) {
            index = 0;
        } else {
            index = (currentPage * 2)-3;
        }

        start = index - 3;

        if (start < 0) {
            start = 0;
        }

        eind = start + MAX_PHOTOS_IN_CACHE;

        if (eind > pages.size()) {
            eind = pages.size();
        }

        List<Integer> items = new ArrayList<Integer>();
        List<Integer> alreadyAdded = new ArrayList<Integer>();

        for (int i = start; i < eind; i++) {
            items.add(i);
        }

        // First pass keeps and records slots whose position is still wanted and marks every other
        // slot free.
        for(int i = 0; i < cacheIndex.length; i++) {
            int cached = cacheIndex[i];
            boolean found = false;
            for(int index : items) {
                if(cached == index) {
                    found = true;
                    alreadyAdded.add(index);
                }
            }

            if(found == false) {
                cacheIndex[i] = -1;
            }
        }

        // The remaining wanted positions then go into free slots in slot order; a position with no
        // free slot is skipped.
        items.removeAll(alreadyAdded);

        for(int index : items) {
            int whereToPut = -1;
            for(int i = 0; i < cacheIndex.length; i++) {
                if(cacheIndex[i] == -1) {
                    whereToPut = i;
                    break;
                }
            }

            if(whereToPut != -1) {
                putInCache(index, whereToPut);
            }
        }
    }

    /**
     * Reloads a page into the slot it already occupies, so a changed rotation shows up; a page not
     * in the cache is left for the next fill.
     */
    public void reloadCachePosition(int index) {
        int pos = -1;
        for (int i = 0; i < cacheIndex.length; i++) {
            if (cacheIndex[i] == index) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            putInCache(index, pos);
        }
    }

    /**
     * Loads the window synchronously on the calling thread, starting two positions before the
     * spread instead of three, and writes slots 0, 1, 2 and so on without looking at their old
     * contents; slots beyond the window keep their previous entries. Example: on spread 3 index is
     * 3, so up to eight positions from 1 go into slots 0 to 7.
     */
    public void fillCache() {
        if(currentPage == 1) {
            index = 0;
        } else {
            index = (currentPage * 2) - 3;
        }
        int start = index - (MAX_PHOTOS_IN_CACHE / 4);

        if (start < 0) {
            start = 0;
        }

        int eind = start + MAX_PHOTOS_IN_CACHE;
        if (eind > pages.size()) {
            eind = pages.size();
        }

        int index = 0;
        for (int i = start; i < eind; i++) {
            putInCache(i, index);
            index++;

        }
    }

    /**
     * Loads at the fixed cache size, falling back to the page's own photo; the slot is only
     * claimed when a bitmap is obtained, so a failed load leaves it as it was.
     */
    private void putInCache(int toCache, int index) {
        Bitmap b = iLoader.GetImage(pages.get(toCache).getPhotoURL(),
                pages.get(toCache).getRotation(), getCachePhotoSize());

        if(b == null) {
            pages.get(toCache).setBounds(getPhotobounds());
            b = pages.get(toCache).getPhoto();
        }

        if(b != null) {
            cacheIndex[index] = toCache;
            cachePhotos[index] = b;
        }
    }

    /**
     * Spread count: the cover plus one per two pages, so 7 pages give 4 and 8 pages give 5, the
     * last spread then holding position 7 alone on the left.
     */
    private int getMaxPage() {
        return (pages.size()/2)+1;
    }

    /**
     * Draws the book edges, then the flat pages, then the turning sheet through a camera matrix.
     * leftPageIndex and rightPageIndex record what lies flat so ACTION_UP can map a tap to a page,
     * with -1 for an empty side.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        leftPageIndex = -1;
        rightPageIndex = -1;

        drawBackground(canvas);

        // At rest only page 0 is shown on the right; while turning forward the right shows
        // position 2, the right page of spread 2, under the lifting cover.
        if(currentPage == 1) {
            index = 0;
            if(angle == 0 || pageTurning == false) {
                leftPageIndex = -1;
                rightPageIndex = index;
            } else if(pages.size() > index + 2) {
                rightPageIndex = index + 2;
            }

            if (pageTurning == false || angle == 0) {
                rightPageIndex = index;
            }

            if(pages.size() > 0 && rightPageIndex >= 0)
                pages.get(rightPageIndex).onDraw(canvas, right, getCachePhoto(rightPageIndex));
        }
        else {
            // Spread n shows positions 2n-3 and 2n-2, so spread 3 shows 3 and 4; a side past the
            // end of the list is skipped.
            index = (currentPage * 2) - 3;

            if (pageTurning == false) {
                leftPageIndex = index;
                rightPageIndex = index + 1;

                if(pages.size() > leftPageIndex)
                    pages.get(leftPageIndex).onDraw(canvas, left, getCachePhoto(leftPageIndex));
                if(pages.size() > rightPageIndex)
                    pages.get(rightPageIndex).onDraw(canvas, right, getCachePhoto(rightPageIndex));
            } else {
                if (angle != 0 && pageTurning == true) {
                    // Turning forward, the left page stays and the right shows index+3, the right
                    // page of the next spread, because the sheet carries index+1 and index+2; on
                    // spread 2 that is pages 1 and 4.
                    if(slidingLeft) {
                        leftPageIndex = index;
                        rightPageIndex = index + 3;

                        if(pages.size() > leftPageIndex)
                            pages.get(leftPageIndex).onDraw(canvas, left, getCachePhoto(leftPageIndex));
                        if(pages.size() > rightPageIndex)
                            pages.get(rightPageIndex).onDraw(canvas, right, getCachePhoto(rightPageIndex));
                    } else {
                        // Turning back, the left shows index-2, the previous spread's left page,
                        // and the right keeps index+1; on spread 3 that is pages 1 and 4 while the
                        // sheet carries 3 in front and 2 behind.
                        leftPageIndex = index - 2;
                        rightPageIndex = index + 1;

                        if(leftPageIndex > 0)
                            pages.get(leftPageIndex).onDraw(canvas, left, getCachePhoto(leftPageIndex));
                        if(pages.size() > rightPageIndex)
                            pages.get(rightPageIndex).onDraw(canvas, right, getCachePhoto(rightPageIndex));
                    }
                }
            }
        }

        // Past halfway the back face is visible, so 180 is added or removed to bring the angle
        // into -90..90 and draw the page unmirrored; -120 while sliding left becomes 60.
        if(angle != 0) {
            camera.save();

            int angleForMatrix = angle;

            if(overHalf == true) {
                if(slidingLeft == true) {
                    angleForMatrix = angle + 180;
                }

            }

            if(overHalf == true) {
                if(slidingLeft == false) {
                    angleForMatrix = angle - 180;
                }

            }

            camera.rotateY(angleForMatrix);
            camera.getMatrix(matrix);
            camera.restore();

            // The pivot is the spine at the spread's centre, lifted like the page rects. Because
            // canvas.setMatrix replaces the canvas transform, the offsets add back the view's
            // screen position from its left margin and from the screen height less its height and
            // bottom margin; this needs RelativeLayout layout params and non-null metrics.
            int cX = width/2;
            int cY = (height / 2) - (int)(paddingBottom*metrics.density);

            int xOffset = ((RelativeLayout.LayoutParams)getLayoutParams()).leftMargin;
            int yOffset =  (metrics.heightPixels - (height + (((RelativeLayout.LayoutParams)getLayoutParams()).bottomMargin)));

            matrix.preTranslate(-cX,-cY);
            matrix.postTranslate(cX + xOffset, cY + yOffset);

            Matrix oM = canvas.getMatrix();
            canvas.setMatrix(matrix);

            // Forward, the front is the current right page and the back the next left page;
            // backward, the front is the current left page and the back the previous right page.
            // On the cover the sheet is page 0 with page 1 behind it.
            if(overHalf == false) {
                if (slidingLeft == true) {
                    if(currentPage == 1) {
                        pages.get(index).onDraw(canvas, right, angleForMatrix, getCachePhoto(index));
                    } else {
                        pages.get(index + 1).onDraw(canvas, right, angleForMatrix,getCachePhoto(index + 1));
                    }
                } else {
                    pages.get(index).onDraw(canvas, left, angleForMatrix, getCachePhoto(index));
                }
            } else {
                if (slidingLeft == true) {
                    if(currentPage == 1) {
                        pages.get(index + 1).onDraw(canvas, left, angleForMatrix,getCachePhoto(index + 1));
                    } else {
                        pages.get(index + 2).onDraw(canvas, left, angleForMatrix,getCachePhoto(index + 2));
                    }
                } else {
                    pages.get(index - 1).onDraw(canvas, right, angleForMatrix,getCachePhoto(index - 1));
                }
            }

            // Restoring the saved matrix keeps the debug overlay in view coordinates.
            canvas.setMatrix(oM);
        }

        if (isDebug()) {
            canvas.drawLine(0, height / 2, width, height / 2, debugPainter);
            canvas.drawLine(width / 2, 0, width / 2, height, debugPainter);
            canvas.drawText(String.format("%s angle", angle), 30, 100, debugPainter);
            canvas.drawText(String.format("%s distance", distance), 30, 120, debugPainter);
            canvas.drawText(String.format("Current page: %s / %s", currentPage, ((pages.size() / 2) + 1)), 30, 140, debugPainter);
            canvas.drawText(String.format("Over half: %s", overHalf), 30, 160, debugPainter);
        }
    }

    /**
     * Draws the pages beneath each side as a filled, outlined shape shifted down and outward from
     * the page rect, thicker with more spreads on that side. Example: portrait at density 2 gives
     * depth 20; with 4 spreads on spread 3 the left shift is 20/4*(2-1) = 5 and the right
     * 20/4*(1-1) = 0.
     */
    private void drawBackground(Canvas canvas) {
        float depth;
        if(getContext().getResources().getBoolean(R.bool.landscape)) {
                depth = BOOKDEPTH_LANDSCAPE * metrics.density;
        } else {
                depth = BOOKDEPTH_PORTRAIT * metrics.density;
        }


        float leftBookDepth = (depth / getMaxPage()) * (getLeftPages()-1);
        float rightBookDepth = (depth / getMaxPage()) * (getRightPages()-1);

        int lL = left.left;
        int lT = left.top;
        int lR = left.right;
        int lB = left.bottom;

        path.reset();
        // With exactly one spread on the left, the left stack is drawn only while slidingLeft is
        // set; the right side below is hidden with one spread remaining while slidingLeft is set.
        // slidingLeft keeps its last value between drags, so this also applies at rest.
        if(getLeftPages() > 0 && !(getLeftPages() == 1 && !slidingLeft)) {
            path.moveTo(lL, lT);
            path.lineTo(lL - leftBookDepth, lT +leftBookDepth);
            path.lineTo(lL - leftBookDepth, lB + leftBookDepth);
            path.lineTo(lR -  leftBookDepth, lB + leftBookDepth);
            path.lineTo(lR, lB);

            canvas.drawPath(path, backgroundPainter);
            canvas.drawPath(path, backgroundStrokePainter);
        }

        lL = right.left;
        lT = right.top;
        lR = right.right;
        lB = right.bottom;

        path.reset();
        if(getRightPages() > 0 && !(getRightPages() == 1 && slidingLeft)) {
            path.moveTo(lR, lT);
            path.lineTo(lR + rightBookDepth, lT + rightBookDepth);
            path.lineTo(lR + rightBookDepth, lB + rightBookDepth);
            path.lineTo(lL + rightBookDepth, lB + rightBookDepth);
            path.lineTo(lL, lB);

            canvas.drawPath(path, backgroundPainter);
            canvas.drawPath(path, backgroundStrokePainter);
        }
    }

    /**
     * The gesture detector sees every event first; when it starts a fling turn on release, the
     * handling below, including the finishTurn thread, is skipped.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if(alreadyAnimating) {
            return false;
        }

        if (swipeDetector.onTouchEvent(event)) {
            return true;
        }

        // Every touch-down reports a click with null page and type, before a drag or tap can be
        // told apart.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startPoint = event.getX();
            if (onPageClickedListener != null) {
                onPageClickedListener.pageClick(null, null);
            }
        }

        // With a 560-pixel page a drag of -300 gives (90/560)*-300 = -48 after truncation, -700
        // gives -112 and sets overHalf, and beyond -1120 the angle is held at -180; moves under 5
        // pixels either way change nothing.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            distance = event.getX() - startPoint;

            if(distance < 5 && distance > -5)
                return false;

            if (distance > 0) {
                slidingLeft = false;
            } else {
                slidingLeft = true;
            }

            // No backward turn on the cover and no forward turn on the last spread; the event is
            // still consumed.
            if (slidingLeft == false && currentPage == 1) {
                return true;
            }

            if (slidingLeft == true && currentPage == (pages.size() / 2) + 1) {
                return true;
            }

            angle = (int) ((90f / pageTurnTravelDistance) * distance);

            if (angle != 0) {
                pageTurning = true;
            } else {
                pageTurning = false;
            }

            overHalf = false;

            if(slidingLeft == false && angle > 90) {
                overHalf = true;
            }

            if(slidingLeft == true && angle < -90) {
                overHalf = true;
            }

            if(overHalf == true) {
                if(slidingLeft == true && angle < -180) {
                    angle = -180;
                }
            }

            if(overHalf == true) {
                if(slidingLeft == false && angle > 180) {
                    angle = 180;
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touches wait until the sheet has settled, so only one thread moves it.
            alreadyAnimating = true;
            new Thread(finishTurn).start();

            // A release without a turn counts as a tap on the rest page under it, using the
            // indices onDraw recorded; a tap outside both rects or on an empty side reports nulls.
            if(pageTurning == false && onPageClickedListener != null) {
                if (left.contains((int) event.getX(), (int) event.getY()) && getPage(leftPageIndex) != null) {
                    onPageClickedListener.pageClick(getPage(leftPageIndex), PageType.LEFT);
                }
                else if (right.contains((int) event.getX(), (int) event.getY()) && getPage(rightPageIndex) != null) {
                    onPageClickedListener.pageClick(getPage(rightPageIndex), PageType.RIGHT);
                }
                else {
                    onPageClickedListener.pageClick(null, null);
                }
            }
        }

        // The sleep pauses the UI thread for 5 ms on every event this method handles.
        invalidate();

        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Changes the first page with a matching index by 90 degrees, minus for left and plus
     * otherwise, with no wrapping, then reloads its slot if it is cached.
     */
    public void rotatePage(Page toRotate, boolean left) {
        Log.i("rotate", "Index = " + String.valueOf(toRotate.getIndex()));
        for(Page p : pages) {
            if(p.getIndex() != toRotate.getIndex()) {
                continue;
            }

            Log.i("rotate", "rotate");

            if(left) {
                p.setRotation(p.getRotation() - 90);
            } else {
                p.setRotation(p.getRotation() + 90);
            }

            reloadCachePosition(p.getIndex());
            break;
        }

    }

    /**
     * Picks the direction from the last drag distance rather than the fling and ignores flings
     * whose velocity points the other way. A fling of at least 500 pixels per second in the drag
     * direction starts pageTurn unless the book is at that end; a rightward drag already past a
     * page width is left to the release handling.
     */
    class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            boolean result = false;
            int veloX = (int) Math.abs(velocityX);

            if(distance > 0) {
                slidingLeft = false;
            } else {
                slidingLeft = true;
            }

            if ((slidingLeft == true && velocityX > 0) || (slidingLeft == false && velocityX < 0)) {
                result = false;
            } else if (distance > pageTurnTravelDistance) {
            } else if (veloX >= SWIPE_THRESHOLD) {
                if(slidingLeft == false && currentPage == 1) {
                    return false;
                }

                if(slidingLeft == true && currentPage >= getMaxPage()) {
                    return false;
                }

                alreadyAnimating = true;
                result = true;
                new Thread(pageTurn).start();
            }
            return result;
        }


    }

    /**
     * Returns null for -1 or past the end, so tap handling can pass the recorded indices straight
     * in.
     */
    private Page getPage(int index) {
        if(index >= 0 && index < pages.size()) {
            return pages.get(index);
        } else {
            return null;
        }
    }

    public Album getAlbum() {
        return album;
    }

    /**
     * Takes the album's page list and renumbers its pages while keeping currentPage; without clear
     * the slots still refer to positions in the previous list.
     */
    public void setAlbum(Album album, boolean clear) {
        this.album = album;
        this.pages = album.getPageArray(getContext());
        album.resetPageNumbers();

        if(clear) {
            for(int i = 0; i < cacheIndex.length; i++) {
                cacheIndex[i] = -1;
                cachePhotos[i] = null;
            }
        }
    }

    /**
     * Needs metrics set; the result is in pixels.
     */
    private int getPadding() {
        int padding;
        if(getResources().getBoolean(R.bool.landscape)) {
            padding = (int)(PADDING_LANDSCAPE * metrics.density);
        }
        else {
            padding = (int)(PADDING_PORTRAIT * metrics.density);
        }
        return padding;
    }

    /**
     * Besides setting up the paints, reports photo bounds computed with the same formula as the
     * page rects, so they match the rects built in onSizeChanged.
     */
    private void init() {
        debugPainter.setColor(Color.RED);
        debugPainter.setAntiAlias(true);

        backgroundPainter.setStyle(Paint.Style.FILL);
        backgroundPainter.setARGB(255, 240, 240, 240);
        backgroundPainter.setAntiAlias(true);

        backgroundStrokePainter.setStyle(Paint.Style.STROKE);
        backgroundStrokePainter.setARGB(65, 0, 0, 0);
        backgroundStrokePainter.setStrokeWidth(1);
        backgroundStrokePainter.setAntiAlias(true);

        int p = getPadding();
        Log.i("PB", String.format("Padding %s", p));

        int pW = width / 2 - (2 * p);
        int pH = pW / 3 * 2;

        if (afterResizeListener != null) {
            afterResizeListener.newPhotoBounds(new Rect(0, 0, pW, pH));
        }

        setOnTouchListener(this);
    }

    public Rect getCachePhotoSize() {
        return new Rect(0,0, CACHE_PHOTO_SIZE, 400);
    }

    /**
     * Size used for cache misses: half the width less 100 pixels and two thirds as tall, so width
     * 1280 gives 540 by 360.
     */
    public Rect getPhotobounds() {
        int pW = width / 2 - 100;
        int pH = pW / 3 * 2;
        return new Rect(0, 0, pW, pH);
    }

    public interface OnPageClickedListener {
        public void pageClick(Page clickedPage, PageType type);
    }

    public static enum PageType {
        LEFT,
        RIGHT
    }

    public interface AfterResize {
        public void newPhotoBounds(Rect bounds);
    }

    /**
     * Frees every slot holding the position; bitmaps stay referenced until the slot is reused or
     * cleared.
     */
    public void deleteFromCache(int pageIndex) {
        for(int i = 0; i < MAX_PHOTOS_IN_CACHE; i++) {
            if(cacheIndex[i] == pageIndex) {
                cacheIndex[i] = -1;
            }
        }
    }

    /**
     * The page is evicted by its index before the album renumbers pages; the cache is then
     * refilled synchronously and currentPage pulled back if fewer spreads remain.
     */
    public void removePage(Page page) {
        pages.remove(page);
        deleteFromCache(page.getIndex());
        album.resetPageNumbers();

        fillCache();

        if(currentPage > getMaxPage()) {
            currentPage = getMaxPage();
        }
    }

    /**
     * Drops both indices and bitmaps, unlike deleteFromCache, then requests garbage collection.
     */
    public void clearCache() {

        for (int i = 0; i < MAX_PHOTOS_IN_CACHE; i++) {
            this.cacheIndex[i] = -1;
            this.cachePhotos[i] = null;
        }

        System.gc();
        System.gc();
    }

    /**
     * Adds the page through the album only; this view's list and cache are not updated here.
     */
    public void addPage(Page p) {
        album.addPage(p);
    }

    /**
     * Clamps only the upper end; values below 1 are kept as given.
     */
    public void setCurrentPage(int i) {
        currentPage = i;
        if(i > getMaxPage()) {
            currentPage = getMaxPage();
        }
    }
}
