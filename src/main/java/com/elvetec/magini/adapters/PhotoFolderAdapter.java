/*
 * Lists photo folders as rows showing a thumbnail and a caption with the folder name and its
 * picture count. Rows are reused through a ViewHolder kept in the view tag. Tapping a row passes
 * that folder to the owning ActAlbum through folderSelected, which is why the context is typed as
 * ActAlbum rather than a plain Context.
 */
package com.elvetec.magini.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetec.magini.ActAlbum;
import com.elvetec.magini.BitmapUtils;
import com.elvetec.magini.de.R;
import com.elvetec.magini.models.PhotoFolder;

import java.util.List;

public class PhotoFolderAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	ActAlbum mContext;
	List<PhotoFolder> data;

	public PhotoFolderAdapter(ActAlbum _context, List<PhotoFolder> data) {
		this.data = data;
		mInflater = LayoutInflater.from(_context);
		mContext = _context;

	}

	public int getCount() {
		return data.size();
	}

	public PhotoFolder getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row already carries its ViewHolder in its tag, so only new rows inflate and look
	 * up their child views.
	 */
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder h;

		if (v == null) {
			h = new ViewHolder();
			v = mInflater.inflate(R.layout.row_imagefolder, null);
			h.image = (ImageView) v.findViewById(R.id.image);
			h.text = (TextView) v.findViewById(R.id.text);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}

		final PhotoFolder folder = getItem(position);

		// Decodes the thumbnail on each bind, so a reused row never keeps the previous folder's
		// image.
		h.image.setImageBitmap(BitmapUtils.decodeFile(mContext, 150,
				folder.folderThumbUri.toString()));

		// The format string takes the folder name first and the picture count second.
		h.text.setText(String.format(
				mContext.getString(R.string._s_s_images_), folder.name,
				folder.pictures.size()));

		// The listener is replaced on every bind so that a reused row reports its current folder.
		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mContext.folderSelected(folder);
			}
		});
		return v;
	}

	private class ViewHolder {
		public ImageView image;
		public TextView text;

	}
}
