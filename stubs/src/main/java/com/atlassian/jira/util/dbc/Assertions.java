// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.dbc;

import java.util.Collection;

public final class Assertions {
    private Assertions() {
    }

    public static <T> T notNull(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return value;
    }

    public static String notBlank(String name, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " should not be blank!");
        }
        return value;
    }

    public static <C extends Collection<?>> C containsNoNulls(String name, C collection) {
        notNull(name, collection);
        if (collection.contains(null)) {
            throw new IllegalArgumentException(name + " should not contain nulls!");
        }
        return collection;
    }
}
