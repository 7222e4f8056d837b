/*
 * Static helpers that read and write albums and their pages through the DAOs of a DatabaseHelper.
 * Each SQLException is printed and swallowed, so the read methods return null on failure and the
 * write methods return normally.
 */
package com.elvetec.magini.database;

import android.content.Context;
import android.text.TextUtils;

import com.elvetec.magini.ImageLoader;
import com.elvetec.magini.ImageLoader.ImageType;
import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class Database {

	public static List<Album> getAlbums(DatabaseHelper h) {
		List<Album> list = null;
		try {
			Dao<Album, String> dbAlbum = h.getAlbumDAO();
			list = dbAlbum.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list; 
	}

	/**
	 * Writes the album first, then each page with its album set, so every page row refers to this
	 * album; createOrUpdate inserts rows that are new and updates rows that already exist.
	 */
	public static void saveAlbum(DatabaseHelper h, Album a) {
		try {
			Dao<Album, String> dbAlbum = h.getAlbumDAO();
			dbAlbum.createOrUpdate(a);
			Dao<Page, String> dbPages = h.getPageDAO();
			for (Page p : a.getPageArray()) {
				p.setAlbum(a);
				dbPages.createOrUpdate(p);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void deletePage(DatabaseHelper h, Page page) {
		try {
			Dao<Page, String> dbPages = h.getPageDAO();
			dbPages.delete(page);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the stored image of every page that has a photo URL, passing the page's rotation as
	 * well, before removing the album row.
	 */
	public static void deleteAlbum(Context c, DatabaseHelper h, Album a) {
		ImageLoader iLoader = new ImageLoader(c, ImageType.MEDIUM);

		for(Page p : a.getPageArray()) {
			if(!TextUtils.isEmpty(p.getPhotoURL())) {
				iLoader.DeleteImage(p.getPhotoURL(), p.getRotation());
			}
		}
		
		try {
			Dao<Album, String> dbAlbum = h.getAlbumDAO();
			dbAlbum.delete(a);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Clears both tables; unlike the other helpers, a failure here surfaces as a RuntimeException
	 * from emptyTables.
	 */
	public static void deleteAlbums(DatabaseHelper h) {
		h.emptyTables();
	}

	public static Album getAlbum(DatabaseHelper h, String id) {
		Album album = null;
		try {
			album = h.getAlbumDAO().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return album;
	}

}
