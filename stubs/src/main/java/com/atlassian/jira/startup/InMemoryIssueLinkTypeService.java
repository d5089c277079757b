// Stand-in for the Jira host: the issue link type service of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Answers the host's issue link types to every user (the stand-in host has no link permissions of its own).
 */
public class InMemoryIssueLinkTypeService implements IssueLinkTypeService {

    private final IssueLinkTypeManager issueLinkTypeManager;

    public InMemoryIssueLinkTypeService(IssueLinkTypeManager issueLinkTypeManager) {
        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    @Override
    public ServiceOutcome<Collection<IssueLinkType>> getIssueLinkTypes(ApplicationUser user) {
        Collection<IssueLinkType> types = new ArrayList<>(issueLinkTypeManager.getIssueLinkTypes());
        return new InMemoryServiceOutcome<>(types);
    }
}
