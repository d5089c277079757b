/*
 * Holds pairs of message keys and default display names for the tabs on screens for tests, test
 * sets, test executions, pre-conditions, sub-task test executions and test plans. Each tab has a
 * CODE_LABEL_TAB key and, next to it, a TAB_NAME label, so adding a tab means adding both. The
 * fields are plain public static strings with no behaviour.
 */
package com.soldara.raven.util;

public class RavenScreenConstants {

  /**
   * Test
   */
  public static String TEST_GENERAL_CODE_LABEL_TAB = "raven-screen-manager.test.tab-label.general-tab";
  /**
   * The label "General" recurs for every issue kind below, so only the key tells these tabs apart.
   */
  public static String TEST_GENERAL_TAB_NAME = "General";

  public static String TEST_DETAILS_CODE_LABEL_TAB = "raven-screen-manager.test.tab-label.details-tab";
  public static String TEST_DETAILS_TAB_NAME = "Test Details";

  public static String TEST_SETS_CODE_LABEL_TAB = "raven-screen-manager.test.tab-label.sets-tab";
  public static String TEST_SETS_TAB_NAME = "Test Sets";

  public static String TEST_PRECONDITIONS_CODE_LABEL_TAB = "raven-screen-manager.test.tab-label.preconditions-tab";
  public static String TEST_PRECONDITIONS_TAB_NAME = "Pre-Conditions";

  /**
   * Tab listing the test plans that include the test, keyed under the test group.
   */
  public static String  TEST_TESTPLANS_CODE_LABEL_TAB = "raven-screen-manager.test.tab-label.testplans-tab";
  public static String  TEST_TESTPLANS_TAB_NAME = "Test Plans";

  public static String  TEST_ASSOC_ISSUES_CODE_LABEL_TAB = "raven-screen-manager.test.tab-label.assoc-issues-tab";
  public static String  TEST_ASSOC_ISSUES_TAB_NAME = "Link Issues";

  /**
   * Test Set
   */
  public static String TESTSET_GENERAL_CODE_LABEL_TAB = "raven-screen-manager.testset.tab-label.general-tab";
  public static String TESTSET_GENERAL_TAB_NAME = "General";

  public static String TESTSET_TESTS_CODE_LABEL_TAB = "raven-screen-manager.testset.tab-label.tests-tab";
  /**
   * The same "Tests" label is used for pre-conditions further down, with its own key.
   */
  public static String TESTSET_TESTS_TAB_NAME = "Tests";

  /**
   * Test Exec
   */
  public static String TESTEXEC_GENERAL_CODE_LABEL_TAB = "raven-screen-manager.testexec.tab-label.general-tab";
  /**
   * Test executions and sub-task test executions share both labels, "General" and "Test Execution
   * Details", but have separate keys.
   */
  public static String TESTEXEC_GENERAL_TAB_NAME = "General";

  public static String TESTEXEC_DETAILS_CODE_LABEL_TAB = "raven-screen-manager.testexec.tab-label.details-tab";
  public static String TESTEXEC_DETAILS_TAB_NAME = "Test Execution Details";

  /**
   * Pre Condition
   */
  public static String PRECONDITION_GENERAL_CODE_LABEL_TAB = "raven-screen-manager.precondition.tab-label.general-tab";
  public static String PRECONDITION_GENERAL_TAB_NAME = "General";

  public static String PRECONDITION_DETAILS_CODE_LABEL_TAB = "raven-screen-manager.precondition.tab-label.details-tab";
  public static String PRECONDITION_DETAILS_TAB_NAME = "Pre-Condition Details";

  public static String PRECONDITION_TESTS_CODE_LABEL_TAB = "raven-screen-manager.precondition.tab-label.tests-tab";
  /**
   * Pre-condition counterpart of the test-set "Tests" tab; the key differs only in the issue-kind
   * segment.
   */
  public static String PRECONDITION_TESTS_TAB_NAME = "Tests";

  /**
   * Subtask Test Exec
   */
  public static String SUBTASK_TESTEXEC_GENERAL_CODE_LABEL_TAB = "raven-screen-manager.subtask-testexec.tab-label.general-tab";
  /**
   * Keyed under "subtask-testexec" so that sub-task screens can be set up apart from regular test
   * executions.
   */
  public static String SUBTASK_TESTEXEC_GENERAL_TAB_NAME = "General";

  public static String SUBTASK_TESTEXEC_DETAILS_CODE_LABEL_TAB = "raven-screen-manager.subtask-testexec.tab-label.details-tab";
  public static String SUBTASK_TESTEXEC_DETAILS_TAB_NAME = "Test Execution Details";

  /**
   * Test Plan
   */
  public static String  TESTPLAN_GENERAL_CODE_LABEL_TAB = "raven-screen-manager.testplan-tab-label.general-tab";
  /**
   * These keys use the segment as written above, so lookups must match the strings exactly.
   */
  public static String  TESTPLAN_GENERAL_TAB_NAME = "General";

  public static String  TESTPLAN_DETAILS_CODE_LABEL_TAB = "raven-screen-manager.testplan-tab-label.details-tab";
  public static String  TESTPLAN_DETAILS_TAB_NAME = "Test Plan Details";
}
