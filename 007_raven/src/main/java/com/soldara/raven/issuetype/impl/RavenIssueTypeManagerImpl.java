package com.soldara.raven.issuetype.impl;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.issuetype.RavenIssueTypeManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds each Raven issue type's Jira issue type by its stored id, else by its name, else creates it (the sub test
 * execution as a sub-task type), and stores the id found.
 */
public class RavenIssueTypeManagerImpl implements RavenIssueTypeManager
{
    private static final Logger LOG = LoggerFactory.getLogger(RavenIssueTypeManagerImpl.class);

    private final IssueTypeManager issueTypeManager;
    private final RavenIssueTypeService issueTypeService;

    public RavenIssueTypeManagerImpl(IssueTypeManager issueTypeManager, RavenIssueTypeService issueTypeService)
    {
        this.issueTypeManager = issueTypeManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public void createIssueTypes()
    {
        for (RavenIssueType ravenIssueType : RavenIssueType.values()) {
            // A type whose stored id still resolves is skipped, so running this again creates
            // nothing for types already set up.
            if (issueTypeService.safeGetIssueType(ravenIssueType).isPresent()) {
                continue;
            }
            // An existing type with the same name, compared ignoring case, is reused before a new
            // one is created. The first match wins.
            IssueType issueType = findByName(ravenIssueType.getName()).orElseGet(() -> create(ravenIssueType));
            // The id is stored for found and created types alike, so the next run skips this type.
            issueTypeService.storeIssueTypeId(ravenIssueType, issueType.getId());
        }
    }

    private Optional<IssueType> findByName(String name)
    {
        return issueTypeManager.getIssueTypes().stream()
                .filter(issueType -> name.equalsIgnoreCase(issueType.getName()))
                .findFirst();
    }

    private IssueType create(RavenIssueType ravenIssueType)
    {
        // For example, TEST gets the description "Raven Test".
        String description = "Raven " + ravenIssueType.getLabel();
        LOG.info("Creating the issue type {}", ravenIssueType.getName());
        return ravenIssueType.isSubTask()
                ? issueTypeManager.createSubTaskIssueType(ravenIssueType.getName(), description, null)
                : issueTypeManager.createIssueType(ravenIssueType.getName(), description, null);
    }
}
