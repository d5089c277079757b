package com.soldara.raven.customfield.searchers.statusterm;

/**
 * Factory of term parts: the wildcard part and parts for values that may be missing.
 */
public final class TermValues {

    /**
     * Lucene's wildcard for any sequence of characters.
     */
    public static final String ANY = "*";

    /**
     * One shared instance is enough because TermValue is immutable.
     */
    private static final TermValue ANY_VALUE = TermValue.of(ANY);

    private TermValues() {
    }

    /**
     * The part that matches any value; only meaningful in a wildcard query.
     */
    public static TermValue any() {
        return ANY_VALUE;
    }

    /**
     * The given value, or the wildcard when there is no value.
     */
    public static TermValue of(String value) {
        // Unlike TermValue.of, a missing value here means any value: "*" rather than "".
        return value == null ? any() : TermValue.of(value);
    }
}
