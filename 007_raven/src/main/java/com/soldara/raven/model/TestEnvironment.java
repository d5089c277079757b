package com.soldara.raven.model;

import java.util.Objects;

/**
 * The test environment a status is asked for: every environment (no filter), runs without an
 * environment, or one named environment.
 */
public final class TestEnvironment {

    private enum Kind { ALL, WITHOUT, NAMED }

    /**
     * A shared instance: ALL has a null name and WITHOUT has "". Because equals compares kind and
     * name, any other instance of those kinds equals these too.
     */
    private static final TestEnvironment ALL = new TestEnvironment(Kind.ALL, null);
    private static final TestEnvironment WITHOUT = new TestEnvironment(Kind.WITHOUT, "");

    private final Kind kind;
    private final String name;

    private TestEnvironment(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    /**
     * A null name means every environment; an empty one means runs without an environment.
     */
    public static TestEnvironment of(String name) {
        if (name == null) {
            return ALL;
        }
        // Names are trimmed, so " Staging " and "Staging" are the same environment. A name of only
        // spaces means runs without an environment.
        String trimmed = name.trim();
        return trimmed.isEmpty() ? WITHOUT : new TestEnvironment(Kind.NAMED, trimmed);
    }

    public static TestEnvironment fromName(String name) {
        return of(name);
    }

    public static TestEnvironment fromString(String name) {
        return of(name);
    }

    /**
     * Reads an environment sent by the browser, where "null" also stands for no choice.
     */
    public static TestEnvironment fromState(String state) {
        // Unlike of, a blank state or the text "null" gives every environment here, not runs
        // without one. So the browser state "" never selects WITHOUT.
        if (state == null || state.trim().isEmpty() || "null".equals(state.trim())) {
            return ALL;
        }
        return of(state);
    }

    public static TestEnvironment all() {
        return ALL;
    }

    public static TestEnvironment any() {
        return ALL;
    }

    public static TestEnvironment empty() {
        return ALL;
    }

    /**
     * No environment chosen, so no environment filter.
     */
    public static TestEnvironment none() {
        return ALL;
    }

    public static TestEnvironment current() {
        return ALL;
    }

    public static TestEnvironment getDefault() {
        return ALL;
    }

    public static TestEnvironment defaultEnvironment() {
        return ALL;
    }

    public static TestEnvironment createDefault() {
        return ALL;
    }

    /**
     * The environment name; "" for runs without an environment and null for every environment.
     */
    public String getName() {
        return name;
    }

    /**
     * The environment as status results and stored scopes key it: "-1" for every environment,
     * otherwise the name.
     */
    public String getId() {
        // Runs without an environment get "" here, the same as getName.
        return isAll() ? "-1" : name;
    }

    public boolean isAll() {
        return kind == Kind.ALL;
    }

    public boolean isAllEnvironments() {
        return isAll();
    }

    public boolean isAny() {
        return isAll();
    }

    public boolean isAnyEnvironment() {
        return isAll();
    }

    /**
     * True when only runs without an environment are asked for.
     */
    public boolean isNone() {
        return kind == Kind.WITHOUT;
    }

    public boolean isWithoutEnvironment() {
        return isNone();
    }

    public boolean isNoEnvironment() {
        return isNone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TestEnvironment)) {
            return false;
        }
        TestEnvironment other = (TestEnvironment) o;
        return kind == other.kind && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, name);
    }

    @Override
    public String toString() {
        // Both ALL and WITHOUT print as "", so use isAll or isNone to tell them apart, not this
        // text.
        return name == null ? "" : name;
    }
}
