package com.soldara.raven.rest.internal.testexec;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The configured test order of a test execution table: the column's index and the direction.
 */
@DoNotObfuscate
public class SortOrderBean {

    @JsonProperty
    private int column;
    @JsonProperty
    private String direction;

    /**
     * The column index is passed separately; only the direction is read from the preferences. Null
     * preferences throw NullPointerException.
     */
    public SortOrderBean(ColumnSortPreferences sortPreferences, int column) {
        this.column = column;
        this.direction = sortPreferences.isAscending() ? "asc" : "desc";
    }

    public int getColumn() {
        return column;
    }

    public String getDirection() {
        return direction;
    }
}
