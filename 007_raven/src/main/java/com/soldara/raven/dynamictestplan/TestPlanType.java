package com.soldara.raven.dynamictestplan;

/**
 * A static test plan holds the tests added to it; a dynamic one takes the tests of a saved filter.
 */
public enum TestPlanType {
    /**
     * Adding a constant before DYNAMIC shifts ordinal() values.
     */
    STATIC,
    DYNAMIC
}
