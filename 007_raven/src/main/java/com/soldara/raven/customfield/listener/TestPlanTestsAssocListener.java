/*
 * Handles test plan–test link events. On creation, the links are grouped by source issue, and for
 * each source the target tests get their run status updated against that plan and their
 * requirements refreshed. On deletion, it deletes the dataset of each link, removes the affected
 * tests from every test plan among the link sources, refreshes the tests' run statuses as of the
 * event time, and then updates their requirements. Events of any other link type return
 * immediately. Registration with the publisher spans afterPropertiesSet to destroy.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Sets;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.event.XrayIssueLinkCreatedEvent;
import com.soldara.raven.event.XrayIssueLinkDeletedEvent;
import com.soldara.raven.manager.RequirementManager;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.service.TestRepositoryManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens to test plan - test associations triggered events to update affected tests and requirements
 *
 */
@RavenComponent
public class TestPlanTestsAssocListener implements DisposableBean, InitializingBean {

	private final Logger logger = LoggerFactory.getLogger(TestPlanTestsAssocListener.class);

	private final EventPublisher eventPublisher;
	private final IssueManager issueManager;
	private final RavenIssueTypeService issueTypeService;
	private final TestRepositoryManager testRepositoryManager;
	private final TestRunStatusCustomFieldService testRunStatusService;
	private final RequirementManager requirementManager;
	private final RequirementStatusUpdateService requirementStatusUpdateService;
    private final DatasetService datasetService;

    public TestPlanTestsAssocListener(final EventPublisher eventPublisher,
								final IssueManager issueManager,
								final RavenIssueTypeService issueTypeService,
                                  final TestRepositoryManager testRepositoryManager,
                                  final TestRunStatusCustomFieldService testRunStatusService,
                                  final RequirementManager requirementManager,
                                  final RequirementStatusUpdateService requirementStatusUpdateService,
                                  final DatasetService datasetService) {
		this.eventPublisher = eventPublisher;
		this.issueManager = issueManager;
		this.issueTypeService = issueTypeService;
		this.testRepositoryManager = testRepositoryManager;
		this.testRunStatusService = testRunStatusService;
		this.requirementManager = requirementManager;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
        this.datasetService = datasetService;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		this.eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		this.eventPublisher.unregister(this);
	}

	@EventListener
	public void onXrayIssueLinkCreated(final XrayIssueLinkCreatedEvent event) {
		// The same event class carries every link type, so anything but test plan–test links is
		// returned from before any work.
		if (event.getType() != RavenIssueLinkType.TESTPLAN_TEST) {
			return;
		}
		// update requirements and test plan (status run)
        final Map<Long, List<RavenIssueLink>> sourceGroupedLinks = event.getLinks()
                .stream()
                .collect(Collectors.groupingBy(RavenIssueLink::getSourceIssue));

		// One update runs per source. For example, links P1→T1, P1→T2 and P2→T1 become P1:[T1,T2]
		// and P2:[T1], so T1 is updated twice, once for each plan.
		sourceGroupedLinks.forEach((plan, links) -> updateTestPlanTests(links, event.getTime().getTime()));
	}

    /**
     * Every link in the list shares one source, because they were grouped by it, so the first
     * link's source stands for all of them. The run status update happens only if that source
     * loads and isTestPlan accepts it.
     */
    private void updateTestPlanTests(final List<RavenIssueLink> links, final long modifiedTime) {
		// Target ids that no longer resolve are dropped; if none resolve, this source's entry does
		// nothing at all.
		final Set<Issue> tests = links.stream()
				.map(link -> issueManager.getIssueObject(link.getTargetIssue()))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		// Do not update when no issue is linked
		if (!tests.isEmpty()) {
			// Update the run status of the tests for the associated test plan
			links.stream()
					.findFirst()
					.map(RavenIssueLink::getSourceIssue)
					.map(issueManager::getIssueObject)
					.filter(issueTypeService::isTestPlan)
					.ifPresent(testPlan ->
							this.testRunStatusService.updateStatusesForIssues(tests, Sets.newHashSet(testPlan), modifiedTime));

			// Update the status of the requirements of the tests
			final Set<Issue> requirementEntries = this.requirementManager.getTestRequirements(tests);
			// Requirements are refreshed even when the source is not a test plan, because this
			// step sits outside the isTestPlan filter above.
			requirementStatusUpdateService.updateRequirementStatus(requirementEntries);
		}
	}

	@EventListener
	public void onXrayIssueLinkDeleted(final XrayIssueLinkDeletedEvent event) {
		if (event.getType() != RavenIssueLinkType.TESTPLAN_TEST) {
			return;
		}

        final List<RavenIssueLink> links = event.getLinks();
		// distinct relies on the link's equals; the resulting tests are deduplicated again by the
		// set.
		final Set<Issue> tests = links.stream()
				.distinct()
				.map(link -> issueManager.getIssueObject(link.getTargetIssue()))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
        // The dataset of each link is deleted, keyed by the link ID with the TEST_TP entity type,
        // before the tests are removed from any plan. This runs for every distinct link whether or
        // not its source is a test plan.
        links.stream().distinct().forEach(l -> datasetService.deleteDataset(l.getID(), DatasetEntityType.TEST_TP));
		// Each distinct source id is loaded and only test plans are kept; every resolved test of
		// the event is then removed from each such plan.
		links.stream()
				.map(RavenIssueLink::getSourceIssue)
				.distinct()
				.map(issueManager::getIssueObject)
				.filter(issueTypeService::isTestPlan)
				.forEach(testPlan ->
						unlinkTestFromPlan(testPlan, tests, event.getApplicationUser()));

		// The run status refresh and the requirement update use the event time and run after all
		// removals have finished.
		updateRequirementsStatus(tests, event.getTime().getTime());
	}

	private void unlinkTestFromPlan(
			final Issue testPlan,
			final Collection<Issue> tests,
			final ApplicationUser applicationUser ) {
		// removeTests is called once per test with a one-element list, so n tests cost n
		// repository calls for this plan.
		final long testPlanID = testPlan.getId();
		tests.stream()
				.map(Issue::getId)
				.forEach(testIssueId ->
						this.testRepositoryManager.removeTests(
								testPlanID, Collections.singletonList(testIssueId))
				);
	}

	/**
	 * Statuses are refreshed before the requirements are looked up and updated.
	 */
	private void updateRequirementsStatus(final Collection<Issue> tests, final long modifiedTime) {
		this.testRunStatusService.refreshStatusesAt(tests, modifiedTime);
		final Set<Issue> requirementEntries = requirementManager.getTestRequirements(tests);
		requirementStatusUpdateService.updateRequirementStatus(requirementEntries);
	}


}
