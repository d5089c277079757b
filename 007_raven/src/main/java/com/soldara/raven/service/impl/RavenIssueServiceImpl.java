package com.soldara.raven.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.service.RavenIssueService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.IssueUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds issue objects of Raven types that stand for issues no longer in Jira, e.g. a deleted test that a test
 * run still refers to. The issues carry the key, the summary, the issue type and, when the key's project
 * exists, the project; they are never stored.
 */
public class RavenIssueServiceImpl implements RavenIssueService {

    private static final Logger LOG = LoggerFactory.getLogger(RavenIssueServiceImpl.class);

    private final RavenIssueTypeService issueTypeService;
    private final ProjectManager projectManager;

    public RavenIssueServiceImpl(final RavenIssueTypeService issueTypeService, final ProjectManager projectManager) {
        this.issueTypeService = issueTypeService;
        this.projectManager = projectManager;
    }

    /**
     * An issue of the type whose key and summary are resultName.
     */
    @Override
    public MutableIssue createIssue(final RavenIssueType issueType, final String resultName) {
        // The result name serves as both the key and the summary, so a blank or non-key name still
        // gives an issue, just without a project.
        return build(issueType, resultName, resultName);
    }

    /**
     * The test the run's copy was taken from.
     */
    @Override
    public MutableIssue createIssueFromMemento(final TestMemento memento) {
        return build(RavenIssueType.TEST, memento.getKey(), memento.getSummary());
    }

    /**
     * The pre-condition the run's copy was taken from.
     */
    @Override
    public MutableIssue createIssueFromResult(final PreCondResult preCondResult) {
        return build(RavenIssueType.PRECONDITION, preCondResult.getKey(), preCondResult.getSummary());
    }

    private MutableIssue build(final RavenIssueType issueType, final String key, final String summary) {
        // The host's issue factory is looked up when an issue is built, as the other blank issues of the plug-in are.
        final MutableIssue issue = ComponentAccessor.getIssueFactory().getIssue();
        // Throws IllegalStateException when no Jira issue type is stored for this Raven type, so
        // nothing is built in that case.
        issue.setIssueType(issueTypeService.findIssueType(issueType));
        issue.setKey(key);
        issue.setSummary(summary);
        // The key is trimmed only for checking and parsing; the issue keeps it as given. A null or
        // malformed key leaves the project unset instead of reaching IssueKey.from.
        if (key != null && IssueUtils.isValidKey(key.trim())) {
            final Project project = projectManager.getProjectObjByKey(IssueKey.from(key.trim()).getProjectKey());
            // A key whose project no longer exists leaves the issue without a project id.
            if (project != null) {
                issue.setProjectId(project.getId());
            }
        }
        LOG.debug("Built a {} issue for {}", issueType, key);
        return issue;
    }
}
