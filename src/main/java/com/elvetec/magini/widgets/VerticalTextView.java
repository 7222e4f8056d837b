/*
 * Draws a TextView's laid-out text rotated so it reads upward. It measures with the width and
 * height specs exchanged, then rotates the canvas in onDraw. Because the superclass layout is
 * built for the swapped size, the text wraps along the view's height.
 */
package com.elvetec.magini.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The album cover's label: a TextView whose text is drawn turned a quarter, reading bottom to top.
 * It is measured as a normal TextView with width and height swapped.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the height as the width makes TextView lay the text out across the vertical
		// extent; for example, a 40 by 300 slot is measured as 300 by 40 text.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Swaps the result back so the parent sees the tall, narrow size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		// super.onDraw is skipped, so the paint's colour and drawable state are set here the way
		// TextView would set them.
		paint.drawableState = getDrawableState();

		canvas.save();
		// Turn a quarter to the left around the bottom left corner, then move back into view.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		// In the rotated frame x runs upward from the bottom edge and y runs rightward, so the
		// left padding is measured from the bottom and the top padding from the left edge.
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		// Pairs with save above, so later drawing sees the unrotated canvas.
		canvas.restore();
	}
}
