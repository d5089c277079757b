package com.soldara.raven.model;

/**
 * Names of the elements of a Cucumber JSON report.
 */
public final class CucumberReport {

    /**
     * The element types of a feature in a Cucumber report.
     */
    public enum ElementType {
        /**
         * The constant names are the report's element type strings; renaming one stops it
         * matching.
         */
        background,
        scenario,
        hook
    }

    private CucumberReport() {
    }
}
