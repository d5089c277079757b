package com.soldara.raven.model;

/**
 * Names used in Cucumber JSON reports and in the example steps made from them.
 */
public final class CucumberModel {

    /**
     * A kind of report element, matched by name against the type of a stored example step.
     */
    public interface ElementType2 {
        /**
         * Enums satisfy this with their built-in name(), so the constant names are the strings
         * being matched.
         */
        String name();
    }

    /**
     * The kinds of elements an example result is made of.
     */
    public enum ElementType implements ElementType2 {
        /**
         * Lower case, because name() is compared with the type text; renaming a constant changes
         * which values match.
         */
        background,
        scenario,
        hook
    }

    /**
     * The root element an example step comes from.
     */
    public enum StepType {
        background,
        scenario,
        hook
    }

    /**
     * When a hook runs, kept as the keyword of the example step made from it.
     */
    public enum HookKind {
        before,
        after
    }

    /**
     * Step result statuses of a Cucumber report, matched ignoring case.
     */
    public enum ResultStatus {
        /**
         * Matched ignoring case, so the letter case does not matter but the spelling does.
         */
        PASSED,
        FAILED,
        SKIPPED,
        PENDING,
        UNDEFINED
    }

    private CucumberModel() {
    }
}
