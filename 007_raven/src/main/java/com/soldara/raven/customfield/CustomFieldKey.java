package com.soldara.raven.customfield;

import com.soldara.raven.util.PluginUtil;

/**
 * The plug-in's custom fields: the type key of each field's custom field type, its name, and the Raven
 * issue types it is placed on (none for the fields shown on requirements, that is any issue type).
 * The id of the field made for a key is kept in the plug-in properties under {@link #getPropertyKey()}.
 */
public enum CustomFieldKey {

    /**
     * Fields are created in the order declared here. The type key also makes up getId and
     * getPropertyKey, and the name becomes the field's name, so changing either changes how the
     * field is made and found.
     */
    TEST_TYPE("test-type-custom-field", "Test Type", "test"),
    AUTOMATED_TEST_TYPE("automated-test-type-custom-field", "Automated Test Type", "test"),
    MANUAL_TEST_STEPS("manual-test-steps-custom-field", "Manual Test Steps", "test"),
    MANUAL_TEST_STEPS_COUNT("manual-test-steps-count-custom-field", "Manual Test Steps Count", "test"),
    TEST_STEPS("steps-editor-custom-field", "Cucumber Scenario", "test"),
    TEST_PATH("path-editor-custom-field", "Generic Test Definition", "test"),
    TEST_PRECONDITION("test-precondition-custom-field", "Pre-Conditions association with a Test", "test"),
    TEST_TESTSETS("test-sets-custom-field", "Test Sets association with a Test", "test"),
    TEST_TESTPLAN("test-test-plans-custom-field", "Test Plans associated with a Test", "test"),
    TEST_PLAN_FILTER("test-plan-filter-custom-field", "Test Plans filter", "test"),
    TEST_REPOSITORY_PATH("test-repository-path-custom-field", "Test Repository Path", "test"),
    TEST_RUN_STATUS("test-run-status-custom-field", "TestRunStatus", "test"),
    PRECONDITION_TYPE("precondition-type-custom-field", "Pre-Condition Type", "precondition"),
    PRECONDITION_CONDITIONS("precondition-editor-custom-field", "Conditions", "precondition"),
    PRECONDITION_TEST("precondition-test-custom-field", "Tests association with a Pre-Condition", "precondition"),
    TESTSET_TEST("tests-custom-field", "Tests association with a Test Set", "testset"),
    TESTSET_STATUS("test-set-status-custom-field", "Test Set Status", "testset"),
    /**
     * Test execution fields are also placed on the sub-task test execution type.
     */
    TESTEXEC_TESTS("test-exec-custom-field", "Tests association with a Test Execution", "testexecution", "subtasktestexecution"),
    TESTEXEC_STATUS("test-execution-status-custom-field", "Test Execution Status", "testexecution", "subtasktestexecution"),
    TESTEXEC_DEFECTS("test-exec-defects-custom-field", "Test Execution Defects", "testexecution", "subtasktestexecution"),
    TESTEXEC_REVISION("test-exec-revision-custom-field", "Revision", "testexecution", "subtasktestexecution"),
    /**
     * The begin and end dates are also placed on test plans.
     */
    TESTEXEC_START_DATE("test-exec-start-date-custom-field", "Begin Date", "testexecution", "subtasktestexecution", "testplan"),
    TESTEXEC_END_DATE("test-exec-end-date-custom-field", "End Date", "testexecution", "subtasktestexecution", "testplan"),
    TEST_PLAN("test-plan-custom-field", "Test Plan", "testexecution", "subtasktestexecution"),
    TEST_ENVIRONMENTS("test-environments-custom-field", "Test Environments", "testexecution", "subtasktestexecution"),
    TESTPLAN_TEST("test-plan-tests-custom-field", "Tests associated with Test Plan", "testplan"),
    TESTPLAN_STATUS("test-plan-status-custom-field", "Test Plan Status", "testplan"),
    TESTPLAN_ROOT_FOLDERS("test-plan-root-folders-custom-field", "Test Plan Folders", "testplan"),
    /**
     * No issue types are given: requirement fields, so getArguments is empty.
     */
    REQUIREMENT_GROUP_TEST_STATUS("requirement-version-test-status-custom-field", "Requirement Status"),
    TEST_COUNT("issue-link-count-custom-field", "Test Count");

    private static final String PROPERTY_PREFIX = "raven.customfield.";

    private final String key;
    private final String name;
    /**
     * Holds the varargs array. It is only handed out as a copy.
     */
    private final String[] arguments;

    CustomFieldKey(final String key, final String name, final String... arguments) {
        this.key = key;
        this.name = name;
        this.arguments = arguments;
    }

    /** The type key of the field's custom field type in the plug-in descriptor. */
    public String getKey() {
        return key;
    }

    /** The complete key of the custom field type: plug-in key and type key. */
    public String getId() {
        // For TEST_TYPE: the plug-in key, then ":test-type-custom-field".
        return PluginUtil.PLUGIN_KEY + ":" + key;
    }

    /**
     * getName, getFieldName and getLabel all return the same name.
     */
    public String getName() {
        return name;
    }

    public String getFieldName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    /** The keys of the Raven issue types the field is placed on; empty for requirement fields. */
    public String[] getArguments() {
        // A copy, so callers cannot change the constant's array.
        return arguments.clone();
    }

    public String getPropertyKey() {
        // For TEST_TYPE: "raven.customfield.test-type-custom-field".
        return PROPERTY_PREFIX + key;
    }
}
