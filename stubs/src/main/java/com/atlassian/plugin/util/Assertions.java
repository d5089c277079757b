// Stand-in for the Atlassian plug-in system API (com.atlassian.plugin).
package com.atlassian.plugin.util;

public final class Assertions {

    private Assertions() {
    }

    public static <T> T notNull(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return value;
    }

    public static void isTrue(String name, boolean check) {
        if (!check) {
            throw new IllegalArgumentException(name);
        }
    }
}
