/*
 * Holds a named photo folder with its path, thumbnail URI and photos; each photo has a path, a
 * timestamp and an in-album flag.
 */
package com.elvetec.magini.models;

import android.net.Uri;

import java.util.List;

public class PhotoFolder {
	public String name;
	public String folder;
	public Uri folderThumbUri;
	public List<Photo> pictures;

	public static class Photo {
		public long timestamp;
		public String path;
		public boolean inAlbum;

		public Photo(String path) {
			this.path = path;
		}
	}

	@Override
	public String toString() {
		return String.format("%s\t%s\t%s", name, folder, folderThumbUri);
	}
}
