/*
 * Replacement for the draggable grid (com.animoto.android.dgv), which no registry serves. It lays
 * its adapter's cells out in rows of three 3:2 cells, tells each cell its rect, and scrolls when
 * the rows are higher than the grid and a finger moves without holding a cell. A tap on a cell
 * reports the cell's data and index; a long press picks the cell up, it follows the finger, and
 * dropping it on another cell asks the adapter to reorder the two; then the cells are laid out
 * again.
 */
package com.animoto.android.dgv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elvetec.magini.models.Page;

public class DraggableGridView extends ViewGroup {
	private static final int COLUMNS = 3;

	public interface OnChildClickListener {
		void itemClicked(Page p, int index);
	}

	private DraggableGridViewAdapter adapter;
	private OnChildClickListener onChildClickListener;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reloadView(0, 0, -1);
		}
	};

	private int touched = -1;
	private View dragged;
	private float downX, downY;
	private int downScroll;
	private boolean moved;
	private final Runnable pickUp = new Runnable() {
		public void run() {
			dragged = getChildAt(touched);
			dragged.setTranslationZ(10);
			adapter.dragging(dragged);
		}
	};

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(DraggableGridViewAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		reloadView(0, 0, -1);
	}

	public void setOnChildClickListener(OnChildClickListener listener) {
		onChildClickListener = listener;
	}

	/**
	 * Shows the adapter's data again in the cell at index, or in all cells for -1. The first two
	 * arguments are not used.
	 */
	public void reloadView(int x, int y, int index) {
		if (adapter == null) {
			return;
		}
		if (index == -1) {
			removeAllViews();
			for (int i = 0; i < adapter.getCount(); i++) {
				addView(adapter.getView(i, null, this));
			}
		} else if (index < getChildCount()) {
			((DraggableGridViewCell) getChildAt(index)).changeDataForCell(adapter.getItem(index));
		}
		requestLayout();
		invalidate();
	}

	public void cleanUp() {
		removeCallbacks(pickUp);
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		removeAllViews();
		adapter = null;
	}

	private Rect cellRect(int position) {
		int width = getWidth() / COLUMNS;
		int height = width * 2 / 3;
		int left = (position % COLUMNS) * width;
		int top = (position / COLUMNS) * height;
		return new Rect(left, top, left + width, top + height);
	}

	private int cellAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != dragged && cellRect(i).contains((int) x, (int) y)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int cellWidth = width / COLUMNS;
		int cellHeight = cellWidth * 2 / 3;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Rect rect = cellRect(i);
			child.layout(rect.left, rect.top, rect.right, rect.bottom);
			((DraggableGridViewCell) child).onResize(rect);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downScroll = getScrollY();
			moved = false;
			dragged = null;
			touched = cellAt(downX, downY + downScroll);
			if (touched != -1) {
				postDelayed(pickUp, ViewConfiguration.getLongPressTimeout());
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX, dy = event.getY() - downY;
			if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				moved = true;
				if (dragged == null) {
					removeCallbacks(pickUp);
				}
			}
			if (dragged == null && moved) {
				int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
				int most = Math.max(0, rows * cellRect(0).height() - getHeight());
				scrollTo(0, Math.max(0, Math.min(most, downScroll - (int) dy)));
			} else if (dragged != null) {
				Rect home = cellRect(touched);
				dragged.layout(home.left + (int) dx, home.top + (int) dy, home.right + (int) dx, home.bottom + (int) dy);
			}
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(pickUp);
			if (dragged != null) {
				drop(cellAt(event.getX(), event.getY() + getScrollY()));
			} else if (!moved && touched != -1 && onChildClickListener != null) {
				DraggableGridViewCell cell = (DraggableGridViewCell) getChildAt(touched);
				onChildClickListener.itemClicked((Page) cell.getData(), touched);
			}
			touched = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(pickUp);
			dragged = null;
			touched = -1;
			requestLayout();
			return true;
		}
		return false;
	}

	private void drop(int target) {
		dragged.setTranslationZ(0);
		dragged = null;
		if (target != -1 && target != touched) {
			adapter.reorder(touched, target);
		}
		requestLayout();
	}
}
