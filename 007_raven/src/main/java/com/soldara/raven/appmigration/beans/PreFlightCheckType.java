/*
 * Lists the kinds of pre-flight check, each bound to a fixed message-key string that getLabel
 * returns; PreFlightResult stores one constant to say which check it reports on.
 */
package com.soldara.raven.appmigration.beans;

public enum PreFlightCheckType {
    TEST_RUN("raven.migration.preflight.testrun.label"),
    TEST_PLAN_TEST("raven.migration.preflight.testplan.tests.label"),
    TEST_PRECONDITION("raven.migration.preflight.test.precondition.label"),
    TEST_EXEC_TEST_PLAN("raven.migration.preflight.testexec.testplan.label"),
    TEST_SET_TEST("raven.migration.preflight.testset.test.label"),
    TEST_RUN_DEFECT("raven.migration.preflight.testrun.defect.label"),
    TEST_CALL_TEST("raven.migration.preflight.test.call.test.label"),
    TEST_REQUIREMENT_LINK("raven.migration.preflight.configuration.testslink.name");

    /**
     * Set once per constant from the enum declaration, so it is never null for the listed
     * constants.
     */
    private final String label;

    PreFlightCheckType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
