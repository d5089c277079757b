package com.soldara.raven.preferences.beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A table's saved sort: the column id and whether it sorts ascending.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnSortPreferences {

    /**
     * Unknown JSON properties are ignored on read, so extra stored fields never fail it.
     */
    @JsonProperty
    private String column;
    @JsonProperty
    private boolean ascending;

    /**
     * Needed by Jackson to read the JSON. A missing ascending reads as false.
     */
    public ColumnSortPreferences() {
    }

    public ColumnSortPreferences(String column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
