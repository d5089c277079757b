package com.soldara.raven.customfield.searchers.statusterm;

import java.util.Objects;

/**
 * One part of an indexed requirement status term, either a literal value or the wildcard that
 * matches any value.
 */
public final class TermValue {

    private final String value;

    private TermValue(String value) {
        // Never null, because of() is the only way in and it maps null to "".
        this.value = value;
    }

    /**
     * The literal value; null is kept as an empty part.
     */
    public static TermValue of(String value) {
        // null becomes the empty part here. TermValues.of maps null to the wildcard instead.
        return new TermValue(value == null ? "" : value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(value, ((TermValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // The raw value, so a part can be joined into a term string directly.
        return value;
    }
}
