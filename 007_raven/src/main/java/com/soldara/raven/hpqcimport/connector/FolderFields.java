/*
 * Lists test-folder fields as Field constants; getSortClause wraps a name and direction into a
 * sort expression, e.g. HIERARCHICAL_PATH with "ASC" gives "{hierarchical-path[ASC]}".
 */
package com.soldara.raven.hpqcimport.connector;

public enum FolderFields implements Field {

    ID("id"),
    PARENT("parent-id"),
    NAME("name"),
    ORDER("order-id"),
    HIERARCHICAL_PATH("hierarchical-path");

    String value;

    FolderFields(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public String getSortClause(String order) {
        return "{" + value + "[" + order + "]}";
    }

}
