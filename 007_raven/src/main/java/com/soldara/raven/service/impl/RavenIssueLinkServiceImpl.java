/*
 * Checks issue types and adds or removes typed links between them: test set to test, test plan to
 * test, test execution (or its subtask form) to test plan, and test to precondition at a given
 * test version. Nearly every public method first asks issueTypeService whether the issues have the
 * expected types. On a mismatch it returns null, an empty list, an empty Optional or nothing.
 * Otherwise it hands the work to linkManager, and many methods also record the change through
 * changeHistoryService with the logged-in user, or null when there is none. testVersionManager
 * supplies current test versions, and issueManager turns precondition link targets back into issue
 * objects.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own beyond the injected collaborators, so the result of each call
 * depends on what those collaborators store and return.
 */
public class RavenIssueLinkServiceImpl implements RavenIssueLinkService {

    /**
     * Used only by validateTestSet and findLinksTo to warn when the inward issue has the wrong
     * type.
     */
    private static final Logger logger = LoggerFactory.getLogger(RavenIssueLinkServiceImpl.class);
    /**
     * Does every link read, create and delete; this class only picks the link type and filters the
     * issues passed in.
     */
    private final RavenIssueLinkManager linkManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenChangeHistoryService changeHistoryService;
    /**
     * Gives the current version of a test by its id; createLinksToIssue and moveLinks use it when
     * the caller supplies no version.
     */
    private final TestVersionManager testVersionManager;
    /**
     * Lets createPreCondLinks turn the target of each new precondition link back into an issue
     * object.
     */
    private final IssueManager issueManager;

    /**
     * No null checks are made here, so a missing collaborator only fails on the first call that
     * uses it.
     */
    public RavenIssueLinkServiceImpl(RavenIssueLinkManager linkManager, RavenIssueTypeService issueTypeService,
                                     RavenChangeHistoryService changeHistoryService, TestVersionManager testVersionManager, IssueManager issueManager) {
        this.linkManager = linkManager;
        this.issueTypeService = issueTypeService;
        this.changeHistoryService = changeHistoryService;
        this.testVersionManager = testVersionManager;
        this.issueManager = issueManager;
    }

