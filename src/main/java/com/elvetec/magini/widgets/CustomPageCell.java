package com.elvetec.magini.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.animoto.android.dgv.DraggableGridViewCell;
import com.elvetec.magini.ImageLoader;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Page;

/*
 * Cell used for displaying a page in the GridView. As the cellView is reused
 * when a new page needs to be displayed, make sure to use the setPage()
 * function
 */
public class CustomPageCell extends FrameLayout implements DraggableGridViewCell, View.OnTouchListener {

    /* Identifier for convertview purposes */
    public static final String CUSTOM_PHOTO_CELL_IDENTIFIER = "CUSTOM_PHOTO_CELL";

    /* Variables */
    Page mPhoto = null;
    ImageView cellImage = null;

    /* Variables for Text Cells */
    LinearLayout textWrapper = null;
    TextView cellText = null;

    /* Buttons */
    View buttons = null;
    ImageButton bDelete;
    ImageButton bLeft;
    ImageButton bRight;

    ImageLoader iLoader;

    /* Callback to be fired on Options action */
    CellActionListener actionListener;

    /* Callback to be fired on Drag Options action */
    DragViewActionListener dragActionListener;

    /* Constructor */
    public CustomPageCell(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * The child view fields stay null until inflation finishes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cellImage = (ImageView) findViewById(R.id.photo_cell_image);
        cellText = (TextView) findViewById(R.id.index);
        textWrapper = (LinearLayout) findViewById(R.id.linearlayout);

        buttons = findViewById(R.id.button_wrapper);
        bDelete = (ImageButton) findViewById(R.id.delete);
        bLeft = (ImageButton) findViewById(R.id.left);
        bRight = (ImageButton) findViewById(R.id.right);

        iLoader = new ImageLoader(getContext(), ImageLoader.ImageType.MEDIUM);
    }

    @Override
    public boolean changeDataForCell(Object data) {
        // Null or non-Page data returns false and leaves the current page and view unchanged.
        if (data != null && data instanceof Page) {
            Log.i("dgv", "New data for view: " + ((Page) data).getPageNumber());
            setPage((Page) data);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs a page set first, since mPhoto is read here without a null check. On every resize the
     * label is set again as setPage sets it: page 0 gets the front text and a last page with an
     * odd number gets the back text. All other pages are left blank.
     */
    @Override
    public void onResize(final Rect newRect) {
        // The image, text and button layers all get the full cell bounds, so they sit on top of
        // each other.
        cellImage.layout(0, 0, newRect.width(), newRect.height());
        cellImage.invalidate();
        textWrapper.layout(0, 0, newRect.width(), newRect.height());
        textWrapper.invalidate();

        buttons.layout(0, 0, newRect.width(), newRect.height());
        buttons.invalidate();

        cellText.invalidate();

        /* Check if it's the first Cell */
        if (mPhoto.getPageNumber() == 0) {
            /* Text for the first page */
            setFirst();
        } else if (mPhoto.isLast() && mPhoto.getPageNumber() % 2 != 0) {
            setLast();
        } else {
            cellText.setText("");
        }
        this.invalidate();
    }

    /* Set Listener for option actions */
    public void setActionListener(CellActionListener ll) {
        actionListener = ll;
    }

    /* Set Listener for drag option actions */
    public void setDragActionListener(DragViewActionListener ll) {
        dragActionListener = ll;
    }

    /* Show Options or not */
    public void showOptions(boolean show) {
        // Each show adds new click handlers. They read mPhoto when clicked, so a reused cell acts
        // on its current page. Both listeners fire if both are set.
        if (show) {
            buttons.setVisibility(View.VISIBLE);

            bDelete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onDelete(mPhoto);
                    }
                    if (dragActionListener != null) {
                        dragActionListener.onDelete(mPhoto);
                    }
                }
            });

            // The left button rotates with direction true and the right button with false.
            bLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (actionListener != null) {
                        actionListener.onRotate(true, mPhoto);
                    }
                    if (dragActionListener != null) {
                        dragActionListener.onRotate(true, mPhoto);
                    }
                }

            });

            bRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (actionListener != null) {
                        actionListener.onRotate(false, mPhoto);
                    }
                    if (dragActionListener != null) {
                        dragActionListener.onRotate(false, mPhoto);
                    }

                }
            });
        } else {
            buttons.setVisibility(View.GONE);
        }

    }

    /* Sets a background image to the cell */
    public void setPage(Page p) {
        mPhoto = p;
        // A null page or an empty URL makes the cell INVISIBLE, so it still takes its grid slot.
        // The previous image and label stay as they were.
        if (p == null || TextUtils.isEmpty(p.getPhotoURL())) {
            // No photo to show: hide the cell
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);

            cellImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The loader always gets a fixed 300x200 bound, whatever size the cell is.
            iLoader.DisplayImage(p.getPhotoURL(), cellImage, p.getRotation(), new Rect(0, 0, 300, 200));

            /* Check if it's the first Cell */
            if (p.getPageNumber() == 0) {
                /* Text for the first page */
                setFirst();
            } else if (p.isLast() && p.getPageNumber() % 2 != 0) {
                // The back label needs an odd page number too. For example, a last page 5 is
                // labelled, but a last page 4 stays blank.
                setLast();
            } else {
                cellText.setText("");
            }
        }
    }

    public Page getPhoto() {
        return mPhoto;
    }

    /* Override the getPositionInData and getData method */
    @Override
    public int getPositionInData() throws CellDataNotSetException {
        // Returns the page's index, not its page number.
        if (mPhoto == null) {
            throw new CellDataNotSetException("Custom photo cell doesn't have an underlying model object set");
        }
        return mPhoto.getIndex();
    }

    /* Returns custom ID for the cell */
    @Override
    public String getConvertIdentifier() {
        // One shared identifier lets any cell be reused for any page.
        return CUSTOM_PHOTO_CELL_IDENTIFIER;
    }

    @Override
    public Object getData() {
        return mPhoto;
    }

    /**
     * Set dragging view: clears the text and hides the options
     */
    public void setDragging() {
        cellText.setText("");
        showOptions(false);
    }

    public void setFirst() {
        cellText.setText(R.string.voorkant);
    }

    public void setLast() {
        cellText.setText(R.string.achterkant);
    }

    public static interface CellActionListener {
        public void onDelete(Page p);

        public void onRotate(boolean direction, Page p);
    }

    public static interface DragViewActionListener {
        public void onDelete(Page p);

        public void onRotate(boolean direction, Page p);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i("Log", "touch on cell");
        // Returning false leaves the event unconsumed, so other handlers still get it.
        return false;
    }
}
