/*
 * Persists an album as an ORMLite row and keeps its pages in two forms: the foreign collection
 * loaded from the pages table, and a plain list used for sorting, counting and numbering. Reads go
 * through getPageArray, which builds the list from the foreign collection on first use and
 * re-sorts it by page number on every call. convertPages moves pages between the two forms, so
 * mPages must be set before any read that finds the list still null.
 */
package com.elvetec.magini.models;

import android.content.Context;
import android.text.TextUtils;

import com.elvetec.magini.Constants;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DatabaseTable(tableName = "albums")
public class Album {
	@DatabaseField(generatedId = true)
	private int albumid;

	@DatabaseField
	private String albumtitle;

	@ForeignCollectionField
	ForeignCollection<Page> mPages;
	
	private List<Page> pages;
	
	public Album() {
		
	}
	
	/**
	 * With true, pre-fills MIN_PAGES_FOR_ORDER empty pages numbered from 0 and linked to this
	 * album; with false the list stays null until first read.
	 */
	public Album(Context context, boolean fillPageArray) {
		if(fillPageArray) {
			pages = new ArrayList<Page>();
			for(int i = 0; i < Constants.MIN_PAGES_FOR_ORDER; i++) {
				pages.add(new Page(context, i, this));
			}
		}
	}
	
	public String getAlbumtitle() {
		return this.albumtitle;
	}

	public void setAlbumtitle(String albumtitle) {
		this.albumtitle = albumtitle;
	}

	/**
	 * Returns the generated id as text; it is "0" until ORMLite assigns an id.
	 */
	public String getAlbumid() {
		return String.valueOf(albumid);
	}

	public void setAlbumid(int albumid) {
		this.albumid = albumid;
	}

	/**
	 * Appends every page of the collection to the existing list, so a second call lists each page
	 * twice.
	 */
	public void setPages(ForeignCollection<Page> pages) {
		this.mPages = pages;
		if(this.pages == null)
			this.pages = new ArrayList<Page>();
		for(Page p : mPages) {
			this.pages.add(p);
		}
	}
	
	public ForeignCollection<Page> getPages() {
		return this.mPages;
	}

	public int getAllPageCount() {
		return this.getPageArray().size();
	}
	
	public int getFilledPageCount() {
		int filledPageCount = 0;
		List<Page> pagesArray = this.getPageArray();
		for(Page page : pagesArray) {
			if(TextUtils.isEmpty(page.getPhotoURL()) == false)
				filledPageCount++;
		}
		return filledPageCount;
	}
	
	public void addPage(Page page) {
		if(pages == null)
			pages = new ArrayList<Page>();
		// Pages past MAX_PAGES_FOR_ORDER are dropped without any signal to the caller.
		if(pages.size() < Constants.MAX_PAGES_FOR_ORDER) {
			pages.add(page);
		}
	}

	public void addPages(Collection<Page> pages) {
		mPages.addAll(pages);
	}
	
	/**
	 * A list whose size differs from the collection replaces the collection's rows; otherwise the
	 * list is rebuilt from the collection. A null mPages throws NullPointerException in either
	 * branch.
	 */
	public void convertPages() {
		if(pages != null && pages.size() != mPages.size()) {
			mPages.clear();
			mPages.addAll(pages);
		} else {
			pages = new ArrayList<Page>();
			pages.addAll(mPages);
		}
	}
	
	public List<Page> getPageArray() {
		if(pages == null) {
			convertPages();
		}
		// Sorts in place, so callers get the album's own list and their edits to it stay in the
		// album.
		Collections.sort(pages, new PageSorter());
		return pages;
	}
	
	public List<Page> getPageArray(Context context) {
		if(pages == null) {
			convertPages();
		}
		
		for(Page page : pages) {
			page.init(context);
		}
		
		Collections.sort(pages, new PageSorter());
		return pages;
	}

	public void setPageArray(List<Page> pages) {
		this.pages = pages;
	}
	
	/**
	 * Returns one past the highest page number: numbers 0, 3 and 1 give 4, and an album with no
	 * pages gives 1.
	 */
	public int getNewPageNumber() {
		int pageCount = 0;
		for(Page p : getPageArray()) {
			if(p.getPageNumber() > pageCount)
				pageCount = p.getPageNumber();
		}
		return pageCount+1;
	}
	
	/**
	 * Only pages with a photo are renumbered, from 0 in current sort order; empty pages keep their
	 * old numbers and can end up sharing a number with a renumbered page.
	 */
	public void resetPageNumbers() {
		int newPageNumber = 0;
		for(Page p : getPageArray()) {
			if(!TextUtils.isEmpty(p.getPhotoURL())) {
				p.setPageNumber(newPageNumber);
				p.setIndex(newPageNumber);
				newPageNumber++;
			}
		}
	}

	class PageSorter implements Comparator<Page> {
		@Override
		public int compare(Page lhs, Page rhs) {
			// Ascending by page number; Collections.sort is stable, so equal numbers keep their
			// relative order.
			return lhs.getPageNumber() - rhs.getPageNumber();
		}
	}
}
