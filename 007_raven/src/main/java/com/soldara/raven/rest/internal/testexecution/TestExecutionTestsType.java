/*
 * An enum with one constant that pairs the external name testExecutionTests with a version
 * identifier. getByName looks the constant up by exact, case-sensitive name.
 */
package com.soldara.raven.rest.internal.testexecution;

import java.util.Arrays;
import java.util.Optional;

public enum TestExecutionTestsType {

    TEST_EXECUTION_TESTS("testExecutionTests", "test_version");

    private String name;

    private String version;

    TestExecutionTestsType(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Calls equals on the constant's name, so a null argument returns empty rather than throwing.
     * A different spelling such as "TestExecutionTests" also returns empty.
     */
    public static Optional<TestExecutionTestsType> getByName(String name) {
        return Arrays.stream(TestExecutionTestsType.values())
                .filter(testExecutionTestsType -> testExecutionTestsType.getName().equals(name))
                .findFirst();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
