package com.soldara.raven.rest.api.deprecated.v1.testrepository.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.soldara.raven.model.Folder;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates requests on the test repository of a project: its tests are the test issues of the
 * project.
 */
public class ProjectRepositoryValidator extends AbstractRepositoryValidator {

    private final Project project;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;

    public ProjectRepositoryValidator(Project project, FolderRepository folderRepository, IssueManager issueManager,
                                      RavenIssueTypeService issueTypeService) {
        super(folderRepository, project.getId().longValue(), Folder.FolderKind.TEST);
        this.project = project;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    protected String getEntityKey() {
        return project.getKey();
    }

    @Override
    public OperationResult<Set<Long>> validateTests(Collection<String> testKeys) {
        if (testKeys == null) {
            return OperationResult.fail("No tests given");
        }
        // Keeps the order of the request and drops repeated keys of the same test.
        Set<Long> testIds = new LinkedHashSet<>();
        List<String> errors = new ArrayList<>();
        for (String key : testKeys) {
            // A blank key counts as a missing issue rather than ending the loop. Every key is
            // checked, so one failure lists all bad keys, with the key shown as sent.
            Issue issue = StringUtils.isBlank(key) ? null : issueManager.getIssueObject(key.trim());
            if (issue == null) {
                errors.add("The issue '" + key + "' does not exist");
            } else if (!issueTypeService.isTest(issue)) {
                errors.add("The issue " + issue.getKey() + " is not a test");
            } else if (!Objects.equals(issue.getProjectId(), project.getId())) {
                errors.add("The test " + issue.getKey() + " does not belong to the project " + project.getKey());
            } else {
                testIds.add(issue.getId());
            }
        }
        // No partial set: one bad key fails the whole request.
        return errors.isEmpty() ? OperationResult.success(testIds) : OperationResult.fail(errors);
    }
}
