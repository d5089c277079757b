package com.soldara.raven.activity;

import java.util.Arrays;

/**
 * Where a new defect takes its default environments from: nowhere, the test, the test execution, or both.
 */
public enum DefectEnvironmentStrategy
{
    NONE,
    TEST,
    TESTEXECUTION,
    BOTH;

    /**
     * The constant of that name, ignoring case; NONE for an unknown name.
     */
    public static DefectEnvironmentStrategy getFromNameIgnoreCase(String name)
    {
        // A null or unrecognised stored name falls back to NONE, which turns the environment
        // defaults off.
        return Arrays.stream(values()).filter(value -> value.name().equalsIgnoreCase(name)).findFirst().orElse(NONE);
    }
}
