/*
 * Finds test-set and test ids in two ways. The SQL methods build queries over the TestSetTestLink
 * table, taking table and column names from daoContext, and pass them to executeQuery.
 * executeQuery returns the first column of each row as a set of Longs, or an empty set on any
 * failure. findTestSetIdsForFilter instead runs a JQL search limited to a saved filter and to the
 * execution and test plan issue types. It groups the hits by type, expands executions through
 * MutualTestPlansUtil and test plans through TESTPLAN_TEST links, and merges both id sets.
 */
package com.soldara.raven.jqlfunc.helper.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.TestSetHelper;
import com.soldara.raven.model.TestSetTestLink;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.MutualTestPlansUtil;
import com.soldara.raven.util.spliterators.DataAccessStreams;
import com.soldara.raven.util.spliterators.JDBIConnectionFactory;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSetHelperImpl
        implements TestSetHelper {

    private static final Logger log = LoggerFactory.getLogger(TestSetHelperImpl.class);

    private final RavenIssueTypeService ravenIssueTypeService;
    private final RavenIssueLinkManager ravenLinkManager;
    private final IssueSearcher issueSearcher;
    private final DAOContext daoContext;
    private final IssueManager issueManager;
    private final ActiveObjects ao;
    private final ArchivableEntityFilter archivableEntityFilter;

    public TestSetHelperImpl(final RavenIssueTypeService ravenIssueTypeService,
                             final RavenIssueLinkManager ravenLinkManager, final IssueSearcher issueSearcher,
                             final DAOContext daoContext, final IssueManager issueManager,
                             final ActiveObjects ao, final ArchivableEntityFilter archivableEntityFilter) {
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.ravenLinkManager = ravenLinkManager;
        this.issueSearcher = issueSearcher;
        this.daoContext = daoContext;
        this.issueManager = issueManager;
        this.ao = ao;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    @Override
    public Set<Long> findTestSetIdsForTests(final List<Long> testIds) {
        // Groups the links whose TARGET_ISSUE is in testIds by SOURCE_ISSUE, so each source issue
        // appears once. Only the first selected column reaches the result, because executeQuery
        // maps column one to Long. StrBuilder.append(format, args) fills each %s through
        // String.format.
        return executeQuery(
                new StrBuilder()
                        .append("SELECT %s AS testSetIds, COUNT(*) as numberTestSets FROM  %s WHERE ",
                                daoContext.getColumnName("SOURCE_ISSUE"),
                                daoContext.getTableName(TestSetTestLink.class))
                        .append(buildInClause(testIds, daoContext.getColumnName("TARGET_ISSUE")))
                        .append(" GROUP BY %s ", daoContext.getColumnName("SOURCE_ISSUE"))
                        .build());
    }

    /**
     * Returns the test sets whose tests are all contained in the given test ids.
     */
    @Override
    public Set<Long> findFullyContainedTestSets(final List<Long> testIds) {
        // The inner query sets testsInCommon to each test set's number of links to the given
        // tests. The middle query joins those sets back to all their link rows, so
        // testSetTotalTests is every test in the set. The outer query keeps the sets where both
        // counts match. Example: a set linking tests 1, 2 and 3 gives 3 = 3 for testIds [1, 2, 3,
        // 4] and is returned, but gives 2 against 3 for [1, 2] and is not. getAliasKeyword
        // supplies the keyword placed before each derived-table alias.
        return executeQuery(
                new StrBuilder()
                        .append("SELECT testsFullyInTestSet.testSet FROM ( ")
                        .append(" SELECT intersectionTests.testSet, ")
                        .append(" intersectionTests.testsInCommon, ")
                        .append(" COUNT(*) AS testSetTotalTests FROM (")
                        .append("SELECT %s AS testSet, COUNT(*) AS testsInCommon FROM %s WHERE ",
                                daoContext.getColumnName("SOURCE_ISSUE"), daoContext.getTableName(TestSetTestLink.class))
                        .append(buildInClause(testIds, daoContext.getColumnName("TARGET_ISSUE")))
                        .append(" GROUP BY %s ) %s ",
                                daoContext.getColumnName("SOURCE_ISSUE"),
                                daoContext.getAliasKeyword())
                        .append(" intersectionTests ")
                        .append(", %s testSetTestLink", daoContext.getTableName(TestSetTestLink.class))
                        .append(" WHERE testSetTestLink.%s", daoContext.getColumnName("SOURCE_ISSUE"))
                        .append(" = intersectionTests.testSet ")
                        .append(" GROUP BY intersectionTests.testSet, ")
                        .append(" intersectionTests.testsInCommon) %s ", daoContext.getAliasKeyword())
                        .append(" testsFullyInTestSet ")
                        .append("WHERE testsFullyInTestSet.testsInCommon = testsFullyInTestSet.testSetTotalTests")
                        .build());
    }

    // Builds OR-joined IN clauses with at most 1000 ids each.
    private String buildInClause(final List<Long> ids, final String queryColumn) {
        // Example: 2500 ids give three clauses of 1000, 1000 and 500 ids, joined by OR. An empty
        // list yields an empty string.
        return Lists.partition(ids, 1000)
                .stream()
                .map(p -> queryColumn + " IN (" + Joiner.on(",").join(p) + ")")
                .collect(Collectors.joining(" OR "));
    }

    private Set<Long> executeQuery(String query) {
        // A Jdbi instance is built on each call over the connections of the ActiveObjects entity
        // manager. withHandle opens a handle for the query and closes it when the callback
        // returns.
        Jdbi jdbi = Jdbi.create(new JDBIConnectionFactory(ActiveObjectsUtil.getEntityManager(ao)));
        try {
            return jdbi.withHandle(handle ->
                    handle.select(query)
                            .setFetchSize(daoContext.getFetchSize())
                            .mapTo(Long.class)
                            .collect(Collectors.toSet()));
        }
        catch (Exception exception) {
            // Every exception, SQL errors included, ends here and yields an empty set, so callers
            // cannot tell a failure from no matches.
            log.error("error executing query: {}", exception);
            return Collections.emptySet();
        }
    }

    /**
     * Holds the ids of the execution types plus the test plan type when it exists. These are the
     * types the filter search is limited to.
     */
    private List<String> getTestIssueTypeIds() {
        final List<String> idIssueTypes = new ArrayList<>();
        getTestExecutionIssueTypes().stream().map(IssueConstant::getId).collect(Collectors.toCollection(() -> idIssueTypes));
        ravenIssueTypeService.safeGetIssueType(RavenIssueType.TESTPLAN)
                .ifPresent(it -> idIssueTypes.add(it.getId()));
        return idIssueTypes;
    }

    private List<IssueType> getTestExecutionIssueTypes() {
        // Missing types are dropped by the isPresent filter. The Optional wrapper turns an empty
        // list into an IllegalStateException, so the result has one or two entries.
        return Optional
                .of(Stream.of(RavenIssueType.SUBTASKTESTEXECUTION, RavenIssueType.TESTEXECUTION)
                        .map(ravenIssueTypeService::safeGetIssueType)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList()))
                .filter(CollectionUtils::isNotEmpty)
                .orElseThrow(() -> new IllegalStateException("not test exec types found"));
    }

    @Override
    public Set<Long> findTestSetIdsForFilter(final ApplicationUser user, final long filterId) {
        // Both execution-type lookups throw IllegalStateException when their types are missing,
        // and the exception propagates to the caller.
        final List<String> idTestTypes = getTestIssueTypeIds();
        final List<IssueType> testExecutionIssueTypes = getTestExecutionIssueTypes();
        final IssueType testExecutionIssueType = getTestExecutionIssueType();

        if (CollectionUtils.isEmpty(idTestTypes)) {
            return Collections.emptySet();
        }

        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        // In JQL terms: filter = filterId AND issuetype in (idTestTypes).
        queryBuilder.where().savedFilter().eq().number(filterId)
                .and().issueType().in().strings(idTestTypes);

        // Issues are streamed from the search in batches and grouped into id sets keyed by issue
        // type. Both execution types end up under the standard execution type.
        Map<IssueType, Set<Long>> grouped = DataAccessStreams.jqlIssuesBatchStream(issueSearcher, user, queryBuilder.buildQuery())
                .collect(Collectors.groupingBy(issue -> resolveGroupType(issue, testExecutionIssueTypes, testExecutionIssueType),
                        Collectors.mapping(Issue::getId, Collectors.toSet())));

        List<Long> testsIds = collectTestsOfType(grouped, testExecutionIssueType);
        Set<Long> testPlansIds = collectLinkedTestPlanIds(grouped);
        // The union means an id found by both lookups appears once.
        return Stream.concat(testsIds.stream(),
                testPlansIds.stream())
                .collect(Collectors.toSet());

    }

    private IssueType getTestExecutionIssueType() {
        return ravenIssueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION)
                .orElseThrow(() -> new IllegalStateException("not test exec type found"));
    }

    private IssueType resolveGroupType(final Issue issue, final List<IssueType> testExecutionTypes,
                                       final IssueType defaultType) {
        // Example: a sub-task execution issue maps to defaultType, while a test plan issue keeps
        // its own type as key.
        IssueType type = issue.getIssueType();
        return testExecutionTypes.contains(type) ? defaultType : type;
    }

    private List<Long> collectTestsOfType(final Map<IssueType, Set<Long>> grouped, final IssueType type) {
        // A missing key means no execution matched the filter, so ActiveObjects is not queried.
        final Set<Long> ids = grouped.getOrDefault(type, Collections.emptySet());
        if (CollectionUtils.isNotEmpty(ids)) {
            // The ids MutualTestPlansUtil returns for these executions are loaded as issues, so
            // archived ones can be dropped before their ids are kept.
            return MutualTestPlansUtil.getTestsWithIds(ao, ids)
                    .stream()
                    .map(issueManager::getIssueObject)
                    .filter(archivableEntityFilter::isNotArchived)
                    .map(Issue::getId)
                    .collect(Collectors.toList());
        }
        else {
            return Collections.emptyList();
        }
    }

    private Set<Long> collectLinkedTestPlanIds(final Map<IssueType, Set<Long>> grouped) {
        // Without a test plan type, no plan group can exist, so there is nothing to expand.
        Optional<IssueType> planType = ravenIssueTypeService.safeGetIssueType(RavenIssueType.TESTPLAN);
        if (!planType.isPresent()) {
            return Collections.emptySet();
        }
        final Set<Long> plans = grouped.getOrDefault(planType.get(), Collections.emptySet());
        if (CollectionUtils.isNotEmpty(plans)) {
            // Yields the ids that ravenLinkManager resolves from these plans through TESTPLAN_TEST
            // links.
            return ravenLinkManager.uncheckGetOutwardUnarchivedIssueIdLinks(Lists.newArrayList(plans),
                    RavenIssueLinkType.TESTPLAN_TEST);
        }
        else {
            return Collections.emptySet();
        }
    }
}
