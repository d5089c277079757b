/*
 * Reacts to test set–test and test plan–test association events by keeping the link count custom
 * fields current and, for test set links, refreshing the status of the affected requirements.
 * Spring calls afterPropertiesSet to subscribe the bean to the event publisher and destroy to
 * unsubscribe it, so the handlers only fire between those two calls. Both handlers dispatch on the
 * event's link type. Other types are ignored, test plan links only update the counts, and test set
 * links first recompute requirement status and then update the counts. Requirement lookup resolves
 * link ids to issues through the issue manager and drops ids that resolve to null.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.service.IssueLinkCountCustomFieldService;
import com.soldara.raven.event.XrayIssueLinkCreatedEvent;
import com.soldara.raven.event.XrayIssueLinkDeletedEvent;
import com.soldara.raven.manager.RequirementManager;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RequirementStatusUpdateService;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * <p>Listener for issue associations changes.</p>
 *
 * <p>Following (sub-)events trigger the execution of this listener:</p>
 *
 * <ul>
 * <li>Creation of a test set/test plan - test association</li>
 * <li>Deletion of a test set/test plan - test association</li>
 * </ul>
 *
 */
@RavenComponent
public class IssueLinkCountAssocListener implements DisposableBean, InitializingBean {

	private final EventPublisher eventPublisher;
	private final IssueLinkCountCustomFieldService issueLinkCountService;
	private final IssueManager issueManager;
	private final RequirementManager requirementManager;
	private final RequirementStatusUpdateService requirementStatusUpdateService;
	/**
	 * Read on each test set event; its coverage flag decides whether the requirements of the
	 * target tests are refreshed as well.
	 */
	private final RavenConfiguration ravenConfiguration;

	/**
	 * Constructor
	 * @param eventPublisher
	 * @param issueLinkCountService
	 */
	public IssueLinkCountAssocListener(
			final EventPublisher eventPublisher,
			final IssueLinkCountCustomFieldService issueLinkCountService,
			final IssueManager issueManager,
			final RequirementManager requirementManager,
			final RequirementStatusUpdateService requirementStatusUpdateService,
			final RavenConfiguration ravenConfiguration) {
		this.eventPublisher = eventPublisher;
		this.issueLinkCountService = issueLinkCountService;
		this.issueManager = issueManager;
		this.requirementManager = requirementManager;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
		this.ravenConfiguration = ravenConfiguration;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Subscribes the annotated handler methods; until this runs, no events reach the bean.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		// Unsubscribes so the publisher holds no reference to a destroyed bean.
		eventPublisher.unregister(this);
	}

	@EventListener
	public void onIssueLinkCreated(XrayIssueLinkCreatedEvent event) {
		// For test set links, requirement status is refreshed before the count fields change; test
		// plan links skip the requirement step entirely.
		if (event.getType() == RavenIssueLinkType.TESTSET_TEST) {
			reindexLinkedRequirements(event.getLinks());
			updateCountsOnCreated(event);
		} else if (event.getType() == RavenIssueLinkType.TESTPLAN_TEST) {
			updateCountsOnCreated(event);
		}
	}

	@EventListener
	public void onIssueLinkDeleted(XrayIssueLinkDeletedEvent event) {
		// Same dispatch as on creation: test set links refresh requirements and then counts, test
		// plan links only counts, any other type nothing.
		if (event.getType() == RavenIssueLinkType.TESTSET_TEST) {
			reindexLinkedRequirements(event.getLinks());
			updateCountsOnDeleted(event);
		} else if (event.getType() == RavenIssueLinkType.TESTPLAN_TEST) {
			updateCountsOnDeleted(event);
		}
	}

	private void updateCountsOnCreated(XrayIssueLinkCreatedEvent event) {
		// Passes the full link list and its type to the count service in one call, rather than one
		// call per link.
		this.issueLinkCountService.onLinksCreated(event.getLinks(), event.getType());
	}

	private void updateCountsOnDeleted(XrayIssueLinkDeletedEvent event) {
		this.issueLinkCountService.onLinksDeleted(event.getLinks(), event.getType());
	}

	/**
	 * Source issues of the links are mapped to their test set requirements. When coverage is
	 * enabled, the requirements of the target tests join the same set, so a requirement reached
	 * both ways is updated once. For example, links S1→T1 and S1→T2 give sources {S1} and targets
	 * {T1, T2}.
	 */
	private void reindexLinkedRequirements(List<RavenIssueLink> links){
			// need to update req. as we are in test-set mode
    	final Set<Issue> requirementEntries = getSourceIssues(links);

    	// Copied into a HashSet so the target requirements can be added to it; duplicates
    	// collapse.
    	final Set<Issue> requirementsIssue = new HashSet<>(this.requirementManager.getTestSetRequirements(requirementEntries));

    	// Also update the requirements of the target tests when enabled
		if (ravenConfiguration.isTestCoverageEnabled()) {
			Set<Issue> requirementEntriesTarget = getTargetIssues(links);
			requirementsIssue.addAll(this.requirementManager.getTestRequirements(requirementEntriesTarget));
		}

        this.requirementStatusUpdateService.updateRequirementStatus(requirementsIssue);
	}

	@NotNull
	private Set<Issue> getSourceIssues(final List<RavenIssueLink> links) {
		// Ids that no longer resolve to an issue are dropped, and because the result is a set, two
		// links from the same source give a single entry.
		return links.stream()
				.map(requirement -> issueManager.getIssueObject(requirement.getSourceIssue()))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	@NotNull
	private Set<Issue> getTargetIssues(final List<RavenIssueLink> links) {
		return links.stream()
				.map(requirement -> issueManager.getIssueObject(requirement.getTargetIssue()))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}


}
