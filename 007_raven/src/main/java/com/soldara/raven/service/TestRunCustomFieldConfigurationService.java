package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.model.TestRun;
import java.util.List;

/**
 * Configuration of test run custom fields.
 */
@RavenComponent
public interface TestRunCustomFieldConfigurationService {
    /**
     * The fields applicable to this run in the project.
     */
    List<CustomFieldBean> getCustomFields(Project project, TestRun testRun);

    List<CustomFieldBean> getCustomFieldsForType(Project project, String type);

    /**
     * Tests one field against a type name.
     */
    boolean isApplicable(CustomFieldBean bean, String typeName);

    List<CustomFieldBean> filterForRun(TestRun testRun, List<CustomFieldBean> customFields);

    /**
     * Keeps the fields that apply to the test type.
     */
    List<CustomFieldBean> filterForType(List<CustomFieldBean> customFieldBeans, String testType);

    String getTestRunType(TestRun run);

    String getIssueTypeValue(Issue issue);
}
