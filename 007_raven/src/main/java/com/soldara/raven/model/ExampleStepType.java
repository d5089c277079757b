package com.soldara.raven.model;

/**
 * The type of a step of an example result, as stored in the step's TYPE column.
 */
public enum ExampleStepType {
    /**
     * Read back by name from the TYPE column; renaming a constant leaves existing rows unmatched.
     */
    background,
    scenario,
    hook
}
