/*
 * Shows an album's pages that have a photo in a draggable grid and keeps their order fields in
 * step with the grid. The constructor copies only pages with a non-empty photo URL into
 * filledPages. reorder, remove and the cell delete callback all change that list and then call
 * resetIndexes, so each page's index and page number match its position and only the final page is
 * flagged last. Rotate and delete taps from a cell go through actionListener to the optional
 * OnOptionsPressedListener.
 */
package com.elvetec.magini.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.animoto.android.dgv.DraggableGridViewAdapter;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.elvetec.magini.widgets.CustomPageCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DragAndDropAdapter extends DraggableGridViewAdapter {

	List<Page> filledPages;
	Album album;
	LayoutInflater mInflator;
	int pagecount;
	OnOptionsPressedListener listener;


	/**
	 * Needs at least one page with a photo, since the last filled page is looked up at i - 1.
	 */
	public DragAndDropAdapter(Context c, Album data) {
		super(c);
		this.album = data;
		filledPages = new ArrayList<Page>();
		int i = 0;
		for (Page p : album.getPageArray()) {
			if (!TextUtils.isEmpty(p.getPhotoURL())) {
				filledPages.add(p);
				p.setIndex(i++);
			}
		}
		filledPages.get(i - 1).setLast(true);
		mInflator = LayoutInflater.from(c);
	}

	public void setOnOptionsPressedListener(OnOptionsPressedListener listener) {
		this.listener = listener;
	}

	public Album getData() {
		return album;
	}

	public int getCount() {
		return filledPages.size();
	}

	public Page getItem(int position) {
		return filledPages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new CustomPageCell on every call and wires it to the shared actionListener, so
	 * cell actions reach this adapter.
	 */
	public View getView(int position, View v, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Page p = getItem(position);

		CustomPageCell cellView = (CustomPageCell) inflater.inflate(
				R.layout.inc_page, null);
		cellView.setActionListener(actionListener);
		cellView.setPage(p);

		return cellView;
	}

	/**
	 * Relies on every grid child being a CustomPageCell, as getView builds them.
	 */
	@Override
	protected void dragging(View child) {
		((CustomPageCell) child).setDragging();
	}

	/**
	 * Swaps the two positions rather than shifting the pages between them: from 0 to 2 on A, B, C
	 * gives C, B, A.
	 */
	protected void reorder(int from, int to) {
		Collections.swap(filledPages, from, to);
		resetIndexes();
		notifyDataSetChanged();
	}

	/**
	 * Sets index and page number to the list position and clears every last flag, then sets it on
	 * the final page only; the i > 0 check keeps an empty list from reading position -1.
	 */
	private void resetIndexes() {
		int i = 0;
		for (Page p : filledPages) {
			p.setPageNumber(i);
			p.setIndex(i++);
			p.setLast(false);
		}
		if(i > 0)filledPages.get(i - 1).setLast(true);
	}
	
	/**
	 * Changes the rotation by 90 degrees per call with no wrap, so one left turn from 0 gives -90.
	 */
	public void rotate(Page page, boolean left) {

		if (left) {
			page.setRotation(page.getRotation() - 90);
		} else {
			page.setRotation(page.getRotation() + 90);

		}
		
	}
	
	public void remove(Page page) {
		filledPages.remove(page);
		resetIndexes();
	}

	private CustomPageCell.CellActionListener actionListener = new CustomPageCell.CellActionListener() {

		public void onRotate(boolean left, Page p) {
			if (listener != null) {
				listener.onRotate(left, p);
			}
			
		}

		// Removes and renumbers before telling the listener, so the listener sees the updated
		// indexes.
		public void onDelete(Page p) {
			filledPages.remove(p);
			resetIndexes();
			if (listener != null) {
				listener.onDelete(p);
			}
		}

	};

	public interface OnOptionsPressedListener {
		void onDelete(Page p);

		void onRotate(boolean left, Page p);
	}

}
