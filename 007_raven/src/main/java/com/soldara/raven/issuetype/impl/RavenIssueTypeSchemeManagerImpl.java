package com.soldara.raven.issuetype.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.issuetype.RavenIssueTypeSchemeManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issue type schemes are the configuration schemes of the host's issue type field: a new one holds the Jira issue
 * types of the Raven issue types, and a project is given one by adding the project's context to the scheme, after
 * taking it from the scheme it had (a project without one uses the host's default scheme).
 */
public class RavenIssueTypeSchemeManagerImpl implements RavenIssueTypeSchemeManager
{
    private static final Logger LOG = LoggerFactory.getLogger(RavenIssueTypeSchemeManagerImpl.class);

    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final FieldConfigSchemeManager fieldConfigSchemeManager;
    private final RavenIssueTypeService issueTypeService;

    public RavenIssueTypeSchemeManagerImpl(IssueTypeSchemeManager issueTypeSchemeManager,
            FieldConfigSchemeManager fieldConfigSchemeManager, RavenIssueTypeService issueTypeService)
    {
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public FieldConfigScheme createIssueTypeScheme(String name)
    {
        // Types whose Jira issue type cannot be found are dropped, so the scheme can hold fewer
        // than all six. createIssueTypes has to run first for it to hold every type.
        List<String> issueTypeIds = Arrays.stream(RavenIssueType.values())
                .map(issueTypeService::safeGetIssueType)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(IssueType::getId)
                .collect(Collectors.toList());
        LOG.debug("Creating the issue type scheme '{}' with the issue types {}", name, issueTypeIds);
        return issueTypeSchemeManager.create(name, null, issueTypeIds);
    }

    @Override
    public void associateProject(Project project, FieldConfigScheme scheme)
    {
        // A project has one issue type scheme, so it leaves the one it had.
        fieldConfigSchemeManager.removeSchemeAssociation(Collections.singletonList(context(project.getId())), scheme.getField());
        // The new context list replaces all of the scheme's contexts. It is the scheme's current
        // projects without this one, plus this one, so a project left out of the list would lose
        // the scheme.
        List<JiraContextNode> contexts = new ArrayList<>();
        // For example, with projects 10 and 11 already on the scheme, adding 11 gives one context
        // each for 10 and 11, not 11 twice.
        scheme.getAssociatedProjectIds().stream().filter(id -> !id.equals(project.getId())).map(this::context)
                .forEach(contexts::add);
        contexts.add(context(project.getId()));
        fieldConfigSchemeManager.updateFieldConfigScheme(scheme, contexts, scheme.getField());
    }

    @Override
    public void removeIssueTypeSchemeAssociation(Project project)
    {
        FieldConfigScheme scheme = issueTypeSchemeManager.getConfigScheme(project);
        // With no scheme found there is nothing to remove.
        if (scheme != null) {
            // Only this project's context is removed; other projects on the scheme keep it.
            fieldConfigSchemeManager.removeSchemeAssociation(Collections.singletonList(context(project.getId())), scheme.getField());
        }
    }

    private JiraContextNode context(Long projectId)
    {
        // Each call builds a new ProjectContext for the id.
        return new ProjectContext(projectId, ComponentAccessor.getProjectManager());
    }
}
