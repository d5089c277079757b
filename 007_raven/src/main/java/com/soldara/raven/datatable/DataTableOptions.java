/*
 * Holds the paging range, global search text, per-column search values and sort columns for one
 * data table request. It is filled through chained setters and read back by the data source. A
 * null start, length or search means that option was not set, and both maps start empty.
 */
package com.soldara.raven.datatable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataTableOptions {

	/*
	 * =========================================================================
	 * =========================== INSTANCE FIELDS =============================
	 * =========================================================================
	 */
	
	private Integer positionStart;

	/**
	 * Stays null until setRange or setPositionLength sets it. In IssueDataSource a null length
	 * means no paging at all, and a null start means paging from index 0.
	 */
	private Integer positionLength;

	/**
	 * Sort columns keep insertion order, so when several are given, they are applied in the
	 * order in which they were added.
	 */
	private final Map<String, String> sortColumns = new LinkedHashMap<>();

	private String search;

	/**
	 * Keyed by column, so adding the same column twice keeps only the last value; unlike the sort
	 * columns, the order of entries is not kept.
	 */
	private final Map<String, String> searchColumns = new HashMap<>();
	

	/*
	 * =========================================================================
	 * ========================== INSTANCE METHODS =============================
	 * =========================================================================
	 */
	
	public DataTableOptions setRange(int positionStart, int positionLength) {
		// The ints are boxed, so a range set here is never null; only setPositionLength can clear
		// the length again.
		this.positionStart = positionStart;
		this.positionLength = positionLength;
		return this;
	}

	public DataTableOptions setSearch(String search) {
		this.search = search;
		return this;
	}

	public DataTableOptions addSearchColumn(String column, String search) {
		searchColumns.put(column, search);
		return this;
	}

	public DataTableOptions addSortColumn(String column, String dir) {
		sortColumns.put(column, dir);
		return this;
	}

	public Integer getPositionStart() {
		return positionStart;
	}

	public Integer getPositionLength() {
		return positionLength;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it alter these options.
	 */
	public Map<String, String> getSortColumns() {
		return sortColumns;
	}

	public String getSearch() {
		return search;
	}

	public Map<String, String> getSearchColumns() {
		return searchColumns;
	}

	public void setPositionLength(Integer positionLength) {
		this.positionLength = positionLength;
	}

	@Override
	public String toString() {
		return "Options [positionStart=" + positionStart + ", positionLength="
				+ positionLength + ", search=" + search + ", searchColumns="
				+ searchColumns + ", sortColumns=" + sortColumns + "]";

	}

}
