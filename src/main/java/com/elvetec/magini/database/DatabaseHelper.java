/*
 * Opens the SQLite file for albums and pages through ORMLite and creates their tables on first
 * use. Any version change drops both tables and builds them again, so stored data does not survive
 * an upgrade. The two DAOs are created lazily, cached in fields and dropped again on close.
 */
package com.elvetec.magini.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elvetec.magini.models.Album;
import com.elvetec.magini.models.Page;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	static final String DATABASE_NAME = "fotoalbum.sqlite";
	static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		createTables();
	}

	/**
	 * Table errors here are rethrown as RuntimeException, so the upgrade is not left half done
	 * silently.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Drop all tables and recreate them
		try {
			TableUtils.dropTable(connectionSource, Album.class, true);
			TableUtils.dropTable(connectionSource, Page.class, true);
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
		this.onCreate(db, connectionSource);
	}

	/**
	 * Uses the inherited connectionSource, so the database passed to onCreate is not needed;
	 * errors are only printed.
	 */
	public void createTables() {
		try {
			TableUtils.createTable(connectionSource, Album.class);
			TableUtils.createTable(connectionSource, Page.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void emptyTables() {
		try {
			TableUtils.clearTable(connectionSource, Album.class);
			TableUtils.clearTable(connectionSource, Page.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	Dao<Album, String> mAlbumDao;
	Dao<Page, String> mPageDao;

	/**
	 * Returns the cached DAO and fetches it from ORMLite only on the first call or after close.
	 */
	public Dao<Album, String> getAlbumDAO() throws SQLException {
		if (mAlbumDao == null) {
			mAlbumDao = getDao(Album.class);
		}
		return mAlbumDao;
	}

	public Dao<Page, String> getPageDAO() throws SQLException {
		if (mPageDao == null) {
			mPageDao = getDao(Page.class);
		}
		return mPageDao;
	}

	/**
	 * Clearing the cached DAOs makes the next getter call fetch new ones instead of reusing ones
	 * bound to the closed connection.
	 */
	public void close() {
		super.close();
		mAlbumDao = null;
		mPageDao = null;
	}

}
