/*
 * Pairs each constant with a text label and resolves labels back to constants through getByName.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum TestVersionEnum {
		
	TEST_STEPS("TestSteps"),
	TEST_STEPS_COUNT("TestStepsCount"),
    PRE_CONDITIONS("PreConditions"),
    PRE_CONDITIONS_COUNT("PreConditionsCount"),
    TEST_RUNS("TestRuns"),
    TEST_RUNS_COUNT("TestRunsCount"),
    SCENARIO_TYPE("Cucumber Type"),
    CUCUMBER_SCENARIO("Cucumber Scenario"),
    GENERIC_TEST_DEFINITION("Generic Test Definition"),
    ID("Id"),
    NAME("Name"),
	TEST_TYPE("TestType"),
	RANK("Rank"),
    /**
     * The constant name and label differ here ("TestId"), as they also do for SCENARIO_TYPE
     * ("Cucumber Type"); lookup uses the label only.
     */
    ENTITY_ID("TestId"),
    AUTHOR("Author"),
    AUTHOR_ID("AuthorId"),
    AUTHOR_EMAIL("AuthorEmailAddress"),
    CREATED_DATE("Created"),
    UPDATED_DATE("Updated"),
    /**
     * These two labels start in lowercase, and matching is case-sensitive, so "IsArchived" would
     * not resolve.
     */
    IS_ARCHIVED("isArchived"),
    IS_DEFAULT("isDefault");

    private final String name;
	
	TestVersionEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public static Optional<TestVersionEnum> getByName(String name) {
		return Arrays.stream(TestVersionEnum.values()).filter(tve -> tve.getName().equals(name)).findFirst();
	}
}
