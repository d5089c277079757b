/*
 * Carries one page of rows for a data table request, with total as the size of the candidate set
 * and filtered as the number of matches, as IssueDataSource fills them. The rows are fixed at
 * construction. Total and the optional aggregates map can be replaced later through setters, while
 * filtered and the start position cannot.
 */
package com.soldara.raven.datatable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataTableResult<T> {
    /*
     * =========================================================================
     * =========================== INSTANCE FIELDS =============================
     * =========================================================================
     */

    private final List<T> rows;

    /**
     * Not final, unlike filtered and startPosition, because setTotal may change it after
     * construction.
     */
    private int total;

    private final int filtered;

    private final Integer startPosition;

    /**
     * Stays null when the four-argument constructor is used.
     */
    private Map<String, Integer> aggregates;

    /*
     * =========================================================================
     * ========================== CONSTRUCTOR ==================================
     * =========================================================================
     */
    public DataTableResult(final List<T> rows,
                           final int total,
                           final int filtered,
                           final Integer startPosition) {
        // Wraps the list in a read-only view, so getRows callers cannot add or remove rows, but
        // changes to the caller's own list still show through.
        this.rows = Collections.unmodifiableList(rows);
        this.total = total;
        this.filtered = filtered;
        this.startPosition = startPosition;
    }
    
    public DataTableResult(final List<T> rows, final int total, final int filtered, final Integer startPosition, Map<String,Integer> aggregates) {
    	// Sets the shared fields through the four-argument constructor first, then the aggregates
    	// that it leaves null.
    	this(rows, total, filtered, startPosition);
    	this.aggregates = aggregates;
    }

    /*
     * =========================================================================
     * ========================== ACCESSOR METHODS =============================
     * =========================================================================
     */

    public List<T> getRows() {
        return rows;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public int getFiltered() {
        return filtered;
    }

    public Integer getStartPosition() {
        return startPosition;
    }

    @Override
    public String toString() {
        // Leaves out rows and aggregates, so the output does not grow with the number of rows.
        return "Result [total=" + total + ", filtered=" + filtered
                + ", startPosition=" + startPosition + "]";
    }

	public Map<String, Integer> getAggregates() {
		return aggregates;
	}

	public void setAggregates(Map<String, Integer> aggregates) {
		this.aggregates = aggregates;
	}
}
