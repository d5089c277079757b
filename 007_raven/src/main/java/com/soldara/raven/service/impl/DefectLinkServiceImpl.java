/*
 * Manages links between Jira test issues and defect issues: it lists linked defects, creates and
 * removes local defect links, creates and deletes remote links to defects on a linked Jira
 * application, and classifies existing links. The issue types counted as defects come from
 * IssueTypeMappingManager, and the link types and remote relationship come from
 * RavenConfigurationService. Test and test execution roles are checked through
 * RavenIssueTypeService. Every write acts as the logged-in user. Creating a remote link also sends
 * a back link request to the remote application through RemoteServiceWrapper after the local link
 * is created.
 */
package com.soldara.raven.service.impl;

import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.soldara.raven.issuetype.RavenIssueType.SUBTASKTESTEXECUTION;
import static com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION;
import static com.soldara.raven.util.UserUtil.getLoggedInUser;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.util.Assertions;
import com.atlassian.sal.api.net.ResponseException;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.DefectLinkService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RemoteServiceWrapper;
import com.soldara.raven.service.RemoteServiceWrapper.ApiVersion;
import com.soldara.raven.util.RemoteIssueUtils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefectLinkServiceImpl implements DefectLinkService {

    /**
     * Package-visible; used only for debug messages about remote link responses and errors.
     */
    static final Logger logger = LoggerFactory.getLogger(DefectLinkServiceImpl.class);

    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final RemoteIssueLinkService remoteIssueLinkService;
    private final RemoteServiceWrapper remoteServiceWrapper;
    private final RavenConfigurationService ravenConfigurationService;

    public DefectLinkServiceImpl(IssueManager issueManager,
                                 IssueLinkManager issueLinkManager,
                                 IssueTypeMappingManager issueTypeMappingManager,
                                 IssueLinkTypeManager issueLinkTypeManager,
                                 RavenIssueTypeService ravenIssueTypeService,
                                 RemoteIssueLinkService remoteIssueLinkService,
                                 RemoteServiceWrapper remoteServiceWrapper, RavenConfigurationService ravenConfigurationService) {

        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.remoteIssueLinkService = remoteIssueLinkService;
        this.remoteServiceWrapper = remoteServiceWrapper;
        this.ravenConfigurationService = ravenConfigurationService;
    }

    /**
     * Returns a list of defect issues that are linked from the given test.
     *
     * @param testExec the test issue
     * @return a list of {@link Issue}s
     */
    @Override
    public List<Issue> getLinkedTests(Issue testExec) {

        // Only issues of the Test type are considered; any other issue yields an empty list
        // without reading links.
        if (!ravenIssueTypeService.isIssueOfType(testExec, RavenIssueType.TEST))
            return emptyList();

        List<IssueType> defectIssueTypes = issueTypeMappingManager.getDefectIssueTypes();

        // An issue that is not yet created has no stored links, so the empty list is returned.
        if (testExec.isCreated()) {
            final List<IssueLink> linkCollection = issueLinkManager.getOutwardLinks(testExec.getId());
            // Links with a missing destination are dropped before the type check, so only existing
            // issues of a defect type remain.
            return linkCollection.stream()
                    .map(IssueLink::getDestinationObject)
                    .filter(Objects::nonNull)
                    .filter(issue -> defectIssueTypes.contains(issue.getIssueType()))
                    .collect(toList());
        }

        return emptyList();
    }

    /**
     * Returns a list of {@link Issue} that are the destination of linked defects of a given test execution.
     *
     * @param testExec - a test execution
     * @return a list of {@link Issue}s
     */
    @Override
    public List<Issue> getLinkedDefects(Issue testExec) {
        // Accepts both test executions and sub-task test executions; any other type yields an
        // empty list.
        if (!ravenIssueTypeService.isIssueOfType(testExec, TESTEXECUTION, SUBTASKTESTEXECUTION))
            return emptyList();

        List<IssueType> defectIssueTypes = issueTypeMappingManager.getDefectIssueTypes();

        if (testExec.isCreated()) {
            final Collection<IssueLink> linkCollection = issueLinkManager.getOutwardLinks(testExec.getId());
            // Guava's filter and transform give lazy views; newArrayList copies them so the
            // returned list no longer depends on the link collection.
            return newArrayList(transform(filter(linkCollection, new Predicate<IssueLink>() {
                @Override
                public boolean apply(IssueLink issueLink) {
                    return defectIssueTypes.contains(issueLink.getDestinationObject().getIssueType());
                }
            }), new Function<IssueLink, Issue>() {
                @Override
                public Issue apply(IssueLink issueLink) {
                    return issueLink.getDestinationObject();
                }
            }));
        }

        return emptyList();
    }

    /**
     * Creates an IssueLink of the first configured link type from testExecution to the bug issue.
     *
     * @param testExecution a test execution
     * @param bugIssue      the Issue object of a bug
     */
    @Override
    public void createLink(Issue testExecution, Issue bugIssue) throws CreateException {
        // Delegates with the bug's ID, so both creation paths share the same link type choice.
        createLinkById(testExecution, bugIssue.getId());
    }


    @Override
    public void createLinkById(Issue testExecution, Long bugIssueId) throws CreateException {
        ApplicationUser user = getLoggedInUser();

        // Only the first configured defect link type is used because the loop breaks after one
        // link; when none are configured no link is created and no error is raised.
        for (IssueLinkType issueLinkType : ravenConfigurationService.getDefectLinkTypes()) {
            issueLinkManager.createIssueLink(testExecution.getId(), bugIssueId,
                    issueLinkType.getId(), null, user);
            break;
        }
    }

    @Override
    public void removeLink(Issue testExecution, Issue bugIssue) throws RemoveException {
        ApplicationUser user = getLoggedInUser();

        // Uses the same first configured type as createLinkById, so it removes what that method
        // creates; other configured types are never inspected.
        for (final IssueLinkType issueLinkType : ravenConfigurationService.getDefectLinkTypes()) {
            final List<IssueLink> outwardIssueLinks = issueLinkManager.getOutwardLinks(testExecution.getId());

            for (IssueLink link : outwardIssueLinks) {
                // Every outward link matching both destination and type is removed, so duplicates
                // of that link disappear together.
                if (link.getDestinationId().equals(bugIssue.getId()) && link.getIssueLinkType().equals(issueLinkType))
                    issueLinkManager.removeIssueLink(link, user);
            }

            break;
        }
    }

    @Override
    public void deleteRemoteLink(Issue testExecution, String externalID) throws RemoveException {
        ApplicationUser user = getLoggedInUser();
        // The remote link is looked up by the global ID on this test execution; if none is found
        // the method does nothing.
        final RemoteIssueLinkService.RemoteIssueLinkResult remoteLinkResult = remoteIssueLinkService.getRemoteIssueLinkByGlobalId(user, testExecution, externalID);

        if(remoteLinkResult != null && remoteLinkResult.getRemoteIssueLink() != null){
            final RemoteIssueLinkService.DeleteValidationResult result = remoteIssueLinkService.validateDelete(user, remoteLinkResult.getRemoteIssueLink().getId());

            // Deletion runs only when validation reported no errors; a failed validation is
            // ignored silently.
            if (result.getErrorCollection() == null || !result.getErrorCollection().hasAnyErrors()){
                remoteIssueLinkService.delete(user, result);
            }
        }
    }

    /*
    * Will create a link to the respective Defect*/
    @Override
    public void createRemoteLink(TestRun testRun, ApplicationLink linkedJiraApplicationLink,
                                 RemoteIssueLinkBean2 result, Issue testExecution) {

        ApplicationUser user = getLoggedInUser();

        final RemoteIssueLinkBuilder builder = new RemoteIssueLinkBuilder();

        // The global ID combines the application link ID with the remote issue ID, which is the
        // value deleteRemoteLink later expects.
        builder.globalId(RemoteIssueUtils.getGlobalId(linkedJiraApplicationLink.getId().get(), result.getId()));
        builder.url(result.getUrl());
        builder.title(result.getTitle());
        builder.applicationName(linkedJiraApplicationLink.getName());
        builder.applicationType(linkedJiraApplicationLink.getType().getI18nKey());
        builder.issueId(testExecution.getId());
        builder.applicationName(linkedJiraApplicationLink.getName());
        builder.iconTitle(result.getIconTitle());
        builder.iconUrl(result.getIconUrl());
        builder.summary(result.getSummary());

        // A relationship is set only when one is configured; otherwise the builder keeps its
        // default.
        ravenConfigurationService.getDefectLinkRelationship().ifPresent(builder::relationship);

        RemoteIssueLink remoteIssueLink = builder.applicationType(RemoteIssueLink.APPLICATION_TYPE_JIRA).build();

        /*
         * Validates the creation of a remote issue link
         * @param user the user for whom is the request
         * @param remoteIssueLink a populated instance of remoteIssueLink
         * @return a validation result object
         */
        RemoteIssueLinkService.CreateValidationResult validationResult;

        validationResult = remoteIssueLinkService.validateCreate(user, remoteIssueLink);

        // On validation errors the method returns quietly, so neither the local link nor the
        // remote back link is created.
        if (validationResult.getErrorCollection() != null && validationResult.getErrorCollection().hasAnyErrors()) {
            return;
        }

        // The local remote link is created before the back link request, so a failing request
        // still leaves it in place.
        final RemoteIssueLinkService.RemoteIssueLinkResult createResult = remoteIssueLinkService.create(user, validationResult);

        /* Add a backLink to app link Jira */
        try {
            // Asks the linked application to link back to this test execution with the
            // relationship text created by; the response body is only logged.
            remoteServiceWrapper.sendRequest(linkedJiraApplicationLink, result.getTitle(), testExecution, "created by", ApiVersion.VERSION_2)
                    .ifPresent(response -> logger.debug(response.getEntity().toString()));
        } catch (CredentialsRequiredException | ResponseException e) {
            // Credential and response failures are logged at debug level and not rethrown, so
            // callers cannot tell the back link failed.
            logger.debug("Error creating remote link: {}", e.getMessage());
        }

        // Errors from the create call are only logged at debug level, one message per line.
        if (isNotEmpty(createResult.getErrorCollection().getErrorMessages())) {
            createResult.getErrorCollection().getErrorMessages().forEach(logger::debug);
        }

    }

    @Override
    public boolean isDefectLink(IssueLink issueLink) {
        // A null link fails here rather than yielding false.
        Assertions.notNull("issueLink", issueLink);

        final Issue source = issueLink.getSourceObject();
        final Issue destination = issueLink.getDestinationObject();

        // Links whose ends cannot be resolved never count as defect links.
        if (source == null || destination == null) return false;

        List<IssueType> allowedIssueTypes = issueTypeMappingManager.getDefectIssueTypes();

        // Direction does not matter: the test execution may be source or destination, and the
        // other end must be a defect type. When both ends are test executions, the destination is
        // the one checked.
        if (ravenIssueTypeService.isIssueOfType(source, TESTEXECUTION, SUBTASKTESTEXECUTION))
            return allowedIssueTypes.contains(destination.getIssueType());
        else if (ravenIssueTypeService.isIssueOfType(destination, TESTEXECUTION, SUBTASKTESTEXECUTION))
            return allowedIssueTypes.contains(source.getIssueType());

        return false;
    }

    @Override
    public boolean isDefectLinkById(Long sourceId, Long destId, Long linkTypeId) {
        Assertions.notNull("sourceIssueId", sourceId);
        Assertions.notNull("targetIssueId", destId);
        Assertions.notNull("issueLinkTypeId", linkTypeId);

        // An unknown link type ID gives false before any issue is loaded, though the type itself
        // is not compared with the configured defect link types.
        final IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId);

        if (issueLinkType == null)
            return false;

        final Issue source = issueManager.getIssueObject(sourceId);
        final Issue destination = issueManager.getIssueObject(destId);

        if (source == null || destination == null) return false;

        List<IssueType> allowedIssueTypes = issueTypeMappingManager.getDefectIssueTypes();

        // Same rule as isDefectLink, applied to issues loaded by ID.
        if (ravenIssueTypeService.isIssueOfType(source, TESTEXECUTION, SUBTASKTESTEXECUTION))
            return allowedIssueTypes.contains(destination.getIssueType());
        else if (ravenIssueTypeService.isIssueOfType(destination, TESTEXECUTION, SUBTASKTESTEXECUTION))
            return allowedIssueTypes.contains(source.getIssueType());

        return false;
    }

    @Override
    public boolean isTestExecutionLinkById(Long sourceId, Long destId, Long linkTypeId) {
        Assertions.notNull("sourceIssueId", sourceId);
        Assertions.notNull("targetIssueId", destId);
        Assertions.notNull("issueLinkTypeId", linkTypeId);

        final IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId);

        if (issueLinkType == null) {
            return false;
        }

        // A link type counts only when its name equals the configured test execution link type
        // name; when no name is configured, orElse gives null and equals returns false, so every
        // link is rejected.
        if (!issueLinkType.getName().equals(ravenConfigurationService.getTestExecutionLinkTypeName().orElse(null))) {
            return false;
        }

        final MutableIssue source = issueManager.getIssueObject(sourceId);
        final MutableIssue destination = issueManager.getIssueObject(destId);

        // One resolvable end is enough: true when either existing end is a test execution or
        // sub-task test execution, regardless of what the other end is.
        if (source == null && destination == null) {
            return false;
        } else if (source != null && ravenIssueTypeService.isIssueOfType(source, TESTEXECUTION, SUBTASKTESTEXECUTION)) {
            return true;
        } else if (destination != null && ravenIssueTypeService.isIssueOfType(destination, TESTEXECUTION, SUBTASKTESTEXECUTION)) {
            return true;
        }

        return false;
    }

}
