/*
 * Stores the number of manual steps of a test issue in a dedicated count field.
 * updateTestStepsCount resolves the field, counts the issue's steps through the step service,
 * writes that number and reindexes the issue. If the field is not found, it only logs a warning.
 */
package com.soldara.raven.customfield.service.impl;

import static com.atlassian.plugin.util.Assertions.notNull;
import static com.soldara.raven.customfield.CustomFieldKey.MANUAL_TEST_STEPS_COUNT;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.customfield.PersistedValueUpdater;
import com.soldara.raven.customfield.service.ManualTestStepsCountCustomFieldService;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.CustomFieldUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultManualTestStepsCountCustomFieldService implements ManualTestStepsCountCustomFieldService {

  private static final Logger logger = LoggerFactory.getLogger(DefaultManualTestStepsCountCustomFieldService.class);

  private final TestStepService testStepService;
  private final IssueIndexService issueIndexService;

  public DefaultManualTestStepsCountCustomFieldService(TestStepService testStepService, IssueIndexService issueIndexService) {
    this.testStepService = testStepService;
    this.issueIndexService = issueIndexService;
  }

  @Override
  public long countTestSteps(final Issue testIssue) {
    notNull("testIssue", testIssue);
    // The count is the size of the full step list, so each update recomputes it from scratch
    // instead of adjusting the stored value.
    return testStepService.getIssueTestSteps(testIssue).size();
  }

  @Override
  public void updateTestStepsCount(final Issue testIssue) {
    notNull("testIssue", testIssue);

    final CustomField cf = CustomFieldUtil.getCustomField(MANUAL_TEST_STEPS_COUNT);
    if (cf != null) {
      persistCount(testIssue, cf, countTestSteps(testIssue));
    } else {
      logger.warn("Couldn't find custom field {}", MANUAL_TEST_STEPS_COUNT.name());
    }
  }

  /**
   * Widens the count to a double for the field type, which must implement PersistedValueUpdater
   * for the cast to succeed. The reindex afterwards makes searches reflect the stored value.
   */
  private void persistCount(Issue testIssue, CustomField cf, Long countValue) {
    PersistedValueUpdater cfType = (PersistedValueUpdater) cf.getCustomFieldType();
    cfType.updatePersistedValue(cf, testIssue, countValue.doubleValue());

    issueIndexService.reindexIssue(testIssue, false, false);
  }
}
