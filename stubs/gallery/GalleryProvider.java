/*
 * Stand-in for the phone's gallery (MediaStore's images), which Robolectric has none of: a content
 * provider for MediaStore.Images.Media.EXTERNAL_CONTENT_URI that lists the real image files below
 * one folder, with their path (_data), date taken (the file's time) and bucket_id (as MediaStore
 * keeps it: the hash of the lower-cased folder path). It answers all images, or those of one
 * folder with the selection "bucket_id = ?". The start and the tests set the folder and register
 * it under the authority "media".
 */
package gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryProvider extends ContentProvider {
	/** The folder whose images, in it and below it, are the gallery. */
	public static File folder;

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * MediaStore takes any SQL selection and honours sortOrder, while this provider throws
	 * IllegalArgumentException for any selection but "bucket_id = ?", ignores sortOrder and keeps
	 * the order in which collect finds the files.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String bucket = null;
		if ("bucket_id = ?".equals(selection)) {
			bucket = selectionArgs[0];
		} else if (selection != null) {
			throw new IllegalArgumentException("Unsupported selection: " + selection);
		}
		if (projection == null) {
			projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.BUCKET_ID };
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		List<File> images = new ArrayList<File>();
		collect(folder, images);
		for (int id = 0; id < images.size(); id++) {
			File image = images.get(id);
			String bucketId = String.valueOf(image.getParent().toLowerCase().hashCode());
			if (bucket != null && !bucket.equals(bucketId)) {
				continue;
			}
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				switch (projection[c]) {
				// _ID is the image's index among all collected files, so it shifts when files are
				// added or removed, unlike the row ids that MediaStore stores.
				case MediaStore.Images.Media._ID: row[c] = id; break;
				case MediaStore.Images.Media.DATA: row[c] = image.getPath(); break;
				case MediaStore.Images.Media.DATE_TAKEN: row[c] = image.lastModified(); break;
				case MediaStore.Images.Media.BUCKET_ID: row[c] = bucketId; break;
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private static void collect(File dir, List<File> images) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		java.util.Arrays.sort(files);
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				collect(f, images);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				images.add(f);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/image";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The gallery is read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The gallery is read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The gallery is read only");
	}
}
