package com.soldara.raven.customfield.searchers.statusterm;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A requirement status as it is indexed: the status ordinal, the scope, the test status, the test
 * run status and the version, written as one term "status|scope|testStatus|runStatus|version".
 * The version comes last so that it may itself contain the separator.
 */
public final class StatusTerm {

    public static final String SEPARATOR = "|";

    /**
     * The split limit keeps any further '|' inside the version. For example "1|a|b|c|v|x" gives
     * version "v|x".
     */
    private static final int PARTS = 5;

    private final String status;
    private final String scope;
    private final String testStatus;
    private final String runStatus;
    private final String version;

    /**
     * Package-private, so terms come from parse or from the builders.
     */
    StatusTerm(String status, String scope, String testStatus, String runStatus, String version) {
        this.status = nullToEmpty(status);
        this.scope = nullToEmpty(scope);
        this.testStatus = nullToEmpty(testStatus);
        this.runStatus = nullToEmpty(runStatus);
        this.version = nullToEmpty(version);
    }

    /**
     * Reads a term written by toTermString; missing trailing parts are empty, and null gives a
     * term with every part empty.
     */
    public static StatusTerm parse(String term) {
        final String[] parts = new String[PARTS];
        if (term != null) {
            // split takes a regex, and a bare "|" would match the empty string, so the separator
            // is quoted.
            final String[] split = term.split(Pattern.quote(SEPARATOR), PARTS);
            // Missing trailing slots stay null and become "". For example "1|a" gives status "1",
            // scope "a" and the rest empty.
            System.arraycopy(split, 0, parts, 0, split.length);
        }
        return new StatusTerm(parts[0], parts[1], parts[2], parts[3], parts[4]);
    }

    public String getStatus() {
        return status;
    }

    public String getScope() {
        return scope;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public String getVersion() {
        return version;
    }

    public String toTermString() {
        // Only the version may contain '|'. A separator in any earlier part would shift the parts
        // when the string is parsed back.
        return String.join(SEPARATOR, status, scope, testStatus, runStatus, version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return toTermString().equals(((StatusTerm) o).toTermString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, scope, testStatus, runStatus, version);
    }

    @Override
    public String toString() {
        return toTermString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
