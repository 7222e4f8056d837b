/*
 * Shows the photos of one folder in a grid and lets the user mark each one as part of the album.
 * Each photo's inAlbum flag holds the choice; a tap or selectAll flips the flags, updates the
 * selected counter and reports that count to the optional GridClickListener. getSelected rebuilds
 * the chosen list from the flags rather than from the counter. Thumbnails load through an
 * ImageLoader of the SMALL type.
 */
package com.elvetec.magini.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvetec.magini.ImageLoader;
import com.elvetec.magini.ImageLoader.ImageType;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.PhotoFolder;
import com.elvetec.magini.models.PhotoFolder.Photo;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	public interface GridClickListener {
		void onClick(int selected);
	}

	/**
	 * Running count of marked photos, raised and lowered by taps and reset by selectAll.
	 */
	private int selected = 0;
	private PhotoFolder data;

	private ImageLoader iLoader;
	private GridClickListener gridclick;
	public PhotoGridAdapter(Context _c, PhotoFolder folder) {
		data = folder;
		mInflater = LayoutInflater.from(_c);
		mContext = _c;
		iLoader = new ImageLoader(_c, ImageType.SMALL);
	}

	public void setGridClickListener(GridClickListener l) {
		gridclick = l;
	}

	public int getCount() {
		return data.pictures.size();
	}

	public Photo getItem(int position) {
		return data.pictures.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder h;
		if (v == null) {
			h = new ViewHolder();
			v = mInflater.inflate(R.layout.row_image, null);
			h.image = (ImageView) v.findViewById(R.id.image);
			h.selected = v.findViewById(R.id.added);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}

		final Photo p = getItem(position);
		// Clears a recycled view's old picture so it does not show while the loader fetches the
		// new one.
		h.image.setImageBitmap(null);
		iLoader.DisplayImage(p.path, h.image, 0, new Rect(0, 0, 200, 133));

		// Sets the marker from the flag on each bind, because a recycled row may still show
		// another photo's state.
		if (p.inAlbum) {
			h.selected.setVisibility(View.VISIBLE);
		} else {
			h.selected.setVisibility(View.GONE);

		}
		v.setOnClickListener(new View.OnClickListener() {

			// Flips the flag, adjusts the count, reports it, then updates only this row's marker
			// without refreshing the whole grid.
			public void onClick(View v) {
				p.inAlbum = !p.inAlbum;

				if (p.inAlbum) {
					selected++;
				} else {
					selected--;
				}

				if (gridclick != null) {
					gridclick.onClick(selected);
				}

				if (p.inAlbum) {
					v.findViewById(R.id.added).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.added).setVisibility(View.GONE);
				}

			}
		});
		return v;
	}

	public List<Photo> getSelected() {
		List<Photo> selected = new ArrayList<Photo>();
		for (Photo p : data.pictures) {
			if (p.inAlbum) {
				selected.add(p);
			}
		}
		return selected;
	}

	/**
	 * Sets every flag and the count together, for example 12 pictures gives 12 or 0, then redraws
	 * all markers with notifyDataSetChanged.
	 */
	public void selectAll(boolean b) {
		for (Photo p : data.pictures) {
			p.inAlbum = b;
		}
		if (b) {
			selected = data.pictures.size();
		} else {
			selected = 0;
		}
		if (gridclick != null) {
			gridclick.onClick(selected);
		}

		notifyDataSetChanged();
	}

	private class ViewHolder {
		ImageView image;
		View selected;

	}
}
