/*
 * Represents one album page as an ORMLite row holding its album link, page number, photo path and
 * rotation, plus drawing state that is not persisted. init builds the white fill paint and the
 * faint outline paint that onDraw uses; a page loaded from the database has neither until init
 * runs, which Album.getPageArray(Context) does. The photo accessors pass the stored path, rotation
 * and last bounds to BitmapUtils to get bitmaps for display or upload. onDraw paints the page into
 * a rectangle and narrows it horizontally when given a nonzero direction.
 */
package com.elvetec.magini.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.elvetec.magini.BitmapUtils;
import com.elvetec.magini.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "pages")
public class Page {
	@DatabaseField(generatedId = true)
	public int id;
	
	@DatabaseField(foreign = true)
	private Album mAlbum;
	
	@DatabaseField
	private int pageNumber;
	
	@DatabaseField
	private String photoPath;
	
	@DatabaseField
	private int rotation;
	
	/**
	 * Not persisted; Album.resetPageNumbers sets it equal to the new page number.
	 */
	private int index;
	
	/**
	 * Created by init; null on a page built with the no-argument constructor until init is called.
	 */
	private Paint painter;
	private Paint strokePainter;
	private Rect lastBounds;
	/**
	 * Stored only by the constructors that take a page number or a photo path; the others leave it
	 * null for the BitmapUtils calls.
	 */
	private Context context;
	private boolean isLast;
	
	public Page() {
		
	}
	
	public Page(Context context) {
		init(context);
	}
	
	public Page(Context context, int pageNumber, Album album) {
		init(context);
		this.mAlbum = album;
		this.setPageNumber(pageNumber);
		this.context = context;
	}
	
	public Page(Context context, String photoURL) {
		this.photoPath = photoURL;
		init(context);
		this.context = context;
	}
	
	public void setAlbum(Album album) {
		this.mAlbum = album;
	}
	
	public void init(Context context) {
		painter = new Paint();
		painter.setColor(Color.WHITE);
		painter.setStyle(Paint.Style.FILL);
		painter.setAntiAlias(true);
		painter.setFilterBitmap(false);
		strokePainter = new Paint();
		// Alpha 65 of 255 gives a faint black outline; a stroke width of 0 draws a one-pixel
		// hairline at any canvas scale.
		strokePainter.setARGB(65, 0, 0, 0);
		strokePainter.setStrokeWidth(0.0f);
		strokePainter.setStyle(Paint.Style.STROKE);
		strokePainter.setAntiAlias(true);
		strokePainter.setFilterBitmap(false);
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public int getRotation() {
		return rotation;
	}
	
	public void setRotation(int rot) {
		rotation = rot;
	}

	public Bitmap getPhoto() {
		// lastBounds is whatever setBounds stored last and may be null.
		return BitmapUtils.checkPhoto(context, photoPath, rotation, lastBounds, Constants.ratioRect);
	}
	
	public Bitmap getPhotoForUpload() {
		// The upload accessors return null when no photo path is set and skip BitmapUtils.
		return (!TextUtils.isEmpty(photoPath) ? BitmapUtils.photoForUpload(context, photoPath, rotation) : null);
	}
	public Bitmap getPhotoForFacebookUpload(){
		return (!TextUtils.isEmpty(photoPath) ? BitmapUtils.decodeFile(context, 1200, photoPath) : null);
	}
	
	public Bitmap getCoverForUpload(Rect coverSize) {
		return (!TextUtils.isEmpty(photoPath) ? BitmapUtils.coverForUpload(context, photoPath, rotation, coverSize) : null);
	}
	
	@SuppressLint("WrongCall")
	public void onDraw(Canvas canvas, Rect dest, Bitmap bitmap) {
		this.onDraw(canvas, dest, 0, bitmap);
	}
	
	public void onDraw(Canvas canvas, Rect dest, int xDirection, Bitmap bitmap) {
		if(xDirection == 0) {
			canvas.drawRect(dest, painter);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, dest, painter);
			}
			canvas.drawRect(dest, strokePainter);
		} else {
			// Each unit of xDirection narrows the page by about 0.61 percent of its width. For a
			// width of 500 and an xDirection of -30: perc is 18.33, 500/100 is 5, decreasedWidth
			// is (int)(5*18.33)=91, and scaleSize is 1-91/500=0.818. The division is integer
			// division, so widths under 100 are not narrowed at all.
			float perc = 0.6111111f * Math.abs(xDirection);
			
			int decreasedWidth = (int) ((dest.width()/100)*perc);
			float y = (1f/dest.width())*decreasedWidth;
			float scaleSize = (1f-y);
			
			Rect dest2 = new Rect(dest.left, dest.top, dest.right, dest.bottom);
			// A negative direction pulls the right edge in and a positive one pushes the left edge
			// in, keeping the page fixed on the opposite side.
			if(xDirection < 0) {
				dest2.right -= decreasedWidth;
			} else {
				dest2.left += decreasedWidth;
			}
			
			if (bitmap != null) {
				Matrix m = new Matrix();
				m.setScale(scaleSize, 1);
				// The scaled copy is recycled right after drawing. The caller's bitmap is left
				// untouched, also when an unscaled draw hands it back as the copy.
				Bitmap newPhoto = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				canvas.drawBitmap(newPhoto, null, dest2, null);
				if (newPhoto != bitmap) {
					newPhoto.recycle();
				}
			}
			// This branch draws no white fill, only the photo and the outline.
			canvas.drawRect(dest2, strokePainter);
		}
	}
	
	public String getPhotoURL() {
		return photoPath;
	}
	
	public void setPhotoURL(String photoURL) {
		this.photoPath = photoURL;
	}
	
	public void setBounds(Rect bounds) {
		this.lastBounds = bounds;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
}
