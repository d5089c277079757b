/*
 * Builds traceability report data from two directions, requirements and defects, by joining
 * requirements, sub-requirements, linked tests, test runs and defects loaded through DAOs, Jira
 * search and services. calculateRequirementStatuses gathers every requirement id, creates one
 * status bean per id and loads requirement-test links. It then walks the tests in configurable
 * batches to attach test beans, status counters and test-run beans, and finally nests the beans
 * into a hierarchy. calculateDefectBeans maps each test to a tree of requirements once and
 * attaches test-run beans to every defect. Each phase is bracketed by tracker start/end calls
 * named by ProgressStep.
 */
package com.soldara.raven.reports.traceability.bulk;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.base.Preconditions;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.dao.RavenIssueLinkDAO;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.dao.bean.IssueLinkBean;
import com.soldara.raven.dao.bean.RequirementHierarchyBean;
import com.soldara.raven.dao.bean.TestRunDefectResult;
import com.soldara.raven.status.TestRunRelationMap;
import com.soldara.raven.status.TestRunStatusCollector;
import com.soldara.raven.status.TestStatusImpact;
import com.soldara.raven.model.RequirementStatusRules;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.reports.traceability.beans.DefectTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBean;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBeanFactory;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusCount;
import com.soldara.raven.reports.traceability.beans.ReportTestIssueBean;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBeans;
import com.soldara.raven.reports.traceability.bulk.model.DefectCalculationOptions;
import com.soldara.raven.reports.traceability.bulk.model.IssueBatch;
import com.soldara.raven.reports.traceability.bulk.model.RequirementNode;
import com.soldara.raven.reports.traceability.bulk.model.TestRunContext;
import com.soldara.raven.reports.traceability.bulk.model.RequirementTreeNode;
import com.soldara.raven.reports.traceability.bulk.model.RequirementTestLinks;
import com.soldara.raven.reports.traceability.bulk.model.TestRunCounts;
import com.soldara.raven.reports.traceability.bulk.model.TraceabilityRequest;
import com.soldara.raven.repository.TestRunStatusRepository;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.IssueRequirementScope;
import com.soldara.raven.requirement.scope.VersionRequirementScope;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestCoverageService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.TestRunAdapterService;
import com.soldara.raven.service.search.ResultLimit;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.util.RavenUserCustomizableProperties;
import com.soldara.raven.util.RavenUserCustomizableProperties.TraceabilityBatchingProperty;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.spliterators.StreamUtils;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All collaborators are final and injected, and per-call state lives in a local
 * TaskProgressTracker, CalculationMetrics and the maps passed between the private helpers. Batch
 * sizes are looked up again on every getBatchSize call.
 */
