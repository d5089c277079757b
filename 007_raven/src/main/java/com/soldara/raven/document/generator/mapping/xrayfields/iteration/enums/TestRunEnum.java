/*
 * Pairs each constant with a text label and resolves label strings back to constants through
 * getByName. Labels mix spaced forms such as "Execution Status" with joined forms such as
 * "TestStepsCount", and lookup matches them character for character.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum TestRunEnum {

    EXECUTION_STATUS("Execution Status"),
    ASSIGNEE_ID("AssigneeId"),
    RANK("Rank"),
    EXECUTED_BY("Executed By"),
    STARTED_ON("Started On"),
    FINISHED_ON("Finished On"),
    COMMENT("Comment"),
    EXECUTION_DEFECTS_COUNT("ExecutionDefectsCount"),
    TEST_STEPS_DEFECTS_COUNT("TestStepsDefectsCount"),
    EXECUTION_EVIDENCES_COUNT("ExecutionEvidencesCount"),
    PRECONDITION("PreCondition"),
    PRE_CONDITIONS("PreConditions"),
    PRE_CONDITIONS_COUNT("PreConditionsCount"),
    EXECUTION_EVIDENCES("ExecutionEvidences"),
    EXECUTION_DEFECTS("ExecutionDefects"),
    /**
     * This label has a space, unlike "CucumberScenario" in IterationsEnum, so a name that resolves
     * there finds no match here.
     */
    CUCUMBER_SCENARIO("Cucumber Scenario"),
    GENERIC_TEST_DEFINITION("Generic Test Definition"),
    TEST_STEPS("TestSteps"),
    TEST_STEPS_COUNT("TestStepsCount"),
    TEST_EXECUTION("TestExecution"),
    ASSIGNEE("Assignee"),
    REQUIREMENTS_COUNT("RequirementsCount"),
    REQUIREMENTS("Requirements"),
    /**
     * The label is plural ("TestSetsCount") while the constant name is singular; getByName goes by
     * the label.
     */
    TEST_SET_COUNT("TestSetsCount"),
    TEST_SET("TestSets"),
    FIX_VERSIONS("FixVersions"),
    ACTIVITY_ENTRIES_COUNT("ActivityEntriesCount"),
    ACTIVITY_ENTRIES("ActivityEntries"),
    IS_DATA_DRIVEN("IsDataDriven"),
    ITERATION_OVERALL_EXECUTION_STATUS("Iterations Overall Execution Status"),
    PARAMETERS("Parameters"),
    PARAMETERS_COUNT("ParametersCount"),
	ITERATIONS_COUNT("IterationsCount"),
    ITERATIONS("Iterations"),
    IMAGES("Images"),
    TEST_VERSION_NAME("TestVersionName"),
    TEST_VERSION_ID("TestVersionId"),
    TEST_VERSION_RANK("TestVersionRank"),
    TEST_VERSION_CREATED("TestVersionCreated"),
    TEST_VERSION_UPDATED("TestVersionUpdated"),
    TEST_VERSION_AUTHOR("TestVersionAuthor"),
    TEST_VERSION_AUTHOR_ID("TestVersionAuthorId"),
    TEST_VERSION_AUTHOR_EMAIL_ADDRESS("TestVersionAuthorEmailAddress"),
    TEST_VERSION_DEFAULT("TestVersionIsDefault"),
    TEST_VERSION_ARCHIVED("TestVersionIsArchived"),
    TEST_TYPE("Test Type"),
    ELAPSED_TIME("Elapsed Time");

    /**
     * Set only by the constructor, and no setter exists, so each label stays fixed for the
     * constant's lifetime.
     */
    private String name;

    TestRunEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Scans constants in declaration order; every label here is distinct, so at most one can
     * match, and a null or unknown name gives an empty Optional.
     */
    public static Optional<TestRunEnum> getByName(String name) {
        return Arrays.stream(TestRunEnum.values()).filter(tre -> tre.getName().equals(name)).findFirst();
    }
}
