package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * The functions a field placeholder can apply to its value.
 */
public enum FunctionType {
    /**
     * FieldProcessor's switches use these names. Renaming one breaks its case there.
     */
    None, Wiki, Html, DateFormat, DurationFormat, NumberFormat, Escape, FullName, EmailAddress, Filter, JqlCount, JqlIssueField
}
