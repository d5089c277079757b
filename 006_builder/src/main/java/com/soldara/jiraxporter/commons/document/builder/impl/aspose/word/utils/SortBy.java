package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * How the images of an images placeholder are ordered.
 */
public enum SortBy {
    /**
     * valueOf needs the exact case of these names.
     */
    None, Name, Date
}
