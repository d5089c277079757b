package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.zephyrimport.service.IssueLinkCreator;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the issue links of the Zephyr import, once each, and turns the links that Zephyr made
 * between its tests and their defects into Raven defect links.
 */
@RavenComponent
public class IssueLinkCreatorImpl implements IssueLinkCreator {

    private static final Logger logger = LoggerFactory.getLogger(IssueLinkCreatorImpl.class);

    private final IssueLinkManager issueLinkManager;
    private final RavenConfigurationService ravenConfigurationService;
    private final RavenConfiguration ravenConfiguration;
    private final RavenIssueTypeService issueTypeService;

    public IssueLinkCreatorImpl(final IssueLinkManager issueLinkManager,
                                final RavenConfigurationService ravenConfigurationService,
                                final RavenConfiguration ravenConfiguration,
                                final RavenIssueTypeService issueTypeService) {
        this.issueLinkManager = issueLinkManager;
        this.ravenConfigurationService = ravenConfigurationService;
        this.ravenConfiguration = ravenConfiguration;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Does nothing when linking is disabled or the same link already exists.
     */
    @Override
    public void createLink(final long sourceId, final long destinationId, final long linkTypeId, final Long sequence,
                           final ApplicationUser user) throws CreateException {
        // With linking switched off this returns quietly instead of throwing, so callers cannot
        // tell a skipped link from a created one.
        if (!issueLinkManager.isLinkingEnabled()) {
            logger.debug("Issue linking is disabled, link {} -> {} not created", sourceId, destinationId);
            return;
        }
        // The existence check is what lets the import run again without duplicating links of the
        // same type between the same two issues.
        if (issueLinkManager.getIssueLink(sourceId, destinationId, linkTypeId) != null) {
            logger.debug("Link {} -> {} of type {} already exists", sourceId, destinationId, linkTypeId);
            return;
        }
        issueLinkManager.createIssueLink(sourceId, destinationId, linkTypeId, sequence, user);
    }

    /**
     * A Zephyr link of a type that is not one of Raven's defect link types gets a Raven defect
     * link beside it, from the test to the defect, for each defect link type (when defects are
     * linked to tests). The Zephyr link itself is kept.
     */
    @Override
    public void handleExistingLink(final IssueLink issueLink, final ApplicationUser user) {
        if (issueLink == null) {
            return;
        }
        // Null link types are dropped. A set means each defect link type is created only once.
        final Set<Long> defectLinkTypeIds = ravenConfigurationService.getDefectIssueLinkTypes().stream()
                .filter(Objects::nonNull)
                .map(IssueLinkType::getId)
                .collect(Collectors.toSet());
        // A link that already is a defect link is left alone and gets no copies.
        if (defectLinkTypeIds.contains(issueLink.getLinkTypeId())) {
            logger.debug("Link {} is already a defect link", issueLink.getId());
            return;
        }
        if (!ravenConfiguration.isLinkDefectsToTestEnabled()) {
            logger.debug("Linking defects to tests is disabled, link {} left as it is", issueLink.getId());
            return;
        }
        final Issue source = issueLink.getSourceObject();
        // The test is the source unless the source is known, is not a test, and the destination is
        // a test. A link with a null source, or with no test at either end, is read as running
        // from source to destination.
        final boolean testIsSource = source == null || issueTypeService.isTest(source)
                || !issueTypeService.isTest(issueLink.getDestinationObject());
        final Long testId = testIsSource ? issueLink.getSourceId() : issueLink.getDestinationId();
        final Long defectId = testIsSource ? issueLink.getDestinationId() : issueLink.getSourceId();
        // A failure for one link type is logged and the remaining types are still tried, so this
        // method never throws.
        defectLinkTypeIds.forEach(linkTypeId -> {
            try {
                createLink(testId, defectId, linkTypeId, null, user);
            } catch (CreateException e) {
                logger.error("Unable to link defect {} to test {}", defectId, testId, e);
            }
        });
    }
}
