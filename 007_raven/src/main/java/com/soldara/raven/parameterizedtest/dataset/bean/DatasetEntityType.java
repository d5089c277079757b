package com.soldara.raven.parameterizedtest.dataset.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetExportHelper;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetProjectManager;
import com.soldara.raven.service.ParamTypePermissionService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Arrays;
import java.util.Optional;

/**
 * The kinds of entity that own a dataset: a test, a test within a test plan (its test plan link), a test
 * run, and a called test within a calling step (its test call).
 */
public enum DatasetEntityType {
    TEST,
    TEST_TP,
    TEST_RUN,
    /**
     * forValue matches these names ignoring case, so renaming a constant changes which text it
     * accepts.
     */
    CALLED_STEP;

    /** The type with the given name, ignoring case. */
    public static Optional<DatasetEntityType> forValue(String value) {
        // Null or unknown text gives empty; "test_run" gives TEST_RUN.
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(value)).findFirst();
    }

    /**
     * The type of the datasets edited from the given issue: a test (or no issue) edits the test's own
     * dataset, a test plan the dataset of its test, a test execution the dataset of its test run.
     */
    public static Optional<DatasetEntityType> fromContextIssue(RavenIssueTypeService issueTypeService, Issue contextIssue) {
        if (contextIssue == null || issueTypeService.isTest(contextIssue)) {
            return Optional.of(TEST);
        }
        if (issueTypeService.isTestPlan(contextIssue)) {
            return Optional.of(TEST_TP);
        }
        // Sub-task test executions map to test runs, like plain ones.
        if (issueTypeService.isTestExecution(contextIssue) || issueTypeService.isSubTaskTestExecution(contextIssue)) {
            return Optional.of(TEST_RUN);
        }
        // Any other issue type gives empty.
        return Optional.empty();
    }

    /** The name of the exported dataset file of the entity of this type with the id. */
    public String getExportFileName(DatasetExportHelper exportHelper, long entityId) {
        return exportHelper.getExportFileName(this, entityId);
    }

    /** The project of the entity of this type with the id. */
    public Optional<Project> getProject(DatasetProjectManager projectManager, long entityId) {
        return projectManager.findProject(this, entityId);
    }

    /**
     * True when the current user may use the dataset of the entity of this type with the id (its test,
     * test plan link, test run or test call).
     */
    public boolean hasPermission(ParamTypePermissionService permissionService, long entityId) {
        // The key built here has no parameterized test id, so the check covers the whole entity,
        // not one version.
        return permissionService.hasDatasetPermission(DatasetKey.of(entityId, this));
    }

    /** True when the current user may change the dataset. */
    public boolean hasDatasetPermission(ParamTypePermissionService permissionService, DatasetKey key) {
        // Does not use this constant; the key's own type decides.
        return permissionService.hasDatasetPermission(key);
    }
}
