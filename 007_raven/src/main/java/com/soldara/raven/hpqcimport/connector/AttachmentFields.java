/*
 * Enumerates attachment entity fields as Field constants, each returning its hyphenated wire name,
 * such as "file-size".
 */
package com.soldara.raven.hpqcimport.connector;

public enum AttachmentFields implements Field {

    ID("id"),
    NAME("name"),
    FILE_SIZE("file-size"),
    PARENT_ID("parent-id"),
    PARENT_TYPE("parent-type");

    private final String value;

    AttachmentFields(final String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
