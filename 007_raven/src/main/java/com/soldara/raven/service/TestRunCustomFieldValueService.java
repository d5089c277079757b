package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import java.util.Optional;

/**
 * Values of test run custom fields.
 */
@RavenComponent
public interface TestRunCustomFieldValueService {
    /**
     * Empty when the issue holds no status value.
     */
    Optional<TestStatusCustomFieldValue> getStatusValue(Issue issue);

    Optional<TestStatusCustomFieldValue> saveStatusValue(Issue issue, TestStatusCustomFieldValue newValue);

    /**
     * Clears the status value of every issue.
     */
    void clearAllStatusValues();

    void deleteStatusValue(Issue issue);
}
