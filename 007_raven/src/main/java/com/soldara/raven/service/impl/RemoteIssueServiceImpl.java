package com.soldara.raven.service.impl;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.net.ResponseException;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.RemoteServiceWrapper;
import com.soldara.raven.service.RemoteServiceWrapper.ApiVersion;
import com.soldara.raven.util.RemoteIssueUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote defects: issues of other Jira instances reached through the host's application links, and the remote
 * issue links that tie them to local issues.
 */
public class RemoteIssueServiceImpl implements RemoteIssueService {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteIssueServiceImpl.class);

    /**
     * A resource relative to /rest/api/<version>/ on the remote instance, which
     * RemoteServiceWrapper builds.
     */
    private static final String ISSUE_RESOURCE = "issue/";

    private final ApplicationLinkService applicationLinkService;
    private final RemoteIssueLinkService remoteIssueLinkService;
    private final RemoteServiceWrapper remoteServiceWrapper;
    private final RavenConfigurationService ravenConfigurationService;
    private final JiraAuthenticationContext authenticationContext;

    public RemoteIssueServiceImpl(ApplicationLinkService applicationLinkService, RemoteIssueLinkService remoteIssueLinkService,
                                  RemoteServiceWrapper remoteServiceWrapper, RavenConfigurationService ravenConfigurationService,
                                  JiraAuthenticationContext authenticationContext) {
        this.applicationLinkService = applicationLinkService;
        this.remoteIssueLinkService = remoteIssueLinkService;
        this.remoteServiceWrapper = remoteServiceWrapper;
        this.ravenConfigurationService = ravenConfigurationService;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Links the destination to the remote issue that the global id names in the application of applicationId.
     * Null when the application, the remote issue or the link cannot be had.
     */
    @Override
    public RemoteIssueLink createRemoteLink(Issue destination, String globalId, Long applicationId) {
        // Bad input returns null before any application link or remote call is tried.
        if (destination == null || applicationId == null || !RemoteIssueUtils.isGlobalIdValid(globalId)) {
            return null;
        }
        // The numeric id is passed as its decimal string, the form getApplicationLink parses into
        // an ApplicationId.
        ApplicationLink applicationLink = getApplicationLink(String.valueOf(applicationId));
        if (applicationLink == null) {
            LOG.debug("No application link {} for remote link {}", applicationId, globalId);
            return null;
        }
        // The remote issue id is taken from the global id and read again from the remote instance,
        // so the link gets the remote issue's current title, summary and icon.
        RemoteIssueLinkBean2 remoteIssue = getRemoteLinkBean(String.valueOf(RemoteIssueUtils.getIssueIdFromGlobalId(globalId)),
                applicationLink.getId().get());
        if (remoteIssue == null) {
            return null;
        }
        return createLink(destination, globalId, applicationLink, remoteIssue);
    }

    /**
     * Links the test issue to the remote issue at the api resource (for example "issue/KEY-1") of the primary
     * Jira application link. Null when there is no such link or issue, or the link cannot be created.
     */
    @Override
    public RemoteIssueLink addRemoteLink(Issue testIssue, String api) {
        if (testIssue == null || StringUtils.isBlank(api)) {
            return null;
        }
        ApplicationLink applicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);
        if (applicationLink == null) {
            LOG.debug("No Jira application link to read {}", api);
            return null;
        }
        RemoteIssueLinkBean2 remoteIssue = fetch(applicationLink, api);
        if (remoteIssue == null) {
            return null;
        }
        // The global id is built from the link's id and the id the remote instance returned, not
        // from the api path the caller gave.
        String globalId = RemoteIssueUtils.getGlobalId(applicationLink.getId().get(), remoteIssue.getIssueId());
        return createLink(testIssue, globalId, applicationLink, remoteIssue);
    }

    @Override
    public Optional<List<RemoteIssueLink>> getRemoteLinks(Issue destination) {
        if (destination == null) {
            return Optional.empty();
        }
        RemoteIssueLinkService.RemoteIssueLinkListResult result =
                remoteIssueLinkService.getRemoteIssueLinksForIssue(authenticationContext.getLoggedInUser(), destination);
        // An empty Optional means the links could not be read. An issue without remote links gives
        // a present, empty list.
        if (result == null || !result.isValid() || result.getRemoteIssueLinks() == null) {
            return Optional.empty();
        }
        // A copy, so the caller may change the list.
        return Optional.of(new ArrayList<>(result.getRemoteIssueLinks()));
    }

    @Override
    public RemoteIssueLinkBean2 getRemoteLinkBean(String remoteIssueId, String applicationId) {
        if (StringUtils.isBlank(remoteIssueId)) {
            return null;
        }
        ApplicationLink applicationLink = getApplicationLink(applicationId);
        if (applicationLink == null) {
            return null;
        }
        return fetch(applicationLink, ISSUE_RESOURCE + remoteIssueId.trim());
    }

    @Override
    public Collection<ApplicationLink> getApplicationLinks() {
        List<ApplicationLink> links = new ArrayList<>();
        // Only links of the Jira application type are listed.
        applicationLinkService.getApplicationLinks(JiraApplicationType.class).forEach(links::add);
        return links;
    }

    @Override
    public ApplicationLink getApplicationLink(String applicationId) {
        if (StringUtils.isBlank(applicationId)) {
            return null;
        }
        try {
            // A link whose application type is not installed is treated as missing and gives null.
            return applicationLinkService.getApplicationLink(new ApplicationId(applicationId.trim()));
        } catch (TypeNotInstalledException e) {
            LOG.debug("Application link {} cannot be used: {}", applicationId, e.getMessage());
            return null;
        }
    }

    /**
     * Any failure gives null, as does an issue that is not found. Missing credentials log at debug
     * because the user has to authorise the link; other response errors log at warn.
     */
    private RemoteIssueLinkBean2 fetch(ApplicationLink applicationLink, String api) {
        try {
            return remoteServiceWrapper.fetchRemoteIssue(applicationLink, api, ApiVersion.VERSION_2).orElse(null);
        } catch (CredentialsRequiredException e) {
            LOG.debug("Credentials needed to read {} from {}: {}", api, applicationLink.getName(), e.getMessage());
        } catch (ResponseException e) {
            LOG.warn("Cannot read {} from {}: {}", api, applicationLink.getName(), e.getMessage());
        }
        return null;
    }

    private RemoteIssueLink createLink(Issue destination, String globalId, ApplicationLink applicationLink,
                                       RemoteIssueLinkBean2 remoteIssue) {
        RemoteIssueLinkBuilder builder = new RemoteIssueLinkBuilder()
                .issueId(destination.getId())
                .globalId(globalId)
                .title(remoteIssue.getTitle())
                .summary(remoteIssue.getSummary())
                .url(remoteIssue.getUrl())
                .iconUrl(remoteIssue.getIconUrl())
                .iconTitle(remoteIssue.getIconTitle())
                .applicationName(applicationLink.getName())
                .applicationType(RemoteIssueLink.APPLICATION_TYPE_JIRA);
        // The relationship is set only when one is configured, so it is otherwise left unset on
        // the builder.
        ravenConfigurationService.getDefectLinkRelationship().ifPresent(builder::relationship);

        ApplicationUser user = authenticationContext.getLoggedInUser();
        // Validation and creation run as the same user. A failure in either is logged and gives
        // null rather than an exception.
        RemoteIssueLinkService.CreateValidationResult validation = remoteIssueLinkService.validateCreate(user, builder.build());
        if (!validation.isValid()) {
            LOG.debug("Remote link {} on {} not valid: {}", globalId, destination.getKey(),
                    validation.getErrorCollection().getErrorMessages());
            return null;
        }
        RemoteIssueLinkService.RemoteIssueLinkResult result = remoteIssueLinkService.create(user, validation);
        if (!result.isValid()) {
            LOG.debug("Remote link {} on {} not created: {}", globalId, destination.getKey(),
                    result.getErrorCollection().getErrorMessages());
            return null;
        }
        return result.getRemoteIssueLink();
    }
}