public class BulkTraceabilityCalculatorImpl implements BulkTraceabilityCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(BulkTraceabilityCalculatorImpl.class);
    /**
     * The same flag is read twice: at construction, to install or uninstall the customizable
     * traceability properties, and on every getBatchSize call, to choose between those properties
     * and the built-in defaults.
     */
    public static final String CUSTOMIZE_FEATURE_KEY = "com.soldara.raven.reports.traceability.customize";
    /**
     * loadRequirementHierarchy starts at depth 1 and recurses only while depth is below this
     * value, so it makes at most five hierarchy queries, at depths 1 to 5.
     */
    private static final int MAX_SUB_REQUIREMENT_DEPTH = 5;

    private final RequirementService requirementService;
    private final RavenConfigurationService ravenConfigurationService;
    private final TestRunManager testRunManager;
    private final TestStatusCalculator testStatusCalculator;
    private final StatusBundleContextResolver statusBundleContextResolver;
    private final TestRunBeanFactory testRunBeanFactory;
    private final PermissionService permissionService;
    private final IssueSearcher issueSearcher;
    private final IssueLinkDAO issueLinkDAO;
    private final TestRunStatusRepository testRunStatusRepository;
    private final TestRunDAO testRunDAO;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final ReportRequirementStatusBeanFactory reportRequirementStatusBeanFactory;
    private final RavenIssueLinkDAO ravenIssueLinkDAO;
    private final TestCoverageService testCoverageService;
    private final DarkFeatureManager darkFeatureManager;
    private final IssueManager issueManager;

    /**
     * The property sync runs only here. If the feature flag changes later, getBatchSize notices
     * because it reads the flag on each call, but the installed properties are only re-synced when
     * a new instance is constructed.
     */
    public BulkTraceabilityCalculatorImpl(RequirementService requirementService, RavenConfigurationService ravenConfigurationService,
                                          TestRunManager testRunManager, TestStatusCalculator testStatusCalculator,
                                          StatusBundleContextResolver statusBundleContextResolver,
                                          TestRunBeanFactory testRunBeanFactory, PermissionService permissionService,
                                          IssueSearcher issueSearcher, IssueLinkDAO issueLinkDAO,
                                          TestRunStatusRepository testRunStatusRepository,
                                          TestRunDAO testRunDAO, IssueTypeMappingManager issueTypeMappingManager,
                                          ReportRequirementStatusBeanFactory reportRequirementStatusBeanFactory,
                                          RavenIssueLinkDAO ravenIssueLinkDAO, TestCoverageService testCoverageService,
                                          DarkFeatureManager darkFeatureManager, IssueManager issueManager) {
        this.requirementService = requirementService;
        this.ravenConfigurationService = ravenConfigurationService;
        this.testRunManager = testRunManager;
        this.testStatusCalculator = testStatusCalculator;
        this.statusBundleContextResolver = statusBundleContextResolver;
        this.testRunBeanFactory = testRunBeanFactory;
        this.permissionService = permissionService;
        this.issueSearcher = issueSearcher;
        this.issueLinkDAO = issueLinkDAO;
        this.testRunStatusRepository = testRunStatusRepository;
        this.testRunDAO = testRunDAO;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.reportRequirementStatusBeanFactory = reportRequirementStatusBeanFactory;
        this.ravenIssueLinkDAO = ravenIssueLinkDAO;
        this.testCoverageService = testCoverageService;
        this.darkFeatureManager = darkFeatureManager;
        this.issueManager = issueManager;
        // Must stay after the field assignments, because syncCustomizeProperties reads
        // darkFeatureManager.
        syncCustomizeProperties();
    }

    /**
     * Mirrors the dark feature into the static customizable properties: they are installed when
     * the feature is on for all users and removed otherwise, so getBatchSize never reads
     * properties that were not installed.
     */
    private void syncCustomizeProperties() {
        if(darkFeatureManager.isFeatureEnabledForAllUsers(CUSTOMIZE_FEATURE_KEY)){
            RavenUserCustomizableProperties.installTraceabilityProperties();
        } else {
            RavenUserCustomizableProperties.uninstallTraceabilityProperties();
        }
    }

    /**
     * Drives the requirement report in a fixed order. Ids come first because bean creation shrinks
     * the id set, and test links are loaded from that shrunken set. Batches then fill the beans,
     * and the hierarchy is built last because each requirement's status depends on the filled
     * sub-requirement counts.
     */
    @Override
    public List<ReportRequirementStatusBean> calculateRequirementStatuses(Collection<Issue> issues, TraceabilityRequest request) {
        LOGGER.debug(request.toString());
        TaskProgressTracker tracker = new TaskProgressTracker(LOGGER);
        CalculationMetrics metrics = new CalculationMetrics(LOGGER);

        boolean hideSubRequirements = request.isHideSubRequirements();
        String groupName = request.getScope().getGroupName();

        // Fetch top requirements and sub-requirements
        final Set<Long> relatedIssueIds = fetchRequirementIds(tracker, issues);
        metrics.recordRequirements(relatedIssueIds.size());

        // Create requirement beans (per requirement/sub-requirement)
        Map<Long, ReportRequirementStatusBean> allReportBeans = createRequirementBeans(tracker, request, relatedIssueIds, groupName);

        // get the related tests ready
        RequirementTestLinks requirementTests = loadTestLinksForRequirements(tracker, relatedIssueIds, request);
        metrics.recordTests(requirementTests.getRequirementIds().size());

        processTestBatches(tracker, metrics, request, allReportBeans, requirementTests);

        // INITIALIZE OUTPUT
        final List<Long> topLevelRequirementIds = issues.stream().map(Issue::getId).collect(Collectors.toList());
        List<ReportRequirementStatusBean> outputBeans = buildRequirementHierarchy(tracker, topLevelRequirementIds, allReportBeans, new HashSet<>());

        // Sub-requirements are cleared only after the hierarchy is built, so each top bean's
        // status (set by initStatus) has already taken its sub-requirement counts into account.
        if (hideSubRequirements) {
            outputBeans.forEach(bean -> {
                bean.setSubRequirementsStatusBean(Collections.emptyList());
                bean.getStatusCount().setSubRequirements(Collections.emptyList());
            });
        }

        metrics.log();
        tracker.finish();
        return outputBeans;
    }

    /**
     * Starts from defect issues and their defect/test-run associations. It creates one bean per
     * defect, loads the non-archived adapters for all referenced runs, builds the shared
     * test-to-requirement tree map once, and then attaches to each defect only the adapters whose
     * run id is associated with it.
     */
    @Override
    public Set<DefectTraceabilityBean> calculateDefectBeans(final Collection<Issue> defectIssues, final Set<TestRunAdapterService> testRunAdapterServices,
                                                            final DefectCalculationOptions options) {
        TaskProgressTracker tracker = new TaskProgressTracker(LOGGER);
        CalculationMetrics metrics = new CalculationMetrics(LOGGER);

        // Recorded through a supplier, so the size is read only when the metrics need it.
        metrics.recordDefects(() -> (long) defectIssues.size());

        // Create Defect Beans
        tracker.start(ProgressStep.CREATING_DEFECT_BEANS);
        Set<DefectTraceabilityBean> defectBeans = testRunBeanFactory.createDefectBeans(defectIssues);
        tracker.end(ProgressStep.CREATING_DEFECT_BEANS);

        tracker.start(ProgressStep.GET_TEST_RUN_ADAPTERS);
        // The values returned by getTestIssueId are used as test run ids: they select adapters
        // here and are compared with getTestRun().getID() when filtering per defect. Null values
        // are dropped.
        final Set<Long> testRunIds = testRunAdapterServices.stream()
                .map(TestRunAdapterService::getTestIssueId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        metrics.recordTestRuns(testRunIds.size());
        // An empty list is passed as the first argument, so the lookup is driven only by
        // testRunIds, and archived runs are excluded.
        List<TestRunAdapter> testRunAdapters = testRunManager.findTestRunAdapters(Collections.emptyList(), testRunIds, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        metrics.recordTestIssues(testRunAdapters.stream().map(TestRunAdapter::getTestIssue).map(Issue::getId).distinct().count());
        tracker.end(ProgressStep.GET_TEST_RUN_ADAPTERS);

        // When no adapters are found, the defect beans are returned without any test-run beans and
        // the requirement map is never built.
        if (!testRunAdapters.isEmpty()) {
            final Map<Long, Set<RequirementTreeNode>> testRequirementsMap = buildTestRequirementLinks(tracker, metrics, testRunAdapters);

            tracker.start(ProgressStep.PROCESSING_TESTS_INFO);
            defectBeans.forEach(defectBean -> {

                tracker.start(ProgressStep.FILTER_TEST_RUN_ADAPTERS_BY_DEFECT);
                // Repeated for every defect, so the cost grows with defects times associations.
                // Only associations whose defect issue id equals this bean's id contribute run
                // ids.
                final Set<Long> idsForDefect = testRunAdapterServices.stream()
                        .filter(tra -> tra.getDefectIssueId().longValue() == defectBean.getDefectIssueId())
                        .map(TestRunAdapterService::getTestIssueId)
                        .collect(Collectors.toSet());
                final List<TestRunAdapter> testRunAdaptersForDefect = testRunAdapters.stream()
                        .filter(trAdapter -> idsForDefect.contains((long) trAdapter.getTestRun()
                                .getID()))
                        .collect(Collectors.toList());
                tracker.end(ProgressStep.FILTER_TEST_RUN_ADAPTERS_BY_DEFECT);

                attachTestRunBeansToDefect(tracker, testRunAdaptersForDefect, testRequirementsMap, defectBean, options);

            });
        }
        tracker.end(ProgressStep.PROCESSING_TESTS_INFO);

        metrics.log();
        tracker.finish();

        return defectBeans;
    }

    private void attachTestRunBeansToDefect(final TaskProgressTracker tracker, final List<TestRunAdapter> testRunAdapters,
                                            final Map<Long, Set<RequirementTreeNode>> testRequirementsMap,
                                            final DefectCalculationOptions options) {
        throw new UnsupportedOperationException();
    }

    /**
     * Fills one defect bean with test-run beans. Each bean carries a test issue bean whose
     * requirement tree comes from testRequirementsMap, and tests with no entry get an empty set.
     */
    private void attachTestRunBeansToDefect(final TaskProgressTracker tracker, final List<TestRunAdapter> testRunAdapters,
                                            final Map<Long, Set<RequirementTreeNode>> testRequirementsMap,
                                            final DefectTraceabilityBean defectBean, final DefectCalculationOptions options) {
        tracker.start(ProgressStep.CREATING_TEST_RUN_RELATED_BEANS);

        Stream<TestRunTraceabilityBean> result;

        // In distinct mode only one run per test issue is kept, with a bare
        // TestRunTraceabilityBean and an empty context, so no version name is available and
        // buildTestRunBean falls back to an empty string.
        if (options.isDistinctTestRuns()) {
            final TestRunContext context = new TestRunContext();
            // The TreeSet's comparator looks only at the test issue id, so of several adapters for
            // the same test the first one in list order survives. The survivors come out in
            // ascending test issue id order.
            result = testRunAdapters.stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparingLong((TestRunAdapter tra) -> tra.getTestIssue().getId()))),
                            ArrayList::new))
                    .stream()
                    .map(tra -> buildTestRunBean(tracker, options, tra, testRequirementsMap.computeIfAbsent(tra.getTestIssue().getId(), __ -> Collections.emptySet()), context))
                    .filter(Optional::isPresent)
                    .map(Optional::get);
        } else {
            // In full mode only test case version names are preloaded. Beans come from the factory
            // and are ordered by bean id, highest first. For example, ids 3, 9 and 5 are added as
            // 9, 5, 3.
            final TestRunContext context = preloadTestRunValuesForList(tracker, testRunAdapters);
            result = testRunAdapters.stream()
                    .map(tra -> buildTestRunBean(tracker, options, tra, testRequirementsMap.computeIfAbsent(tra.getTestIssue().getId(), __ -> Collections.emptySet()), context))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .sorted(Comparator.comparingInt(TestRunTraceabilityBean::getId).reversed());
        }

        // Nothing above runs until this terminal operation, so the tracker steps inside
        // buildTestRunBean are recorded here.
        result.forEach(defectBean::addTestRunBean);

        tracker.end(ProgressStep.CREATING_TEST_RUN_RELATED_BEANS);

        tracker.finish();
    }

    /**
     * Returns a map from test issue id to the requirement trees that test covers. It only includes
     * requirements the user can view, whose issue type is mapped for an enabled project, and which
     * carry no excluded label or status.
     */
    private Map<Long, Set<RequirementTreeNode>> buildTestRequirementLinks(final TaskProgressTracker tracker, final CalculationMetrics metrics, final List<TestRunAdapter> testRunAdapters) {
        tracker.start(ProgressStep.GET_TESTS_AND_TEST_SET_IDS);
        final Set<Long> testRunIssueIds = testRunAdapters.stream()
                .map(TestRunAdapter::getTestIssue)
                .map(Issue::getId)
                .collect(Collectors.toSet());

        // Test sets linked to the run's tests are looked up, and the keys of the returned map join
        // the test ids. For example, tests {10, 11} and a result {20 → {10}} give {10, 11, 20}.
        // Requirement links are then searched from test sets as well as tests.
        final Map<Long, Set<Long>> testSetTestLinks = ravenIssueLinkDAO.findDestinationIdsByType(testRunIssueIds, RavenIssueLinkType.TESTSET_TEST);
        final Set<Long> allTestIssueIds = Stream.concat(testRunIssueIds.stream(), testSetTestLinks.keySet().stream()).collect(Collectors.toSet());
        tracker.end(ProgressStep.GET_TESTS_AND_TEST_SET_IDS);

        tracker.start(ProgressStep.GET_REQUIREMENTS_AND_SUB_REQUIREMENT_IDS);
        // Without a configured requirement link type, no links are loaded, and the method ends
        // with an empty map.
        final Set<IssueLinkBean> requirementLink = ravenConfigurationService.getRequirementLinkTypeId()
                .map(linkTypeId -> issueLinkDAO.findRequirementLinks(allTestIssueIds, linkTypeId.longValue()))
                .orElseGet(Collections::emptySet);
        final Set<Long> requirementIds = requirementLink.stream().map(IssueLinkBean::getDestinationId).collect(Collectors.toSet());
        // Sub-requirement nodes below the directly linked requirements. Each node carries its
        // parent id, and this result is used to attach children to the top nodes.
        final Set<RequirementNode> requirements = loadRequirementHierarchy(requirementIds, 1);
        // Builds one fresh top node per linked requirement id, adopting every loaded node whose
        // parent id equals that id.
        final Set<RequirementNode> topRequirements = requirementIds.stream().map(id -> {
                    final RequirementNode top = new RequirementNode(id);
                    requirements.stream().filter(r -> Objects.equals(r.getParentId(), id)).forEach(top::addChild);
                    return top;
                }).collect(Collectors.toSet());
        tracker.end(ProgressStep.GET_REQUIREMENTS_AND_SUB_REQUIREMENT_IDS);

        tracker.start(ProgressStep.GET_REQUIREMENTS_AND_SUB_REQUIREMENT_OBJECTS);
        // Flattens every loaded node and its descendants, then adds the top ids, so the issue
        // fetch below covers the whole tree in a single call.
        final Set<Long> requirementAndSubRequirementIds = requirements.stream()
                .flatMap(this::flattenIssueIds)
                .collect(Collectors.toSet());
        requirementAndSubRequirementIds.addAll(requirementIds);
        metrics.recordRequirements(requirementAndSubRequirementIds.size());
        // Issues the user cannot view are dropped here. Because buildRequirementTree turns ids
        // missing from the final map into empty nodes, those requirements disappear from the
        // trees.
        final Map<Long, Issue> requirementIssuesMap = issueManager.getIssueObjects(requirementAndSubRequirementIds)
                .stream()
                .filter(permissionService::canViewIssue)
                .map(i -> Pair.of(i.getId(), i))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

        // Enabled project ids are kept as strings, so each issue's numeric project id is compared
        // through toString. Issue types are looked up only once per distinct enabled project.
        final List<String> enabledProjects = ravenConfigurationService.getEnabledProjectIds();
        final Map<Long, Set<String>> issueTypeIdsByProjectId = requirementIssuesMap.values().stream()
                .map(Issue::getProjectId)
                .distinct()
                .filter(Objects::nonNull)
                .filter(pid -> enabledProjects.contains(pid.toString()))
                .collect(Collectors.toSet())
                .stream()
                .map(id -> Pair.of(id,
                        issueTypeMappingManager.getIssuesTypeForScope(ActiveContext.forProject(id))
                                .stream().map(IssueConstant::getId)
                                .collect(Collectors.toSet())))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

        // Keeps issues whose type id is among the type ids returned for their project's context.
        // Issues in projects that are not enabled meet an empty set and are dropped.
        final Map<Long, Issue> req_and_sub_req_map = requirementIssuesMap.values()
                .stream()
                .filter(i -> i.getIssueType() != null && i.getIssueType().getId() != null)
                .filter(i -> issueTypeIdsByProjectId.getOrDefault(i.getProjectId(), Collections.emptySet())
                        .contains(i.getIssueType().getId()))
                .map(i -> Pair.of(i.getId(), i))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        tracker.end(ProgressStep.GET_REQUIREMENTS_AND_SUB_REQUIREMENT_OBJECTS);

        tracker.start(ProgressStep.CREATE_TEST_REQS_AND_SUB_REQS_MAP);
        List<String> excludedLabels = ravenConfigurationService.getExcludedLabels();
        List<Status> excludedStatuses = ravenConfigurationService.getExcludedStatuses();

        // Each link yields a (test id, tree) pair. Trees whose root issue is null (unknown,
        // non-viewable or wrong-type requirements) are removed, as are roots with an excluded
        // label or status. The rest are grouped into a set per test id.
        final Map<Long, Set<RequirementTreeNode>> testRequirementsMap = requirementLink.stream()
                .map(i -> Pair.of(i.getSourceId(), i.getDestinationId()))
                .map(trPair -> Pair.of(trPair.getKey(), findRequirementTreeNode(trPair.getValue(), topRequirements, req_and_sub_req_map)))
                .filter(trPair -> trPair.getValue().getIssue() != null)
                .filter(trPair -> hasNoExcludedLabel(trPair.getValue().getIssue(), excludedLabels))
                .filter(trPair -> isStatusNotIn(trPair.getValue().getIssue(), excludedStatuses))
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toSet())));
        tracker.end(ProgressStep.CREATE_TEST_REQS_AND_SUB_REQS_MAP);
        return testRequirementsMap;
    }

    /**
     * Matches on label text. For example, labels {a, b} with excluded [b] give false, and an empty
     * exclusion list always gives true.
     */
    private boolean hasNoExcludedLabel(Issue issue, List<String> excludedLabels) {
        Set<String> issueLabels = issue.getLabels().stream().map(Label::getLabel).collect(Collectors.toSet());
        return excludedLabels.stream().noneMatch(issueLabels::contains);
    }

    /**
     * Compares status ids, not Status objects. An issue is kept only when its status id equals
     * none of the excluded ids.
     */
    private boolean isStatusNotIn(Issue issue, List<Status> statusIds) {
        return statusIds.stream().map(IssueConstant::getId).noneMatch(s -> Objects.equals(Optional.ofNullable(issue.getStatus()).map(IssueConstant::getId).orElse(""), s));
    }

    /**
     * A requirement id with no top node yields a node built with the no-arg constructor. The
     * caller then drops it through the null-issue filter.
     */
    private RequirementTreeNode findRequirementTreeNode(Long key, Set<RequirementNode> requirements, Map<Long, Issue> map) {
        return requirements.stream().filter(r -> Objects.equals(r.getId(), key))
                .findFirst().map(r -> buildRequirementTree(r, map)).orElseGet(RequirementTreeNode::new);
    }

    /**
     * Recursively builds the tree using only issues present in the map. Children are ordered by
     * ascending id in a LinkedHashSet, and a node whose id is absent becomes an empty node instead
     * of being removed.
     */
    private RequirementTreeNode buildRequirementTree(final RequirementNode node, final Map<Long, Issue> map) {
        return Optional.ofNullable(map.get(node.getId()))
                .map(i -> new RequirementTreeNode(i, node.getChildren().stream()
                                .sorted(Comparator.comparingLong(RequirementNode::getId))
                                .map(r -> buildRequirementTree(r, map))
                                .collect(Collectors.toCollection(LinkedHashSet::new)))
                )
                .orElseGet(RequirementTreeNode::empty);
    }

    /**
     * Pre-order walk. For a node 1 with children 2 (child 4) and 3, it yields 1, 2, 4, 3.
     */
    private Stream<Long> flattenIssueIds(final RequirementNode node) {
        return node.getChildren().isEmpty() ? Stream.of(node.getId()) :
                Stream.concat(Stream.of(node.getId()), node.getChildren().stream().flatMap(this::flattenIssueIds));
    }

    /**
     * Creates one node per child id found by the hierarchy query, keyed by child id and recording
     * its parent. If two parents list the same child, toMap throws IllegalStateException.
     */
    private Set<RequirementNode> loadRequirementHierarchy(final Set<Long> requirementIds, int depth) {
        Set<RequirementHierarchyBean> hierarchy = issueLinkDAO.findRequirementHierarchy(requirementIds);
        Map<Long, RequirementNode> allRequirements = hierarchy.stream()
                        .flatMap(r -> r.getChildIds().stream().map(cid -> new RequirementNode(cid, (long) r.getId())))
                        .collect(Collectors.toMap(RequirementNode::getId, Function.identity()));

        // Recursion stops when a query returns nothing or the depth cap is reached. Deeper results
        // are re-wrapped and attached under the map entry keyed by their parent id.
        if (!hierarchy.isEmpty() && depth < MAX_SUB_REQUIREMENT_DEPTH) {
            Set<RequirementNode> children = loadRequirementHierarchy(hierarchy.stream().map(RequirementHierarchyBean::getId).collect(Collectors.toSet()), depth + 1);
            children.forEach(c -> allRequirements.get(c.getParentId()).addChild(new RequirementNode(c.getParentId(), c.getId(), c.getChildren())));
        }

        // order requirements by descending id
        return allRequirements.values().stream()
                .sorted(Comparator.comparingLong(RequirementNode::getId).reversed())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Always returns a present Optional, so the filters in the caller never drop a bean. The
     * bean's test issue bean uses the run's test case version name when the context has one.
     */
    private Optional<TestRunTraceabilityBean> buildTestRunBean(final TaskProgressTracker tracker, final DefectCalculationOptions options, final TestRunAdapter tra, final Set<RequirementTreeNode> requirementTree, final TestRunContext contextInfo) {
        tracker.start(ProgressStep.CREATE_SIMPLIFIED_TEST_RUN_BEANS);
        final TestRunTraceabilityBean testRunBean = createSimplifiedTestRunBean(tra, contextInfo, options.isDistinctTestRuns());
        tracker.end(ProgressStep.CREATE_SIMPLIFIED_TEST_RUN_BEANS);

        final ReportTestIssueBean testBean = createTestIssueBean(tracker, tra.getTestIssue(), contextInfo.getVersionName(tra.getTestRun().getID()).orElse(StringUtils.EMPTY), requirementTree);
        testRunBean.setTestIssueBean(testBean);

        tracker.finish();
        return Optional.of(testRunBean);
    }

    /**
     * Despite the parameter name, true selects the bare bean (distinct mode) and false asks the
     * factory for a full bean from the adapter and context.
     */
    private TestRunTraceabilityBean createSimplifiedTestRunBean(final TestRunAdapter tra, final TestRunContext contextInfo, final boolean simplified) {
        return simplified ? new TestRunTraceabilityBean() : testRunBeanFactory.createTestRunBean(tra, contextInfo);
    }

    /**
     * Each input id is mapped to its sub-requirements of all levels, with the first entry kept
     * when an input id repeats. Keys and values are then flattened into one set. For example, 1 →
     * {2, 3} and 4 → {} give {1, 2, 3, 4}.
     */
    private Set<Long> fetchRequirementIds(TaskProgressTracker tracker, Collection<Issue> issues) {
        tracker.start(ProgressStep.FETCHING_REQUIREMENTS);
        final Set<Long> relatedIssueIds = issues.stream()
                .map(Issue::getId)
                .collect(Collectors.toMap(Function.identity(), requirementService::getAllLevelSubRequirements, (set1, set2) -> set1))
                .entrySet()
                .stream()
                .flatMap(entry -> Stream.concat(Stream.of(entry.getKey()), entry.getValue().stream()))
                .collect(Collectors.toSet());
        tracker.end(ProgressStep.FETCHING_REQUIREMENTS);
        return relatedIssueIds;
    }

    /**
     * Searches requirements in batches of REQUIREMENTS_LUCENE_BATCH_PROP ids. Each found issue
     * gets a full bean or a not-allowed placeholder, and ids the search does not return get no
     * bean.
     */
    private Map<Long, ReportRequirementStatusBean> createRequirementBeans(TaskProgressTracker tracker, TraceabilityRequest request,
                                                                          Set<Long> relatedIssueIds, String groupName) {
        int requirementBatchingProperty = getBatchSize(TraceabilityBatchingProperty.REQUIREMENTS_LUCENE_BATCH_PROP);
        tracker.start(ProgressStep.CREATING_REQ_BEANS, requirementBatchingProperty);
        Map<Long, ReportRequirementStatusBean> result =
                StreamUtils.partition(new HashSet<>(relatedIssueIds).stream(), requirementBatchingProperty)
                        .map(this::searchIssuesByIds)
                        .flatMap(issues -> issues.stream().map(issue -> {
                            Long reqId = issue.getId();
                            if (!permissionService.canViewIssue(issue)) {
                                relatedIssueIds.remove(reqId); // not viewable: dropped from the related ids
                                ReportRequirementStatusBean reportRequirementStatusBean = ReportRequirementStatusBean.createNotAllowed();
                                reportRequirementStatusBean.setStatusCount(ReportRequirementStatusCount.createNotAllowed());
                                return Pair.of(reqId, reportRequirementStatusBean);
                            } else {
                                // The count carries the requirement id and the scope's group name,
                                // and the bean takes the request's include flags so it knows which
                                // sections to fill.
                                ReportRequirementStatusCount statusCount = new ReportRequirementStatusCount(reqId, groupName);
                                return Pair.of(reqId, new ReportRequirementStatusBean(statusCount, statusCount.getScopeName(), new ArrayList<>(),
                                        request.getIncludeTests(), request.getIncludeDefects(), request.getIncludeRequirementStatus(), issue));
                            }
                        }))
                        .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        tracker.end(ProgressStep.CREATING_REQ_BEANS);
        return result;
    }

    /**
     * Used for the requirement trees inside defect reports. Unlike createRequirementBeans, no
     * scope or include flags are set, and a non-viewable requirement loses its children by
     * becoming a placeholder.
     */
    private ReportRequirementStatusBean createRequirementBean(final Issue requirement, final List<ReportRequirementStatusBean> children) {
        if (!permissionService.canViewIssue(requirement)) {
            ReportRequirementStatusBean reportRequirementStatusBean = ReportRequirementStatusBean.createNotAllowed();
            reportRequirementStatusBean.setStatusCount(ReportRequirementStatusCount.createNotAllowed());
            return reportRequirementStatusBean;
        } else {
            return new ReportRequirementStatusBean(requirement, children);
        }
    }

    /**
     * Runs the SQL lookups in batches of REQUIREMENTS_SQL_BATCH_PROP ids. Links whose requirement
     * the request does not allow are dropped before grouping, so those requirements contribute no
     * tests.
     */
    private RequirementTestLinks loadTestLinksForRequirements(TaskProgressTracker tracker, Set<Long> relatedIssueIds, TraceabilityRequest request) {
        int requirementSqlBatchingProperty = getBatchSize(TraceabilityBatchingProperty.REQUIREMENTS_SQL_BATCH_PROP);
        tracker.start(ProgressStep.GETTING_TESTS_FOR_REQS, requirementSqlBatchingProperty);
        Map<Long, Set<Long>> requirementToTestsMap =
                StreamUtils.partition(relatedIssueIds.stream(), requirementSqlBatchingProperty)
                        .flatMap(requirementService::getRequirementTestIssueLinkBeans)
                        .filter(tb -> request.isAllowedRequirement(tb.getSourceId()))
                        .collect(
                                Collectors.groupingBy(IssueLinkBean::getSourceId, Collectors.mapping(IssueLinkBean::getDestinationId, Collectors.toSet()))
                        );
        tracker.end(ProgressStep.GETTING_TESTS_FOR_REQS);
        return new RequirementTestLinks(requirementToTestsMap);
    }

    /**
     * Works through the linked tests in batches of TESTS_LUCENE_BATCH_PROP: each batch is
     * searched, reduced to tests in the request scope and wrapped as an IssueBatch. Every batch is
     * fully processed before the next one, so memory is bounded by the batch size.
     */
    private void processTestBatches(TaskProgressTracker tracker, CalculationMetrics metrics, TraceabilityRequest request,
                                    Map<Long, ReportRequirementStatusBean> allReportBeans, RequirementTestLinks requirementTests) {
        int luceneBatchingProperty = getBatchSize(TraceabilityBatchingProperty.TESTS_LUCENE_BATCH_PROP);

        tracker.start(ProgressStep.PROCESSING_TESTS_INFO, luceneBatchingProperty);
        // The filter is built once per request, so an issue scope's linked-issue lookup runs only
        // once for all batches.
        final Function<Issue, Boolean> scopeFilterPredicate = createIssueFilter(request);
        StreamUtils.partition(requirementTests.getRequirementIds().stream(), luceneBatchingProperty)
                .map(this::searchIssuesByIds) // this maps from tests to the issues so the req ids are actually tests ids
                .map(tests -> filterIssues(tests, scopeFilterPredicate))
                .map(IssueBatch::new)
                .forEach(issueBatch -> {
                    createTestBeans(tracker, metrics, request, allReportBeans, requirementTests, issueBatch);

                    // Built before the counters and the run beans, because both read the statuses
                    // and run ids it holds.
                    final TestRunRelationMap statusMap = buildRequirementTestStatusMap(tracker, request, issueBatch, requirementTests);
                    incrementRequirementTestCounters(tracker, allReportBeans, issueBatch, requirementTests, statusMap);

                    // Simplified test run bean implementation
                    if(request.isSimplifiedMode()){
                        createTestRunBeansForBatch(tracker, metrics, request, allReportBeans, requirementTests, issueBatch);
                    } else {
                        Stream<Long> allTestRunIds = collectTestRunIds(statusMap, request);
                        createTestRunBeans(tracker, metrics, request, allReportBeans, requirementTests, issueBatch, statusMap, allTestRunIds);
                    }
                });
        tracker.end(ProgressStep.PROCESSING_TESTS_INFO);
    }

    /**
     * Builds the root level, passing in the visited set that buildHierarchyLevel uses to avoid
     * cycles and repeats.
     */
    private List<ReportRequirementStatusBean> buildRequirementHierarchy(TaskProgressTracker tracker, List<Long> topLevelRequirementIds,
                                                                        Map<Long, ReportRequirementStatusBean> unrelatedRequirements, Set<Long> visitedRequirements) {
        tracker.start(ProgressStep.CREATING_HIERARCHY);

        final List<ReportRequirementStatusBean> rootLevelBeans =
                buildHierarchyLevel(topLevelRequirementIds, unrelatedRequirements, visitedRequirements, true);

        tracker.end(ProgressStep.CREATING_HIERARCHY);
        return rootLevelBeans;
    }

    /**
     * Recursively nests the beans. For every id that has an allowed bean, it copies the bean,
     * builds the unvisited sub-requirements one level down, stores their counts and then computes
     * the status.
     */
    private List<ReportRequirementStatusBean> buildHierarchyLevel(List<Long> requirementIds, Map<Long, ReportRequirementStatusBean> unrelatedBeans,
                                                                  Set<Long> visitedRequirements, boolean isTopLevelRequirement) {
        if (CollectionUtils.isEmpty(requirementIds))
            return Collections.emptyList();

        final List<ReportRequirementStatusBean> reqBeans = new ArrayList<>();
        for (Long reqId : requirementIds) {
            if (!unrelatedBeans.containsKey(reqId))
                continue;

            // A copy is used, so a requirement that appears under several parents gets its own
            // sub-requirement list each time, and the shared map entry stays unchanged.
            final ReportRequirementStatusBean reqBean = new ReportRequirementStatusBean(unrelatedBeans.get(reqId));
            if (!reqBean.isAllowed())
                continue;

            visitedRequirements.add(reqId);

            // Sub-ids already visited are skipped and newly chosen ones are marked at once. A
            // cycle such as 1 → 2 → 1 therefore stops after 2.
            final List<Long> subReqIds = getSubRequirementIds(unrelatedBeans, visitedRequirements, reqId);
            final List<ReportRequirementStatusBean> subReqBeans = buildHierarchyLevel(subReqIds, unrelatedBeans, visitedRequirements, false);
            reqBean.setSubRequirementsStatusBean(subReqBeans);

            // sub-requirement counts are taken into account by the requirement status
            List<ReportRequirementStatusCount> subreqCounts = subReqBeans.stream()
                    .peek(countAllowedSubRequirements(reqBean))
                    .map(ReportRequirementStatusBean::getStatusCount)
                    .collect(Collectors.toList());
            reqBean.getStatusCount().setSubRequirements(subreqCounts);
            // Must follow setSubRequirements, because the status combines this requirement's own
            // counts with the sub-requirement counts just stored.
            reqBean.initStatus();
            reqBeans.add(reqBean);

            // After each root the visited set starts over, so two top requirements can both show
            // the same sub-requirement. The reset only affects later iterations of this loop.
            if (isTopLevelRequirement)
                visitedRequirements = new HashSet<>();
        }
        return reqBeans;
    }

    /**
     * Used as a peek while collecting sub-requirement counts, so the allowed counter grows once
     * per allowed child at the moment the counts are gathered.
     */
    private Consumer<ReportRequirementStatusBean> countAllowedSubRequirements(ReportRequirementStatusBean reqBean) {
        return subReq -> {
            if (subReq.isAllowed()) {
                reqBean.incrementAllowedSubReqs();
            }
        };
    }

    /**
     * Only sub-requirements that have a bean in the map and were not visited on the current path
     * are kept. The peek marks them visited before recursion begins.
     */
    private List<Long> getSubRequirementIds(Map<Long, ReportRequirementStatusBean> unrelatedBeans,
                                            Set<Long> visitedRequirements, Long reqId) {
        return requirementService.getSubRequirementIssueIds(Collections.singleton(reqId))
                .stream()
                .filter(unrelatedBeans::containsKey)
                .filter(subReqId -> !visitedRequirements.contains(subReqId))
                .peek(visitedRequirements::add)
                .collect(Collectors.toList());
    }

    /**
     * With the customize feature on for all users, the installed user property value is used;
     * otherwise the property's default. Each call re-reads the flag.
     */
    @SuppressWarnings("ConstantConditions")
    private int getBatchSize(TraceabilityBatchingProperty configProperty) {
        return darkFeatureManager.isFeatureEnabledForAllUsers(CUSTOMIZE_FEATURE_KEY) ?
                RavenUserCustomizableProperties.getPropertyValue(configProperty)
                : configProperty.getDefaultValue();
    }

    /**
     * An issue scope keeps only tests linked through raven links to the scope issue, with the link
     * set loaded once. Any other scope asks the coverage service whether each issue is in scope.
     */
    private Function<Issue, Boolean> createIssueFilter(TraceabilityRequest request) {
        final RequirementScope scope = request.getScope();
        if (scope.isIssueScope()) {
            final Set<Long> linkedIssueIds = ravenIssueLinkDAO.findLinkedIssueIds(Collections.singletonList(((IssueRequirementScope) scope).getIssue().getId()));
            return test -> linkedIssueIds.contains(test.getId());
        } else {
            return issue -> testCoverageService.isIssueInScope(issue, scope);
        }
    }

    /**
     * Starts from the run ids already in the status map. Unless the SQL lookup is skipped, it adds
     * the runs the DAO finds for the batch's direct tests, in chunks of TESTS_SQL_BATCH_PROP,
     * removes duplicates and keeps only runs the request allows.
     */
    private Stream<Long> collectTestRunIds(TestRunRelationMap statusMap, TraceabilityRequest request) {
        Stream<Long> allTestRunIds = statusMap.getAllTestRunIds();
        if (!request.isSkipSqlLookup()) {
            int sqlBatchingProperty = getBatchSize(TraceabilityBatchingProperty.TESTS_SQL_BATCH_PROP);
            allTestRunIds = Stream.concat(allTestRunIds,
                    StreamUtils.partition(statusMap.getDirectTestRunIds(), sqlBatchingProperty)
                            .map(HashSet::new)
                            .flatMap(ids -> testRunDAO.findTestRunIds(request.getScope(), ids).values().stream()
                                    .flatMap(Collection::stream)))
                    .distinct();
        }
        return allTestRunIds.filter(request::isAllowedTest);
    }

    /**
     * Loads per-test totals first, then builds run beans in chunks of TEST_RUNS_SQL_BATCH_PROP ids
     * and merges the chunks per test. Each test's beans are then sorted, given counts for runs not
     * shown, and attached to every linked requirement.
     */
    private void createTestRunBeans(TaskProgressTracker tracker, CalculationMetrics metrics, TraceabilityRequest request,
                                    Map<Long, ReportRequirementStatusBean> allReportBeans, RequirementTestLinks requirementTests, IssueBatch issueBatch,
                                    TestRunRelationMap statusMap, Stream<Long> allTestRunIds) {
        int sqlBatchingProperty = getBatchSize(TraceabilityBatchingProperty.TEST_RUNS_SQL_BATCH_PROP);
        tracker.start(ProgressStep.CREATING_TEST_RUN_RELATED_BEANS, sqlBatchingProperty);

        final TestRunCounts counts = loadTestRunCounts(tracker, request.getScope(), issueBatch);

        final Map<Issue, TestRunTraceabilityBeans> testRunBeansMap = new HashMap<>();
        // A LinkedHashSet keeps the stream order of each chunk, and loadTestRunAdapters follows
        // that order.
        StreamUtils.partition(allTestRunIds, sqlBatchingProperty)
                .map(LinkedHashSet::new)
                .forEach(testRunIds -> buildTestRunBeanMap(tracker, metrics, issueBatch, statusMap, testRunIds)
                        .forEach((test, beans) -> {
                            // Merges a test's beans across chunks: computeIfPresent adds the new
                            // runs to an existing entry, and putIfAbsent stores the first chunk's
                            // beans when there was none.
                            testRunBeansMap.computeIfPresent(test, (b, tb_) -> tb_.addTestRuns(beans));
                            testRunBeansMap.putIfAbsent(test, beans);
                        })
                );
        testRunBeansMap.forEach((test, beans) -> {
            beans.sortTestRuns();
            applyTestRunCounts(tracker, test, beans, counts);

            addTestRunBeansToRequirement(tracker, allReportBeans, requirementTests, test, beans);
        });

        tracker.end(ProgressStep.CREATING_TEST_RUN_RELATED_BEANS);
    }

    /**
     * Derives the hidden remainder. For example, 10 runs counted in the database with 4 beans
     * loaded gives 6 other runs. A negative remainder fails the Preconditions check with
     * IllegalArgumentException, so the counts must cover at least the loaded beans.
     */
    private void applyTestRunCounts(TaskProgressTracker tracker, Issue test, TestRunTraceabilityBeans beans, TestRunCounts counts) {
        tracker.start(ProgressStep.APPLY_TEST_RUN_INFO_COUNTS);
        final long issueId = test.getId();
        final long otherTestRuns = counts.getTestRunCount(issueId) - beans.getTotalTestRuns();
        Preconditions.checkArgument(otherTestRuns >= 0);
        final long otherTestRunDefects = counts.getDefectCount(issueId) - beans.getTotalDefects();
        Preconditions.checkArgument(otherTestRunDefects >= 0);
        beans.setOtherTestRuns(otherTestRuns);
        beans.setOtherTestRunDefects(otherTestRunDefects);
        tracker.end(ProgressStep.APPLY_TEST_RUN_INFO_COUNTS);
    }

    /**
     * Returns an empty map for an empty chunk without querying. Otherwise it loads adapters,
     * preloads version names and defects for exactly these runs, and wraps each test's bean list.
     */
    private Map<Issue, TestRunTraceabilityBeans> buildTestRunBeanMap(final TaskProgressTracker tracker, final CalculationMetrics metrics, final IssueBatch issueBatch, final TestRunRelationMap statusMap, final Set<Long> testRunIds) {
        if(CollectionUtils.isEmpty(testRunIds)){
            return Collections.emptyMap();
        }
        final List<TestRunAdapter> testRunAdapters = loadTestRunAdapters(tracker, issueBatch.getIssues(), testRunIds);
        metrics.recordTestRuns(testRunAdapters.size());
        final TestRunContext preloadedValues = preloadTestRunValues(tracker, metrics, testRunIds, testRunAdapters);
        final Map<Issue, List<TestRunTraceabilityBean>> grouped = groupSimplifiedTestRunBeans(tracker, testRunAdapters, statusMap, preloadedValues);
        final HashMap<Issue, TestRunTraceabilityBeans> result = new HashMap<>();
        grouped.forEach((i, l) -> result.put(i, new TestRunTraceabilityBeans(l)));
        return result;
    }

    /**
     * Simplified counterpart of createTestRunBeans: defects are preloaded for the whole batch in
     * the request scope, and each test receives a single bean holding them, with no run counts
     * applied.
     */
    private void createTestRunBeansForBatch(TaskProgressTracker tracker, CalculationMetrics metrics, TraceabilityRequest request,
                                            Map<Long, ReportRequirementStatusBean> allReportBeans, RequirementTestLinks requirementTests, IssueBatch issueBatch) {
        tracker.start(ProgressStep.CREATING_TEST_RUN_RELATED_BEANS);
        final TestRunContext preloadedValuesForBatch = preloadTestRunValuesForScope(tracker, metrics, request.getScope(), issueBatch);
        final Map<Issue, TestRunTraceabilityBeans> testRunBeansMap = createSimplifiedTestRunBeanMap(tracker, issueBatch, preloadedValuesForBatch);
        testRunBeansMap.forEach((test, beans) -> addTestRunBeansToRequirement(tracker, allReportBeans, requirementTests, test, beans));
        tracker.end(ProgressStep.CREATING_TEST_RUN_RELATED_BEANS);
    }

    /**
     * Groups factory-built run beans by test issue, in adapter order. Each bean is marked relevant
     * when its run id is among the run ids the status map records for that test.
     */
    private Map<Issue, List<TestRunTraceabilityBean>> groupSimplifiedTestRunBeans(final TaskProgressTracker tracker, final List<TestRunAdapter> testRunAdapters, final TestRunRelationMap statusMap, final TestRunContext preloadedValues) {
        tracker.start(ProgressStep.CREATING_TEST_RUN_SIMPLIFIED_BEANS);
        final Map<Issue, List<TestRunTraceabilityBean>> grouped = new HashMap<>();
        for (final TestRunAdapter tra : testRunAdapters) {
            final TestRunTraceabilityBean testBean = testRunBeanFactory.createTestRunBean(tra, preloadedValues);
            testBean.setRelevant(isTestRunRelevant(statusMap, tra));
            grouped.computeIfAbsent(tra.getTestIssue(), k -> new ArrayList<>()).add(testBean);
        }
        tracker.end(ProgressStep.CREATING_TEST_RUN_SIMPLIFIED_BEANS);
        return grouped;
    }

    private boolean isTestRunRelevant(final TestRunRelationMap statusMap, final TestRunAdapter trAdapter) {
        return statusMap.getTestRunIds(trAdapter.getTestIssue()
                        .getId())
                .contains((long) trAdapter.getTestRun().getID());
    }


    /**
     * Collects run and defect totals per test from the DAO in chunks of TESTS_SQL_BATCH_PROP ids.
     * The chunks come from a set of ids, so putAll never overwrites a value from an earlier chunk.
     */
    private TestRunCounts loadTestRunCounts(TaskProgressTracker tracker, RequirementScope scope, IssueBatch batch) {
        tracker.start(ProgressStep.GETTING_TEST_RUN_INFO_COUNTS);
        final Map<Long, Long> testRunCounts = new HashMap<>();
        final Map<Long, Long> defectCounts = new HashMap<>();
        int sqlBatchingProperty = getBatchSize(TraceabilityBatchingProperty.TESTS_SQL_BATCH_PROP);
        StreamUtils.partition(batch.getIssueIds().stream(), sqlBatchingProperty)
                .map(HashSet::new)
                .forEach(batchIds -> {
                    testRunCounts.putAll(testRunDAO.countTestRuns(scope, batchIds));
                    defectCounts.putAll(testRunDAO.countTestRunDefects(scope, batchIds));
                });

        tracker.end(ProgressStep.GETTING_TEST_RUN_INFO_COUNTS);
        return new TestRunCounts(testRunCounts, defectCounts);
    }

    /**
     * Archived runs are included. The adapters are reindexed by run id, keeping the first on
     * duplicates, and returned in the order of testRunIds; ids without an adapter are skipped.
     */
    private List<TestRunAdapter> loadTestRunAdapters(TaskProgressTracker tracker, Collection<Issue> tests, Set<Long> testRunIds) {
        tracker.start(ProgressStep.CREATING_TEST_RUN_ADAPTERS);
        final Map<Long, TestRunAdapter> map = testRunManager.findTestRunAdapters(tests, testRunIds, ArchiveFilterMode.NO_FILTER).stream()
                .collect(Collectors.toMap(
                        tr -> (long) tr.getTestRun().getID(),
                        Function.identity(),
                        (trA1, trA2) -> trA1));
        final List<TestRunAdapter> testRunAdapters = testRunIds.stream()
                .filter(map::containsKey)
                .map(map::get)
                .collect(Collectors.toList());
        tracker.end(ProgressStep.CREATING_TEST_RUN_ADAPTERS);
        return testRunAdapters;
    }

    /**
     * Each requirement linked to the test and present in the map receives the beans under the
     * test's key. A later call for the same key replaces the earlier value.
     */
    private void addTestRunBeansToRequirement(final TaskProgressTracker tracker, final Map<Long, ReportRequirementStatusBean> allReportBeans, final RequirementTestLinks requirementTests, final Issue test, final TestRunTraceabilityBeans beans) {
        tracker.start(ProgressStep.ADD_TEST_RUN_BEANS_TO_REQUIREMENT);
        requirementTests.getTestIds(test.getId())
                .stream()
                .map(allReportBeans::get)
                .filter(Objects::nonNull)
                .forEach(r -> r.getStatusCount()
                        .getGroupedTestRuns()
                        .put(test.getKey(), beans));
        tracker.end(ProgressStep.ADD_TEST_RUN_BEANS_TO_REQUIREMENT);
    }

    /**
     * Gives every test in the batch exactly one bean, even when it has no defects.
     */
    private Map<Issue, TestRunTraceabilityBeans> createSimplifiedTestRunBeanMap(final TaskProgressTracker tracker, final IssueBatch issueBatch, final TestRunContext preloadedValues) {
        final HashMap<Issue, TestRunTraceabilityBeans> map = new HashMap<>();
        tracker.start(ProgressStep.CREATING_TEST_RUN_SIMPLIFIED_BEANS);
        issueBatch.getIssues().forEach(issue -> {
            TestRunTraceabilityBean bean = createTestRunBeanForIssue(issue, preloadedValues);
            map.put(issue,new TestRunTraceabilityBeans(Collections.singletonList(bean)));
        });
        tracker.end(ProgressStep.CREATING_TEST_RUN_SIMPLIFIED_BEANS);
        return map;
    }

    private TestRunTraceabilityBean createTestRunBeanForIssue(Issue issue, TestRunContext preloadedValues) {
        final List<DefectTraceabilityBean> tests = preloadedValues.getDefects(issue.getId());
        final TestRunTraceabilityBean testRunTraceabilityBean = new TestRunTraceabilityBean();
        testRunTraceabilityBean.setDefects(tests);
        return testRunTraceabilityBean;
    }

    /**
     * Fills a context for one chunk of runs: version names come from the adapters, defect results
     * from the DAO by run id, and local and remote defect beans are built from those results. The
     * metrics read the defect streams later through suppliers.
     */
    private TestRunContext preloadTestRunValues(final TaskProgressTracker tracker, final CalculationMetrics metrics, final Set<Long> testRunIds, final List<TestRunAdapter> testRunAdapters) {
        tracker.start(ProgressStep.PRELOADING_TEST_RUN_VALUES);

        final TestRunContext preloadedValues = new TestRunContext();
        preloadedValues.setVersionNames(getTestCaseVersionNames(tracker, testRunAdapters));

        final TestRunDefectResult dbResult = testRunDAO.findDefectResults(testRunIds);
        preloadedValues.setDefectResult(dbResult);

        preloadedValues.setLocalDefects(loadLocalDefects(tracker, dbResult.getLocalDefects()));

        preloadedValues.setRemoteDefects(loadRemoteDefects(tracker, dbResult.getRemoteDefects()));
        metrics.recordDefects(() -> dbResult.getLocalDefects().count());
        metrics.recordRemoteDefects(() -> dbResult.getRemoteDefects().count());
        tracker.end(ProgressStep.PRELOADING_TEST_RUN_VALUES);

        return preloadedValues;
    }

    /**
     * Only version names are loaded, which is all the full-mode defect path passes to the factory.
     */
    private TestRunContext preloadTestRunValuesForList(final TaskProgressTracker tracker, final List<TestRunAdapter> testRunAdapters) {
        tracker.start(ProgressStep.PRELOADING_TEST_RUN_VALUES);
        final TestRunContext preloadedValues = new TestRunContext();
        preloadedValues.setVersionNames(getTestCaseVersionNames(tracker, testRunAdapters));
        tracker.end(ProgressStep.PRELOADING_TEST_RUN_VALUES);

        return preloadedValues;
    }

    /**
     * Same as preloadTestRunValues, but the defect results are looked up by scope and test ids and
     * no version names are loaded, because simplified beans carry only defects.
     */
    private TestRunContext preloadTestRunValuesForScope(final TaskProgressTracker tracker, final CalculationMetrics metrics, final RequirementScope requirementScope, final IssueBatch issueBatch) {
        tracker.start(ProgressStep.PRELOADING_TEST_RUN_VALUES);

        final TestRunContext preloadedValues = new TestRunContext();

        final TestRunDefectResult dbResult = testRunDAO.findDefectResultsForScope(requirementScope, issueBatch.getIssueIds());
        preloadedValues.setDefectResult(dbResult);

        preloadedValues.setLocalDefects(loadLocalDefects(tracker, dbResult.getLocalDefects()));

        preloadedValues.setRemoteDefects(loadRemoteDefects(tracker, dbResult.getRemoteDefects()));
        metrics.recordDefects(() -> dbResult.getLocalDefects().count());
        metrics.recordRemoteDefects(() -> dbResult.getRemoteDefects().count());
        tracker.end(ProgressStep.PRELOADING_TEST_RUN_VALUES);

        return preloadedValues;
    }

    private Map<Integer, String> getTestCaseVersionNames(final TaskProgressTracker tracker, final List<TestRunAdapter> testRunAdapters) {
        tracker.start(ProgressStep.GET_TEST_CASE_VERSION_VALUES);
        final Map<Integer, String> testCaseVersionMap = testRunManager.getTestCaseVersionNameMap(testRunAdapters);

        tracker.end(ProgressStep.GET_TEST_CASE_VERSION_VALUES);
        return testCaseVersionMap;
    }

    /**
     * Local defects skip the issue-type filter and are keyed by defect issue id, with the first
     * bean kept when ids repeat.
     */
    private Map<Long, DefectTraceabilityBean> loadLocalDefects(TaskProgressTracker tracker, Stream<TestRunDefectResult.TestRunDefectRecord> testRunDefectRecordStream) {
        Stream<DefectTraceabilityBean> defectBeans = loadDefectBeans(ProgressStep.CREATING_LOCAL_TEST_RUN_DEFECT_BEANS, tracker, testRunDefectRecordStream.map(TestRunDefectResult.TestRunDefectRecord::getDefectIssueId), false);
        return defectBeans.collect(Collectors.toMap(DefectTraceabilityBean::getDefectIssueId, Function.identity(), (d1, d2) -> d1));
    }

    /**
     * Remote defect beans are keyed by global id. Records for which the factory returns no bean
     * are dropped, and on duplicate ids the first bean is kept.
     */
    private Map<String, DefectTraceabilityBean> loadRemoteDefects(TaskProgressTracker tracker, Stream<TestRunDefectResult.TestRunDefectRecord> testRunDefectRecordStream) {
        tracker.start(ProgressStep.CREATING_REMOTE_TEST_RUN_DEFECT_BEANS);
        final Map<String, DefectTraceabilityBean> remoteDefects = testRunDefectRecordStream.map(r -> testRunBeanFactory.createRemoteDefectBean(r.getDefectIssueId(), r.getRemoteDefectInfo()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toMap(DefectTraceabilityBean::getGlobalId, Function.identity(), (d1, d2) -> d1));
        tracker.end(ProgressStep.CREATING_REMOTE_TEST_RUN_DEFECT_BEANS);
        return remoteDefects;
    }

    /**
     * For each test in the batch and each linked requirement that has a bean, the test id is added
     * to the matching status set. When the map has no status for that pair, nothing is counted.
     */
    private void incrementRequirementTestCounters(TaskProgressTracker tracker, Map<Long, ReportRequirementStatusBean> allReportBeans,
                                                  IssueBatch batch, RequirementTestLinks requirementTests, TestRunRelationMap statusMap) {
        tracker.start(ProgressStep.INCREMENT_REQUIREMENT_TEST_COUNTERS);
        batch.getIssueIds().forEach(testId -> {
            final Collection<Long> linkedRequirements = requirementTests.getTestIds(testId);
            linkedRequirements.stream()
                    .filter(allReportBeans::containsKey)
                    .forEach(testReqId -> {
                        final ReportRequirementStatusBean reqBean = allReportBeans.get(testReqId);
                        final Optional<RequirementStatus> status = statusMap.findStatus(testId, testReqId);
                        status.ifPresent(requirementStatus -> countRequirementStatus(reqBean.getStatusCount(), requirementStatus, testId));
                    });
        });
        tracker.end(ProgressStep.INCREMENT_REQUIREMENT_TEST_COUNTERS);
    }

    /**
     * Statuses taken from the scope use the stored per-test impact directly. Otherwise statuses
     * are recomputed from the test runs behind that impact.
     */
    private TestRunRelationMap buildRequirementTestStatusMap(final TaskProgressTracker tracker, TraceabilityRequest request,
                                         final IssueBatch issueBatch, final RequirementTestLinks requirementTests) {
        if(!request.isStatusFromScope()){
            return buildTestRunStatusMap(tracker, issueBatch, requirementTests, request.getScope());
        } else {
            return buildTestImpactMap(tracker, issueBatch.getIssueIds(), request.getScope());
        }
    }

    /**
     * Starts from the impact map and, for each collector key, loads that collector's runs in
     * chunks of TEST_RUNS_SQL_BATCH_PROP. It then computes a status for every id that
     * requirementTests.getTestIds returns for that key. Each chunk computes statuses again, for
     * example three times for 1200 runs in chunks of 500.
     */
    private TestRunRelationMap buildTestRunStatusMap(final TaskProgressTracker tracker, final IssueBatch batch, final RequirementTestLinks requirementTests, final RequirementScope scope) {
        int batchSize = getBatchSize(TraceabilityBatchingProperty.TEST_RUNS_SQL_BATCH_PROP);
        final Map<Long, TestRunStatusCollector> requirementStatusMap = new HashMap<>();
        final TestRunRelationMap testImpactMap = buildTestImpactMap(tracker, batch.getIssueIds(), scope);
        testImpactMap.getCollectors().forEach((requirementId, testRunStatusCollector) -> {
            StreamUtils.partition(testRunStatusCollector.getTestRunIds().stream(), batchSize)
                    .map(HashSet::new)
                    .forEach(testRunIds -> {
                        final List<TestRunAdapter> testRuns = testRunManager.findTestRunAdapters(batch.getIssues(), testRunIds, ArchiveFilterMode.NO_FILTER);
                        requirementTests.getTestIds(requirementId).forEach(testId -> {
                            final RequirementStatus status = computeRequirementStatus(testId, scope, testRuns);
                            // The collector is created once per key with the full run id set and
                            // reused by later chunks, which only add statuses.
                            requirementStatusMap.computeIfAbsent(requirementId, __ -> new TestRunStatusCollector(testRunStatusCollector.getTestRunIds()))
                                    .addStatus(testId, status);
                        });
                    });
        });
        return new TestRunRelationMap(requirementStatusMap);
    }

    /**
     * Reads stored status values in chunks of TESTS_SQL_BATCH_PROP tests and resolves, per test,
     * the impact of the bundle matching the scope's group under the scope's rules. A test without
     * a matching bundle passes an empty Optional to the resolver.
     */
    private TestRunRelationMap buildTestImpactMap(TaskProgressTracker tracker, Set<Long> testIds, RequirementScope scope) {
        int batchSize = getBatchSize(TraceabilityBatchingProperty.TESTS_SQL_BATCH_PROP);
        tracker.start(ProgressStep.GETTING_TESTS_IMPACT, batchSize);
        final RequirementStatusRules statusRules = scope.getStatusRules();
        final Map<Long, TestStatusImpact> requirementImpact = new HashMap<>();
        StreamUtils.partition(testIds.stream(), batchSize).forEach(sublist ->
                testRunStatusRepository.forEachStatusValue(sublist, testData -> {
                    Optional<StatusResultBundle> forScope =
                            Arrays.stream(testData.getStatuses())
                                    .filter(b -> StringUtils.equals(b.getGroup(), scope.getGroupName()))
                                    .findFirst();
                    TestStatusImpact impact = statusBundleContextResolver.resolveImpact(forScope, statusRules);
                    requirementImpact.put(testData.getIssueId(), impact);
                }));
        tracker.end(ProgressStep.GETTING_TESTS_IMPACT);
        return new TestRunRelationMap(requirementImpact);
    }

    /**
     * Combines the test's runs into one status bundle for the scope, counting only non-archived
     * runs, and maps it to a requirement status using the scope's rules.
     */
    private RequirementStatus computeRequirementStatus(long testId, RequirementScope scope, final List<TestRunAdapter> testRuns) {
        final Optional<StatusResultBundle> testRunValue = testStatusCalculator.calculateTestRunStatus(testId, testRuns, scope, null, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        return statusBundleContextResolver.resolveStatus(testRunValue, scope.getStatusRules());
    }

    /**
     * A test bean is added to every allowed requirement linked to the test. Requirements without a
     * bean, or with a placeholder, receive nothing.
     */
    private void createTestBeans(TaskProgressTracker tracker, CalculationMetrics metrics, TraceabilityRequest request, Map<Long, ReportRequirementStatusBean> allReportBeans,
                                 RequirementTestLinks requirementTests, IssueBatch batch) {
        tracker.start(ProgressStep.CREATING_TEST_BEANS);
        createTestIssueBeans(tracker, metrics, request, batch)
                .forEach((testId, testBean) -> requirementTests.getTestIds(testId).stream()
                        .map(allReportBeans::get)
                        .filter(Objects::nonNull)
                        .filter(ReportRequirementStatusBean::isAllowed)
                        .forEach(r -> r.getTestIssues().add(testBean)));
        tracker.end(ProgressStep.CREATING_TEST_BEANS);
    }

    /**
     * Loads the defects linked to the batch's tests and keeps only those whose issue type is a
     * mapped defect type. It then returns one scope bean per test, in ascending test id order.
     */
    private Map<Long, ReportTestIssueBean> createTestIssueBeans(TaskProgressTracker tracker, CalculationMetrics metrics, TraceabilityRequest request, IssueBatch batch) {
        final Map<Long, Set<Long>> testDefectRelation = loadTestLinkedDefectIds(tracker, batch.getIssueIds());
        final Map<Long, DefectTraceabilityBean> defectBeans = loadDefectBeans(ProgressStep.CREATING_TEST_LINKED_DEFECT_BEANS, tracker, testDefectRelation.values().stream().flatMap(Collection::stream), true)
                .collect(Collectors.toMap(DefectTraceabilityBean::getDefectIssueId, Function.identity(), (a, b) -> a));
        metrics.recordTestLinkedDefects(() -> defectBeans.values().size());

        // Keeps only defect ids that survived the search and type filter, so a filtered-out defect
        // simply disappears from the test's set.
        final Function<Issue, Set<DefectTraceabilityBean>> getDefectsForTest =
                f -> testDefectRelation.getOrDefault(f.getId(), Collections.emptySet()).stream()
                        .filter(defectBeans::containsKey)
                        .map(defectBeans::get)
                        .collect(Collectors.toSet());

        return batch.getIssues().stream()
                .sorted(Comparator.comparing(Issue::getId))
                .map(t -> Pair.of(t.getId(), createTestIssueBeanForScope(t, request.getScope(), getDefectsForTest.apply(t))))
                .collect(Collectors.toMap(
                        Pair::getKey,
                        Pair::getValue,
                        (b1, b2) -> b1,
                        LinkedHashMap::new));
    }

    /**
     * Requirement beans are ordered by issue id, highest first, in a LinkedHashSet. Nodes with a
     * null issue would fail here, but the map built in buildTestRequirementLinks has already
     * removed them at the root level.
     */
    private ReportTestIssueBean createTestIssueBean(final TaskProgressTracker tracker, final Issue test, final String versionName, final Set<RequirementTreeNode> requirementTree) {
        tracker.start(ProgressStep.CREATE_TEST_BEAN);

        tracker.start(ProgressStep.CREATE_REQUIREMENT_BEANS);
        final Set<ReportRequirementStatusBean> requirementBeans = requirementTree.stream()
                .sorted((r1, r2) -> Long.compare(r2.getIssue().getId(), r1.getIssue().getId()))
                .map(this::createRequirementBeanFromNode)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        tracker.end(ProgressStep.CREATE_REQUIREMENT_BEANS);

        ReportTestIssueBean testIssueBean = reportRequirementStatusBeanFactory.createTestIssueBean(test, versionName, requirementBeans);
        tracker.end(ProgressStep.CREATE_TEST_BEAN);
        return testIssueBean;
    }

    /**
     * Recursively converts a tree node and its children, ordered by descending issue id, into
     * beans, applying the view-permission placeholder at every level.
     */
    private ReportRequirementStatusBean createRequirementBeanFromNode(final RequirementTreeNode requirement) {
        return createRequirementBean(requirement.getIssue(),
                requirement.getChildren().stream()
                        .sorted((r2, r3) -> Long.compare(r3.getIssue().getId(), r2.getIssue().getId()))
                        .map(this::createRequirementBeanFromNode)
                        .collect(Collectors.toList()));
    }

    /**
     * Defects are ordered by ascending null-safe id. An issue scope uses its issue; any other
     * scope is cast to VersionRequirementScope to use its version.
     */
    private ReportTestIssueBean createTestIssueBeanForScope(final Issue test, final RequirementScope scope, final Set<DefectTraceabilityBean> defects) {
        final Set<DefectTraceabilityBean> orderedDefects = defects.stream()
                .sorted(Comparator.comparingLong(DefectTraceabilityBean::getNullSafeId))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        if(scope instanceof IssueRequirementScope) {
            final Issue scopeIssue = ((IssueRequirementScope) scope).getIssue();
            return reportRequirementStatusBeanFactory.createTestIssueBeanForIssueScope(test, scopeIssue, scope.getStatusRules(), orderedDefects);
        } else {
            final Version scopeVersion = ((VersionRequirementScope) scope).getVersion();
            return reportRequirementStatusBeanFactory.createTestIssueBeanForVersionScope(test, scopeVersion, scope.getStatusRules(), orderedDefects);
        }
    }

    /**
     * Builds test id → linked defect ids from the DAO links in chunks of TESTS_SQL_BATCH_PROP.
     * Tests without defects have no entry, and callers default them to an empty set.
     */
    private Map<Long, Set<Long>> loadTestLinkedDefectIds(final TaskProgressTracker tracker, final Set<Long> testIds) {
        tracker.start(ProgressStep.GETTING_TEST_LINKED_DEFECT_BEANS);

        final int sqlBatchingProperty = getBatchSize(TraceabilityBatchingProperty.TESTS_SQL_BATCH_PROP);
        final Map<Long, Set<Long>> relation = new HashMap<>(testIds.size());
        StreamUtils.partition(testIds.stream(), sqlBatchingProperty)
                .forEach(batch -> issueLinkDAO.findTestLinkedDefectLinks(batch)
                        .forEach(tdb -> relation.computeIfAbsent(tdb.getSourceId(), __ -> new HashSet<>())
                                .add(tdb.getDestinationId())));

        tracker.end(ProgressStep.GETTING_TEST_LINKED_DEFECT_BEANS);
        return relation;
    }

    /**
     * Searches the defect ids in chunks of DEFECTS_LUCENE_BATCH_PROP, optionally keeps only mapped
     * defect types, and turns each chunk into defect beans. The result is a lazy stream that
     * callers collect.
     */
    private Stream<DefectTraceabilityBean> loadDefectBeans(final ProgressStep step, final TaskProgressTracker tracker, final Stream<Long> defectIds, final boolean checkIssueTypes) {
        final int luceneBatchingProperty = getBatchSize(TraceabilityBatchingProperty.DEFECTS_LUCENE_BATCH_PROP);
        tracker.start(step, luceneBatchingProperty);
        final Stream<DefectTraceabilityBean> defectBeans = StreamUtils.partition(defectIds, luceneBatchingProperty)
                .map(this::searchIssuesByIds)
                .map(defects -> checkIssueTypes ? filterIssuesByType(defects) : defects)
                .map(testRunBeanFactory::createDefectBeans)
                .flatMap(Collection::stream);
        tracker.end(step);
        return defectBeans;
    }

    /**
     * Caches the defect type ids per project. The first defect seen from a project decides which
     * context the lookup uses, and later defects from that project reuse the cached set.
     */
    private List<Issue> filterIssuesByType(List<Issue> defects) {
        final Map<Long, Set> issueTypesByProject = new HashMap<>();
        final List<Issue> filtered = new ArrayList<>();
        defects.forEach(d -> {
            final Long pid = d.getProjectId();
            issueTypesByProject.computeIfAbsent(pid, ps -> issueTypeMappingManager.getDefectIssueTypeIdsForScope(ActiveContext.forIssue(d)));
            if (issueTypesByProject.get(pid).contains(d.getIssueTypeId())) {
                filtered.add(d);
            }
        });
        return filtered;
    }

    /**
     * Adapts the Function<Issue, Boolean> predicate for Stream.filter. Issues for which it returns
     * false are dropped.
     */
    private List<Issue> filterIssues(final List<Issue> tests, final Function<Issue, Boolean> scopeFilterPredicate) {
        return tests.stream().filter(scopeFilterPredicate::apply).collect(Collectors.toList());
    }

    /**
     * Returns an empty list for no ids without querying. Otherwise it runs a JQL "issue in" query
     * as the logged-in user with no page limit. For requirements, view permission is checked
     * afterwards in createRequirementBeans.
     */
    private List<Issue> searchIssuesByIds(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids))
            return Collections.emptyList();
        ApplicationUser user = UserUtil.getLoggedInUser();
        JqlQueryBuilder jqlBuilder = JqlQueryBuilder.newBuilder();
        jqlBuilder.where().issue().in().numbers(ids);
        Query jqlQuery = jqlBuilder.buildQuery();
        try {
            final List<Issue> issues = issueSearcher.searchIssuesOverrideSecurity(jqlQuery, user, PagerFilter.newPageAlignedFilter(0, ResultLimit.UNLIMITED.getValue()));
            LOGGER.debug("Executing the query '{}' on lucene successfully returned {} issues", jqlQuery, issues.size());
            return issues;
        } catch (SearchException e) {
            LOGGER.error("An error has occurred while getting issues: {}", e.getLocalizedMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Adds the test id to the set for its status. Statuses outside the four listed cases are
     * ignored, and because the counts are sets, adding the same test twice counts it once.
     */
    private void countRequirementStatus(ReportRequirementStatusCount statusCount, RequirementStatus status, Long testId) {
        switch (status) {
            case OK:
                statusCount.getOk().add(testId);
                break;
            case NOK:
                statusCount.getNok().add(testId);
                break;
            case NOTRUN:
                statusCount.getNotRun().add(testId);
                break;
            case UNKNOWN:
                statusCount.getUnknown().add(testId);
                break;
            default:
                break;
        }
    }

    /**
     * Names the tracked phases. Each step optionally points to an enclosing step, which forms a
     * tree: steps built without a parent are top-level phases, and the others nest, for example
     * CREATE_REQUIREMENT_BEANS inside CREATE_TEST_BEAN inside CREATING_TEST_RUN_RELATED_BEANS.
     */
    public enum ProgressStep {
        FETCHING_REQUIREMENTS("Fetching all level Requirements"),
        CREATING_REQ_BEANS("Creating requirement beans"),
        GETTING_TESTS_FOR_REQS("Getting Tests for Requirements"),
        PROCESSING_TESTS_INFO("Processing Tests info"),
        CREATING_TEST_BEANS("Creating Test Report Beans", PROCESSING_TESTS_INFO),
        GETTING_TESTS_IMPACT("Getting Tests impact on Requirement status", PROCESSING_TESTS_INFO),
        INCREMENT_REQUIREMENT_TEST_COUNTERS("Incrementing Test counters on Requirement status", PROCESSING_TESTS_INFO),
        GETTING_TEST_LINKED_DEFECT_BEANS("Getting Test-linked Defect beans", CREATING_TEST_BEANS),
        CREATING_TEST_LINKED_DEFECT_BEANS("Creating Test-linked Defect beans", CREATING_TEST_BEANS),
        CREATING_TEST_RUN_RELATED_BEANS("Creating Test Run beans", PROCESSING_TESTS_INFO),
        ADD_TEST_RUN_BEANS_TO_REQUIREMENT("Adding Test Run beans to Requirements", CREATING_TEST_RUN_RELATED_BEANS),
        PRELOADING_TEST_RUN_VALUES("Pre-loading Test Run values", CREATING_TEST_RUN_RELATED_BEANS),
        CREATING_TEST_RUN_SIMPLIFIED_BEANS("Creating simplified Test Run beans", CREATING_TEST_RUN_RELATED_BEANS),
        CREATING_TEST_RUN_ADAPTERS("Getting Test Run Adapters", CREATING_TEST_RUN_RELATED_BEANS),
        GETTING_TEST_RUN_INFO_COUNTS("Getting Test Run counts (test run + defects)", CREATING_TEST_RUN_RELATED_BEANS),
        APPLY_TEST_RUN_INFO_COUNTS("Applying Test Run counts (test run + defects)", CREATING_TEST_RUN_RELATED_BEANS),
        GET_TEST_CASE_VERSION_VALUES("Getting Test Run Test Case Version names", PRELOADING_TEST_RUN_VALUES),
        CREATING_LOCAL_TEST_RUN_DEFECT_BEANS("Creating local Test Run Defect beans", PRELOADING_TEST_RUN_VALUES),
        CREATING_REMOTE_TEST_RUN_DEFECT_BEANS("Creating Test Run remote Defect beans", PRELOADING_TEST_RUN_VALUES),
        CREATING_HIERARCHY("Creating Hierarchy"),
        CREATING_DEFECT_BEANS("Create Defect Beans"),
        GET_TEST_RUN_ADAPTERS("Get Test Run Adapters"),
        GET_TESTS_AND_TEST_SET_IDS("Get Tests and Test Set Ids"),
        GET_REQUIREMENTS_AND_SUB_REQUIREMENT_IDS("Get Requirement and Sub-Requirement Ids"),
        GET_REQUIREMENTS_AND_SUB_REQUIREMENT_OBJECTS("Get Requirement and Sub-Requirement objects"),
        CREATE_TEST_REQS_AND_SUB_REQS_MAP("Create Test Requirements and Sub-Requirements map"),
        FILTER_TEST_RUN_ADAPTERS_BY_DEFECT("Filter TestRunAdapters by Defects", PROCESSING_TESTS_INFO),
        CREATE_SIMPLIFIED_TEST_RUN_BEANS("Create Simplified Test Run Beans", CREATING_TEST_RUN_RELATED_BEANS),
        CREATE_TEST_BEAN("Create Requirement Beans", CREATING_TEST_RUN_RELATED_BEANS),
        CREATE_REQUIREMENT_BEANS("Create Requirement Beans", CREATE_TEST_BEAN);

        private final String description;
        /**
         * Null for top-level steps, because the single-argument constructor passes null.
         */
        private final ProgressStep parent;

        ProgressStep(String description, ProgressStep parent) {
            this.description = description;
            this.parent = parent;
        }

        ProgressStep(String description) {
            this(description, null);
        }

        public String getDescription() {
            return description;
        }

        public ProgressStep getParent() {
            return parent;
        }

    }
}