    /**
     * Returns null unless the inward issue is a test set and the outward issue is a test.
     * Otherwise it returns whatever linkManager.createIssueLink gives for a TESTSET_TEST link
     * between them.
     */
    @Override
    public RavenIssueLink getIssueLink(Issue inwardIssue, Issue outwardIssue) {
        // The inward side is checked first, so a wrong inward type returns before the outward
        // issue is looked at.
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTSET)) {
            return null;
        }

        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) {
            return null;
        }

        return linkManager.createIssueLink(inwardIssue, outwardIssue, RavenIssueLinkType.TESTSET_TEST);
    }

    /**
     * The inward issue must pass validateTestSet. Non-test outward issues are dropped without a
     * warning, and no history entry is written. An empty outward list still reaches the manager as
     * an empty list.
     */
    @Override
    public List<RavenIssueLink> createLinks(Issue inwardIssue, List<Issue> outwardIssues) {
        if (!validateTestSet(inwardIssue)) {
            return Collections.emptyList();
        }

        List<Issue> tests = filterTests(outwardIssues);

        return linkManager.createIssueLinks(inwardIssue, tests, RavenIssueLinkType.TESTSET_TEST);
    }

    /**
     * Uses the same validation and test filter as createLinks. It then records a links-created
     * history entry for the kept tests and calls createIssueLinks with TESTSET_TEST.
     */
    @Override
    public List<RavenIssueLink> removeLinks(Issue inwardIssue, List<Issue> outwardIssues) {
        if (!validateTestSet(inwardIssue)) {
            return Collections.emptyList();
        }

        List<Issue> tests = filterTests(outwardIssues);

        // Logged before the manager call, so the history entry exists even if that call throws.
        changeHistoryService.logLinksCreated(tests, inwardIssue);

        return linkManager.createIssueLinks(inwardIssue, tests, RavenIssueLinkType.TESTSET_TEST);
    }

    /**
     * Optional.ofNullable lets the warning print "null" instead of failing when the issue itself
     * is null.
     */
    private boolean validateTestSet(Issue inwardIssue) {
        if (!issueTypeService.isTestSet(inwardIssue)) {
            String issueKey = Optional.ofNullable(inwardIssue).map(Issue::getKey).orElse("null");
            logger.warn("Wrong issue type for issue={}", issueKey);
            return false;
        }

        return true;
    }

    /**
     * Keeps input order and duplicates and builds a new list; a null list throws when the stream
     * is opened.
     */
    private List<Issue> filterTests(List<Issue> relatedIssues) {
        return relatedIssues.stream()
                .filter(issueTypeService::isTest)
                .collect(Collectors.toList());
    }

    /**
     * Works from the test side: one test, many test sets. Each kept test set gets its own
     * createIssueLink call, and the results are returned in input order without any history entry.
     */
    @Override
    public List<RavenIssueLink> replaceLinks(Issue outwardIssue, List<Issue> inwardIssues) {
        List<Issue> testSets = filterTestSets(outwardIssue, inwardIssues);

        // filterTestSets never returns null, so this exit covers both a non-test outward issue and
        // a list that holds no test sets.
        if (CollectionUtils.isEmpty(testSets)) {
            return Collections.emptyList();
        }

        return testSets.stream()
                .map(inwardIssue -> linkManager.createIssueLink(inwardIssue, outwardIssue, RavenIssueLinkType.TESTSET_TEST))
                .collect(Collectors.toList());
    }

    /**
     * Matches replaceLinks but adds a links-created history entry. The entry is written only after
     * every link has been made, so a failure part way through leaves no history.
     */
    @Override
    public List<RavenIssueLink> updateLinks(Issue outwardIssue, List<Issue> inwardIssues) {
        List<Issue> testSets = filterTestSets(outwardIssue, inwardIssues);

        if (CollectionUtils.isEmpty(testSets)) {
            return Collections.emptyList();
        }

        List<RavenIssueLink> links = testSets.stream()
                .map(inwardIssue -> linkManager.createIssueLink(inwardIssue, outwardIssue, RavenIssueLinkType.TESTSET_TEST))
                .collect(Collectors.toList());

        changeHistoryService.logLinksCreated(testSets, outwardIssue);

        return links;
    }

    /**
     * When the outward issue is not a test, the inward list is never read, so a null list does no
     * harm in that case.
     */
    private List<Issue> filterTestSets(Issue outwardIssue, List<Issue> inwardIssues) {
        if (!issueTypeService.isTest(outwardIssue)) {
            return Collections.emptyList();
        }

        return inwardIssues.stream()
                .filter(issueTypeService::isTestSet)
                .collect(Collectors.toList());
    }

    /**
     * Only the test is type-checked. Every inward issue is logged and passed to the manager as a
     * TESTPLAN_TEST link, with no filtering for test plans.
     */
    @Override
    public List<RavenIssueLink> createLinksFor(Issue outwardIssue, Collection<Issue> inwardIssues) {
        if (!issueTypeService.isTest(outwardIssue)) {
            return Collections.emptyList();
        }

        changeHistoryService.logLinksCreated(inwardIssues, outwardIssue);

        return linkManager.createIssueLinks(inwardIssues, outwardIssue, RavenIssueLinkType.TESTPLAN_TEST);
    }

    /**
     * True when uncheckedCreateIssueLink returns a non-null link of type TESTEXECUTION_TESTPLAN
     * for the two ids. No type check is made here.
     */
    @Override
    public boolean hasLink(Long inwardId, Long outwardId) {
        return linkManager.uncheckedCreateIssueLink(inwardId, outwardId, RavenIssueLinkType.TESTEXECUTION_TESTPLAN)!= null;
    }

    // Deletes the test set to test link and records the removal in the change history.
    @Override
    public Optional<RavenIssueLink> findLink(Issue inwardIssue, Issue outwardIssue) {
        // Both type checks must pass. The deletion is logged whether or not the returned Optional
        // holds a link.
        if (issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTSET)
                && issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) {
            Optional<RavenIssueLink> deleted = linkManager.deleteIssueLink(inwardIssue, outwardIssue, RavenIssueLinkType.TESTSET_TEST);

            changeHistoryService.logLinksDeleted(Collections.singleton(outwardIssue), inwardIssue, UserUtil.getLoggedInUserOpt().orElse(null));

            return deleted;
        }
        return Optional.empty();
    }

    /**
     * No type check at all. Every outward issue is logged as unlinked before the TESTPLAN_TEST
     * links are bulk deleted by id, and the manager's result list is returned.
     */
    @Override
    public List<RavenIssueLink> findLinksFrom(Issue inwardIssue, Collection<Issue> outwardIssues) {
        changeHistoryService.logLinksDeleted(outwardIssues, inwardIssue, UserUtil.getLoggedInUserOpt().orElse(null));

        // Ids are taken in collection order; a null element in the collection would throw here,
        // after the history entry was already written.
        return linkManager.bulkDeleteOutwardIssueLinks(inwardIssue, outwardIssues.stream().map(Issue::getId).collect(Collectors.toList()), RavenIssueLinkType.TESTPLAN_TEST);
    }

    // Deletes the test plan to test link after recording the removal in the change history.
    @Override
    public Optional<RavenIssueLink> findOptionalLink(Issue inwardIssue, Issue outwardIssue) {
        // The manager's Optional is returned as is, so callers can tell whether a link was
        // actually found and deleted.
        if (issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTPLAN)
                && issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) {
            changeHistoryService.logLinksDeleted(Collections.singleton(outwardIssue), inwardIssue, UserUtil.getLoggedInUserOpt().orElse(null));

            return linkManager.deleteIssueLink(inwardIssue, outwardIssue, RavenIssueLinkType.TESTPLAN_TEST);
        }

        return Optional.empty();
    }

    /**
     * Only the test set is type-checked; outward issues go to the manager by id without filtering,
     * and its return value is discarded.
     */
    @Override
    public void unlinkIssues(Issue inwardIssue, List<Issue> outwardIssues) {
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTSET)) return;

        changeHistoryService.logLinksDeleted(outwardIssues, inwardIssue, UserUtil.getLoggedInUserOpt().orElse(null));

        linkManager.bulkDeleteOutwardIssueLinks(inwardIssue, outwardIssues.stream().map(Issue::getId).collect(Collectors.toList()), RavenIssueLinkType.TESTSET_TEST);
    }

    /**
     * Works from the test side. It removes TESTSET_TEST links from the given issues to this test,
     * passing issue objects rather than ids.
     */
    @Override
    public void relinkIssues(Issue outwardIssue, List<Issue> inwardIssues) {
        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) return;

        changeHistoryService.logLinksDeleted(inwardIssues, outwardIssue, UserUtil.getLoggedInUserOpt().orElse(null));

        linkManager.bulkDeleteInwardIssueLinks(outwardIssue, inwardIssues, RavenIssueLinkType.TESTSET_TEST);
    }

    /**
     * Same pattern as relinkIssues, but for TESTPLAN_TEST links.
     */
    @Override
    public void removeLinkedIssues(Issue outwardIssue, Collection<Issue> inwardIssues) {
        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) return;

        changeHistoryService.logLinksDeleted(inwardIssues, outwardIssue, UserUtil.getLoggedInUserOpt().orElse(null));

        linkManager.bulkDeleteInwardIssueLinks(outwardIssue, inwardIssues, RavenIssueLinkType.TESTPLAN_TEST);
    }

    /**
     * Returns null, not an empty list, when the inward issue is not a test, so callers must
     * null-check. Example: with three outward issues, two of them preconditions, and one of those
     * targets no longer found by issueManager, the result holds one pair and the history lists one
     * issue.
     */
    @Override
    public List<Pair<Issue, TestPreCondLink>> createPreCondLinks(Issue inward, Integer version, List<Issue> outwardIssues) {
        if (!issueTypeService.isIssueOfType(inward, RavenIssueType.TEST)) return null;

        // outwardIssues.size() is only an upper bound: filtering and unresolved targets can leave
        // fewer entries.
        List<Pair<Issue, TestPreCondLink>> result = new ArrayList<>(outwardIssues.size());

        List<Issue> preconditions = outwardIssues.stream().filter(i -> issueTypeService.isIssueOfType(i, RavenIssueType.PRECONDITION)).collect(Collectors.toList());
        List<TestPreCondLink> testPreCondLinks = linkManager.createTestPreCondLink(inward, version, preconditions);
        testPreCondLinks.forEach(link -> {
            MutableIssue object = issueManager.getIssueObject(link.getTargetIssue());
            // Links whose target cannot be loaded are left out of both the result and the history
            // entry.
            if (null != object) result.add(Pair.of(object, link));
        });

        // The history is logged after the links exist and covers only the resolved issues.
        changeHistoryService.logPreConditionsLinked(extractIssues(result), inward, version, UserUtil.getLoggedInUserOpt().orElse(null));

        return result;
    }

    /**
     * Returns the issues from the pairs, in the same order.
     */
    private List<Issue> extractIssues(List<Pair<Issue, TestPreCondLink>> result) {
        return result.stream().map(Pair::getKey).collect(Collectors.toList());
    }

    /**
     * Returns null when the inward issue is not a precondition. Non-test outward issues are
     * dropped.
     */
    @Override
    public List<RavenIssueLink> createLinksToIssue(List<Issue> outward, Issue inward) {
        if (!issueTypeService.isIssueOfType(inward, RavenIssueType.PRECONDITION))
            return null;

        List<Issue> filteredIssues = outward.stream().filter(i -> issueTypeService.isIssueOfType(i, RavenIssueType.TEST)).collect(Collectors.toList());
        // Builds a list that runs in parallel with filteredIssues, one version lookup per test.
        // Example: tests [A, B] with current versions [3, 1] link A at version 3 and B at version
        // 1.
        List<Integer> versions = filteredIssues.stream().map(i -> testVersionManager.getCurrentVersion(i.getId())).collect(Collectors.toList());
        // Each test is linked to the precondition using the version found at the same index.
        @SuppressWarnings("UnstableApiUsage")
        List<RavenIssueLink> links = Streams.mapWithIndex(filteredIssues.stream(), (o, i) -> {
            // The long index from mapWithIndex fits in an int because it comes from a List.
            return linkManager.createTestPreCondLink(o, versions.get((int) i), inward);
        }).collect(Collectors.toList());

        // The history call is skipped when no tests remain; it receives the same parallel test and
        // version lists.
        if (CollectionUtils.isNotEmpty(filteredIssues)) {
            changeHistoryService.logTestVersionsLinked(filteredIssues, versions, inward, UserUtil.getLoggedInUserOpt().orElse(null));
        }

        return links;
    }

    /**
     * Both type checks must pass. A test-versions-unlinked entry for this one test and version is
     * logged, then deletePreCondIssueLink is called with the test id and version.
     */
    @Override
    public void linkPreCondition(Issue precond, Issue outward, Integer version) {
        if (!issueTypeService.isIssueOfType(precond, RavenIssueType.PRECONDITION)) return;
        if (!issueTypeService.isIssueOfType(outward, RavenIssueType.TEST)) return;

        changeHistoryService.logTestVersionsUnlinked(Collections.singleton(outward), Lists.newArrayList(version), precond, UserUtil.getLoggedInUserOpt().orElse(null));

        linkManager.deletePreCondIssueLink(outward.getId(), version, precond);
    }

    /**
     * Removes every outward TESTSET_TEST link of the test set, passing true as the manager's flag.
     * No history is written.
     */
    @Override
    public void clearLinks(Issue inwardIssue) {
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTSET)) return;

        linkManager.deleteOutwardIssueLinks(inwardIssue, RavenIssueLinkType.TESTSET_TEST, true);
    }

    /**
     * Removes every TESTSET_TEST link pointing at the test, without a history entry.
     */
    @Override
    public void removeAllLinks(Issue outwardIssue) {
        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) return;

        linkManager.deleteInwardIssueLinks(outwardIssue, RavenIssueLinkType.TESTSET_TEST);
    }

    /**
     * Removes the test's outward TEST_PRECONDITION links with the flag set to true, again without
     * history.
     */
    @Override
    public void refreshLinks(Issue outwardIssue) {
        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) return;

        linkManager.deleteOutwardIssueLinks(outwardIssue, RavenIssueLinkType.TEST_PRECONDITION, true);
    }

    /**
     * Only the test is type-checked. The outward issues are logged as unlinked preconditions at
     * this version, then removed by id.
     */
    @Override
    public void addPreCondLinks(Issue inward, Integer version, Collection<Issue> outward) {
        if (!issueTypeService.isIssueOfType(inward, RavenIssueType.TEST)) return;

        changeHistoryService.logPreConditionsUnlinked(outward, inward, version, UserUtil.getLoggedInUserOpt().orElse(null));

        linkManager.bulkDeleteOutwardTestPreCondLinks(inward, version, outward.stream().map(Issue::getId).collect(Collectors.toList()));
    }

    /**
     * Flattens the mapping into parallel lists so the history gets one entry per test and version.
     * Example: {A: {1, 2}, B: {5}} gives issues [A, A, B] and versions [1, 2, 5], with order
     * inside each set set by the Set. Then one bulk delete runs per test with its whole set.
     */
    @Override
    public void applyPreCondMapping(Issue precondition, Map<Issue, Set<Integer>> mapping) {
        if (!issueTypeService.isIssueOfType(precondition, RavenIssueType.PRECONDITION)) return;

        List<Issue> issues = new ArrayList<>();
        List<Integer> versions = new ArrayList<>();

        for (Issue issue : mapping.keySet()) {
            for (Integer ver : mapping.get(issue)) {
                issues.add(issue);
                versions.add(ver);
            }
        }

        changeHistoryService.logTestVersionsUnlinked(issues, versions, precondition, UserUtil.getLoggedInUserOpt().orElse(null));

        // The test keys are not type-checked; only the precondition was.
        for (Issue issue : mapping.keySet()) {
            linkManager.bulkDeleteOutwardTestPreCondLinks(issue, mapping.get(issue), precondition);
        }
    }

    /**
     * The logged versions are each test's current version read now, not necessarily the versions
     * stored on the links being deleted.
     */
    @Override
    public void moveLinks(Issue targetIssue, List<Issue> issues) {
        if (!issueTypeService.isIssueOfType(targetIssue, RavenIssueType.PRECONDITION)) return;

        @SuppressWarnings("UnstableApiUsage")
        List<Integer> versions = issues.stream().map(i -> testVersionManager.getCurrentVersion(i.getId())).collect(Collectors.toList());

        changeHistoryService.logTestVersionsUnlinked(issues, versions, targetIssue, UserUtil.getLoggedInUserOpt().orElse(null));

        // The tests are not type-checked, and the TEST_PRECONDITION links from them to the
        // precondition are removed in one bulk call.
        linkManager.bulkDeleteInwardIssueLinks(targetIssue, issues, RavenIssueLinkType.TEST_PRECONDITION);
    }

    /**
     * Here the delete runs before the history call, so the entry is written only when the delete
     * returns normally.
     */
    @Override
    public void archiveLinks(Issue inward, List<Issue> outward) {
        if (!issueTypeService.isIssueOfType(inward, RavenIssueType.TESTPLAN)) return;

        linkManager.bulkDeleteInwardIssueLinks(inward, outward, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);

        changeHistoryService.logLinksDeleted(outward, inward, UserUtil.getLoggedInUserOpt().orElse(null));
    }

    /**
     * Test plan to test counterpart of getIssueLink; returns null on either type mismatch.
     */
    @Override
    public RavenIssueLink getLinkBetween(Issue inwardIssue, Issue outwardIssue) {
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTPLAN)) {
            return null;
        }

        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) {
            return null;
        }

        return linkManager.createIssueLink(inwardIssue, outwardIssue, RavenIssueLinkType.TESTPLAN_TEST);
    }

    /**
     * Unlike createLinksFor, the test plan is on the inward side. A wrong type is logged as a
     * warning, non-test issues are dropped, and no history is written.
     */
    @Override
    public List<RavenIssueLink> findLinksTo(Issue inwardIssue, Collection<Issue> outwardIssue) {
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTPLAN)) {
            logger.warn("Wrong issue type for issue={}", inwardIssue != null ? inwardIssue.getKey() : "null");
            return Collections.emptyList();
        }

        List<Issue> tests = outwardIssue.stream()
                .filter(o -> issueTypeService.isIssueOfType(o, RavenIssueType.TEST))
                .collect(Collectors.toList());

        return linkManager.createIssueLinks(inwardIssue, tests, RavenIssueLinkType.TESTPLAN_TEST);
    }

    /**
     * Removes every outward TESTPLAN_TEST link of the plan with the flag set to true.
     */
    @Override
    public void resetLinks(Issue inwardIssue) {
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTPLAN)) return;

        linkManager.deleteOutwardIssueLinks(inwardIssue, RavenIssueLinkType.TESTPLAN_TEST, true);
    }

    /**
     * Removes every TESTPLAN_TEST link pointing at the test.
     */
    @Override
    public void validateLinks(Issue outwardIssue) {
        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TEST)) return;

        linkManager.deleteInwardIssueLinks(outwardIssue, RavenIssueLinkType.TESTPLAN_TEST);
    }

    @Override
    public RavenIssueLink ensureLink(Issue inwardIssue, Issue outwardIssue) {
        // Returns null only when the inward issue is neither a test execution nor a subtask test
        // execution.
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTEXECUTION) &&
                !issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.SUBTASKTESTEXECUTION)) {
            return null;
        }

        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TESTPLAN)) {
            return null;
        }

        return linkManager.createIssueLink(inwardIssue, outwardIssue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
    }

    /**
     * Only the execution side is type-checked. The inward list goes to createIssueLinks unfiltered
     * and without history.
     */
    @Override
    public List<RavenIssueLink> restoreLinks(Issue outward, List<Issue> inward) {
        if (!issueTypeService.isIssueOfType(outward, RavenIssueType.TESTEXECUTION) &&
                !issueTypeService.isIssueOfType(outward, RavenIssueType.SUBTASKTESTEXECUTION)) {
            return Collections.emptyList();
        }

        return linkManager.createIssueLinks(outward, inward, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
    }

    /**
     * Makes one deleteIssueLink call per test plan and ignores each returned Optional; no history
     * is written.
     */
    @Override
    public void purgeLinks(Issue outward, List<Issue> inward) {
        if (!issueTypeService.isIssueOfType(outward, RavenIssueType.TESTEXECUTION) &&
                !issueTypeService.isIssueOfType(outward, RavenIssueType.SUBTASKTESTEXECUTION)) {
            return;
        }

        // Issues that are not test plans are skipped; links to every test plan in the list are
        // deleted.
        for (Issue issue : inward) {
            if (!issueTypeService.isIssueOfType(issue, RavenIssueType.TESTPLAN)) {
                continue;
            }
            linkManager.deleteIssueLink(outward, issue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
        }
    }

    /**
     * The archived argument is passed straight through as the manager's flag; what it changes is
     * decided by the manager.
     */
    @Override
    public void setLinksArchived(Issue inwardIssue, boolean archived) {
        if (!issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.TESTEXECUTION) &&
                !issueTypeService.isIssueOfType(inwardIssue, RavenIssueType.SUBTASKTESTEXECUTION)) {
            return;
        }

        linkManager.deleteOutwardIssueLinks(inwardIssue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN, archived);
    }

    /**
     * Removes every TESTEXECUTION_TESTPLAN link pointing at the test plan.
     */
    @Override
    public void flushLinks(Issue outwardIssue) {
        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TESTPLAN)) {
            return;
        }

        linkManager.deleteInwardIssueLinks(outwardIssue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
    }

    /**
     * The test plan is on the outward side. Inward issues other than test executions and their
     * subtask form are dropped before logging and linking.
     */
    @Override
    public List<RavenIssueLink> createLinksFromIssues(List<Issue> inwardIssues, Issue outwardIssue) {
        if (!issueTypeService.isIssueOfType(outwardIssue, RavenIssueType.TESTPLAN)) {
            return Collections.emptyList();
        }

        List<Issue> testExecutions = inwardIssues.stream()
                .filter(this::isTestExecutionOrSubtask)
                .collect(Collectors.toList());

        // History covers only the test executions kept by the filter above.
        changeHistoryService.logLinksCreated(testExecutions, outwardIssue);

        return linkManager.createIssueLinks(testExecutions, outwardIssue,
                RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
    }

    /**
     * True when either of issueTypeService's test execution checks passes for the issue.
     */
    private boolean isTestExecutionOrSubtask(Issue inward) {
        return issueTypeService.isTestExecution(inward) || issueTypeService.isSubTaskTestExecution(inward);
    }
}
