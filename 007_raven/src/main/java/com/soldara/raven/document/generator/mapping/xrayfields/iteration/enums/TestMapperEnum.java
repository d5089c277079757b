/*
 * Pairs each constant with a text label and resolves labels back to constants through getByName;
 * lookup goes by label, so a constant name like TEST_SET does not match its label "TestSets".
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum TestMapperEnum {

    TEST_STEPS("TestSteps"),
    TEST_STEPS_COUNT("TestStepsCount"),
    PRE_CONDITIONS("PreConditions"),
    PRE_CONDITIONS_COUNT("PreConditionsCount"),
    TEST_RUNS("TestRuns"),
    TEST_RUNS_COUNT("TestRunsCount"),
    LASTEST_STATUS("Latest Status"),
    TEST_SET_COUNT("TestSetsCount"),
    TEST_SET("TestSets"),
    TEST_RUN_STATUS("TestRunStatus"),
    TEST_REPOSITORY_PATH("TestRepositoryPath"),
    TEST_VERSIONS("TestVersions"),
    TEST_VERSIONS_COUNT("TestVersionsCount");

    private String name;

	TestMapperEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the first constant whose label equals name exactly and case-sensitively, or an empty
	 * Optional otherwise, including for null.
	 */
	public static Optional<TestMapperEnum> getByName(String name) {
		return Arrays.stream(TestMapperEnum.values()).filter(tme -> tme.getName().equals(name)).findFirst();
	}
}
