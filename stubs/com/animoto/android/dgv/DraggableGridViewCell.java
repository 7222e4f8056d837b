/*
 * Replacement for the draggable grid's cell contract (com.animoto.android.dgv), which no registry
 * serves: what DraggableGridView asks of each cell view its adapter gives.
 */
package com.animoto.android.dgv;

import android.graphics.Rect;

public interface DraggableGridViewCell {
	/** Shows other data in this cell; false when the data doesn't suit it. */
	boolean changeDataForCell(Object data);

	/** The cell's new rect within the grid. */
	void onResize(Rect newRect);

	int getPositionInData() throws CellDataNotSetException;

	String getConvertIdentifier();

	Object getData();

	class CellDataNotSetException extends Exception {
		public CellDataNotSetException(String message) {
			super(message);
		}
	}
}
