package com.soldara.raven.customfield.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.bean.TestExecStatusCustomFieldValue;

/**
 * Calculates the value of the test execution status custom field.
 */
@RavenComponent
public interface TestExecStatusCustomFieldService {

    /**
     * The field value for the given test execution issue.
     */
    TestExecStatusCustomFieldValue calculateTestExecStatus(Issue testExecIssue);
}
