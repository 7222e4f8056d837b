/*
 * Queries the MediaStore image table and groups the files into PhotoFolder objects by their
 * lower-cased parent folder. getAllImageFolders reads path and date taken for every image, builds
 * one folder per distinct parent path, sorts each folder's photos newest first and uses the first
 * as the folder thumbnail. getImagesFromFolder lists the file paths of one folder by matching the
 * bucket_id column against getBucketId.
 */
package com.elvetec.magini;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.elvetec.magini.models.PhotoFolder;
import com.elvetec.magini.models.PhotoFolder.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Gallery {
	/**
	 * The hash of the lower-cased path is compared with the MediaStore bucket_id column, so the
	 * folder must be given in the same form as the stored bucket ids.
	 */
	public static String getBucketId(String folder) {
		return String.valueOf(folder.toLowerCase().hashCode());
	}

	public static List<PhotoFolder> getAllImageFolders(Context context) {
		final String[] PROJECTION = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN };
		final String ORDER_BY = null;
		Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, ORDER_BY);

		if (cursor != null) {
			// Capacity is sized from the row count so the list does not regrow while rows are
			// copied.
			ArrayList<PhotoFolder.Photo> result = new ArrayList<PhotoFolder.Photo>(cursor.getCount());
			if (cursor.moveToFirst()) {
				final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				final int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
				do {
					final String data = cursor.getString(dataColumn);
					long date = cursor.getLong(dateColumn);
					PhotoFolder.Photo p = new Photo(data);
					p.timestamp = date;
					result.add(p);
				} while (cursor.moveToNext());
			}
			cursor.close();

			List<PhotoFolder> folders = new ArrayList<PhotoFolder>();
			boolean found = false;

			// Each photo is checked against every folder built so far; paths are compared
			// lower-cased, so folders differing only by case merge.
			for (Photo photo : result) {
				found = false;
				for (PhotoFolder folder : folders) {
					if (folder.folder.equals(getFolderPath(photo.path))) {
						folder.pictures.add(photo);
						found = true;
					}
				}
				if (!found) {
					PhotoFolder f = new PhotoFolder();
					f.pictures = new ArrayList<Photo>();
					f.pictures.add(photo);
					f.folder = getFolderPath(photo.path);
					f.name = getFolderName(photo.path);
					folders.add(f);
				}
			}

			for (PhotoFolder f : folders) {
				Collections.sort(f.pictures, new Sorter());
				// Each folder was created holding one photo, so get(0) exists and after sorting is
				// the newest.
				f.folderThumbUri = Uri.parse(f.pictures.get(0).path);
			}

			return folders;
		} else {
			return new ArrayList<PhotoFolder>();
		}

	}

	public static List<String> getImagesFromFolder(Context context, String folder) {
		final String[] PROJECTION = { MediaStore.Images.Media.DATA };
		final String SELECTION = "bucket_id = ?";
		final String[] SELECTION_ARGS = { getBucketId(folder) };
		final String ORDER_BY = null;

		Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, ORDER_BY);
		if (cursor == null) {
			// A null cursor gives an empty list rather than null.
			return new ArrayList<String>();
		}

		ArrayList<String> result = new ArrayList<String>(cursor.getCount());
		if (cursor.moveToFirst()) {
			final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			do {
				final String data = cursor.getString(dataColumn);
				result.add(data);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Example: "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/dcim/camera"; a path with no slash is
	 * returned whole, lower-cased.
	 */
	private static String getFolderPath(String photo) {
		String folder = photo;
		int location = photo.lastIndexOf("/");
		if (location != -1) {
			folder = photo.substring(0, location);
		}
		return folder.toLowerCase();
	}

	/**
	 * Example: "/sdcard/DCIM/Camera/a.jpg" gives "Camera" with its case kept; fewer than two
	 * slashes returns the whole path.
	 */
	private static String getFolderName(String photo) {
		String folder = photo;
		int location = photo.lastIndexOf("/");
		if (location != -1) {
			int lastlocation = photo.lastIndexOf("/", location - 1);
			if (location != -1 && lastlocation != -1) {
				folder = photo.substring(lastlocation + 1, location);
			}
		}
		return folder;
	}

	// Newest photos first
	private static class Sorter implements Comparator<Photo> {
		@Override
		public int compare(Photo lhs, Photo rhs) {
			// The long difference is reduced to its sign, since casting it to int could overflow
			// and flip the order.
			long val = rhs.timestamp - lhs.timestamp;
			return val > 0 ? 1 : val < 0 ? -1 : 0;
		}
	}

}
