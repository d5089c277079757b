/*
 * Shared string keys: the filter, sortby and clause attribute names, the bulk issue index and
 * count variable names, and empty and zero default values.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

public interface XporterMappingConstants {

    public static final String EMPTY_MAP = "";
    public static final String ZERO_VALUE_STRING = "0";

    public static final String FILTERATTR = "filter";
    public static final String SORTBYATTR = "sortby";
    public static final String JQLATTR = "clause";

    public static final String BULK_ISSUE_INDEX = "BulkIssueIndex";
    public static final String BULK_ISSUE_COUNT = "BulkIssuesCount";
}
