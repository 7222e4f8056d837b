/*
 * Replacement for the draggable grid's adapter (com.animoto.android.dgv), which no registry
 * serves: a list adapter with a context that DraggableGridView tells when a cell is picked up
 * (dragging) and where it was dropped (reorder).
 */
package com.animoto.android.dgv;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

public abstract class DraggableGridViewAdapter extends BaseAdapter {
	private final Context context;

	public DraggableGridViewAdapter(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** The cell view that a long press picked up. */
	protected void dragging(View child) {
	}

	/** The cell at position from was dropped on the cell at position to. */
	protected void reorder(int from, int to) {
	}
}
