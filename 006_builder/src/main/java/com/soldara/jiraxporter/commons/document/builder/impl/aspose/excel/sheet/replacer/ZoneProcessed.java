/*
 * Holds the outcome of processing one worksheet zone: counts of added and removed rows and
 * columns, a total row count, and flags for single-field, removed and ignored zones. Objects are
 * made by the seven-argument constructor or by the nested builder, whose build() passes every
 * field but the ignore flag through that constructor and then sets the flag on its own.
 * StaticZoneProcessor returns one holding only totalRows and addedColumns, and reads
 * isSingleField, getTotalRows, getAddedColumns and isRemoved from the results of its cell
 * processors to widen its scan window.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

public class ZoneProcessed {
	private boolean singleField = false;
	private boolean removed = false;

	private int totalRows = 0;
	private int addedRows = 0;
	private int removedRows = 0;
	private int addedColumns = 0;
	private int removedColumns = 0;

	// marks the zone to be ignored in further calculations
	private boolean ignoreZone = false;

	public ZoneProcessed() {
	}

	/**
	 * The parameter order is not the field order: totalRows comes after the column counts and
	 * removed comes last, so a swapped argument still compiles; ignoreZone has no parameter and
	 * stays false.
	 */
	public ZoneProcessed(boolean singleField, int addedRows, int removedRows,
			int addedColumns, int removedColumns,int totalRows, boolean removed ) {
		super();
		this.singleField = singleField;
		this.addedRows = addedRows;
		this.removedRows = removedRows;
		this.addedColumns = addedColumns;
		this.removedColumns = removedColumns;
		this.totalRows = totalRows;
		this.removed = removed;
	}

	public boolean isSingleField() {
		return singleField;
	}

	public void setSingleField(boolean singleField) {
		this.singleField = singleField;
	}

	public int getAddedRows() {
		return addedRows;
	}

	public int getRemovedRows() {
		return removedRows;
	}

	public int getAddedColumns() {
		return addedColumns;
	}

	public int getRemovedColumns() {
		return removedColumns;
	}

	/**
	 * Adds to the current count rather than replacing it, so addRows(2) then addRows(3) leaves 5;
	 * totalRows is not changed.
	 */
	public void addRows(int rows) {
		this.addedRows += rows;
	}

	public void addRemovedRows(int rows){
		this.removedRows += rows;
	}

	public int getTotalRows() {
		return this.totalRows;
	}
	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public void setAddedColumns(int addedColumns) {
		this.addedColumns = addedColumns;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	/**
	 * Returns the ignoreZone field.
	 */
	public boolean isToIgnore() {
		return ignoreZone;
	}

	public void setIgnoreZone(boolean ignoreZone) {
		this.ignoreZone = ignoreZone;
	}

	@Override
	public String toString() {
		// The ignore flag is left out of this text.
		return "ZoneProcessed [singleField=" + singleField + ", removed=" + removed + ", totalRows=" + totalRows +
				", addedRows=" + addedRows + ", removedRows=" + removedRows + ", addedColumns=" + addedColumns + ", removedColumns=" + removedColumns + "]";
	}

	public static final ZoneProcessedBuilder builder() {
		return new ZoneProcessedBuilder();
	}

	public static final class ZoneProcessedBuilder {

		private boolean singleField = false;
		private boolean removed = false;

		private int totalRows = 0;
		private int addedRows = 0;
		private int removedRows = 0;
		private int addedColumns = 0;
		private int removedColumns = 0;

		// marks the zone to be ignored in further calculations
		private boolean ignoreZone = false;

		/**
		 * Private, so builder() is the only way to get a builder.
		 */
		private ZoneProcessedBuilder () {}

		public ZoneProcessedBuilder withSingleField(boolean singleField) {
			this.singleField = singleField;
			return this;
		}

		public ZoneProcessedBuilder withRemoved(boolean removed) {
			this.removed = removed;
			return this;
		}

		public ZoneProcessedBuilder withTotalRows(int totalRows) {
			this.totalRows = totalRows;
			return this;
		}
		public ZoneProcessedBuilder withAddedRows(int addedRows) {
			this.addedRows = addedRows;
			return this;
		}
		public ZoneProcessedBuilder withRemovedRows(int removedRows) {
			this.removedRows = removedRows;
			return this;
		}
		public ZoneProcessedBuilder withAddedColumns(int addedColumns) {
			this.addedColumns = addedColumns;
			return this;
		}
		public ZoneProcessedBuilder withRemovedColumns(int removedColumns) {
			this.removedColumns = removedColumns;
			return this;
		}

		public ZoneProcessedBuilder withIgnoreZone(boolean ignoreZone) {
			this.ignoreZone = ignoreZone;
			return this;
		}

		public ZoneProcessed build() {
			// The ignore flag is set after construction because the constructor takes no argument
			// for it.
			ZoneProcessed zoneProcessed = new ZoneProcessed (this.singleField, addedRows, removedRows, addedColumns, removedColumns, totalRows,removed);
			zoneProcessed.setIgnoreZone(ignoreZone);
			return zoneProcessed;
		}
	}
}
