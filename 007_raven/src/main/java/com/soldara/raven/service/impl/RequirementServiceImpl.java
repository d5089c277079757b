/*
 * Decides which Jira issues count as requirements, builds and runs requirement searches, and walks
 * the link graph between requirements, sub-requirements, Tests and Test Sets. An issue is a
 * requirement when it has a mapped requirement issue type, and for isRequirementIssue it must also
 * be in a mapped project. Parent and child relations come from sub-tasks or from one configured
 * sub-requirement link type, whose inward or outward label marks the parent side; epic links are
 * added on top when epics-as-requirements is enabled. Searches first count through
 * countRequirementsByJql, then fetch a page using the ParseResult that the count produced.
 * Per-project parent-requirement id sets are kept in a cache tied to issue and configuration
 * events.
 */
package com.soldara.raven.service.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.Supplier;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.util.Assertions;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.cache.RavenCacheFactory;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.dao.JiraIssueDAO;
import com.soldara.raven.dao.bean.IssueLinkBean;
import com.soldara.raven.event.AbstractIssueLinkEvent;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.requirement.RequirementStatusStrategy;
import com.soldara.raven.rest.internal.ParameterUtilImpl;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.AgileUtil;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.spliterators.DataAccessStreams;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Iterables.getFirst;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.soldara.raven.archiving.entityfilter.ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY;
import static com.soldara.raven.archiving.entityfilter.ArchiveFilterMode.NO_FILTER;
import static com.soldara.raven.issuetype.RavenIssueType.TEST;
import static com.soldara.raven.issuetype.RavenIssueType.TESTSET;
import static com.soldara.raven.util.JQLUtils.fixOrderByPosition;
import static com.soldara.raven.util.ProjectUtil.getEarliestVersion;
import static com.soldara.raven.util.ProjectUtil.getUnreleasedVersions;
import static com.soldara.raven.util.UserUtil.getLoggedInUserOpt;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.Collections.unmodifiableSet;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.math.NumberUtils.INTEGER_ZERO;

/**
 * Its only mutable state is projectParentRequirementsCache. Every collaborator arrives through the
 * constructor and is held in a final field.
 */
public class RequirementServiceImpl implements RequirementService {

    private static final Logger logger = LoggerFactory.getLogger(RequirementServiceImpl.class);

    /**
     * Sentinel cache key. computeProjectParentRequirements treats it as "every mapped project"
     * instead of looking up a project by key.
     */
    public static final String ALL_PROJECTS = "__ALL__";
    /**
     * Handed to the cache factory in initCache, together with the loader and the event ids tied to
     * the cache.
     */
    private static final int CACHE_TTL_SECONDS = 60;

    public static final String EPIC_LINK_FIELD_NAME = "Epic Link";

    /**
     * Shared "nothing found" result: an immutable empty issue list with total zero. It is returned
     * for skipped, invalid or zero-count searches.
     */
    private static final Pair<List<Issue>, Integer> EMPTY_RESULT =
            Pair.of(emptyList(), INTEGER_ZERO);

    private final IssueTypeMappingManager issueTypeMappingManager;
    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final IssueLinkRepository issueLinkRepository;
    private final SearchService searchService;
    private final RavenConfiguration ravenConfiguration;
    private final RavenConfigurationService ravenConfigurationService;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final CustomFieldManager customFieldManager;
    private final JqlStringSupport jqlStringSupport;
    private final JiraIssueDAO jiraIssueDao;
    private final ProjectManager projectManager;
    private final IssueSearcher issueSearcher;
    private final RequirementProjectMappingManager requirementProjectMappingManager;
    /**
     * Same type as ravenConfiguration but a separate injected instance. It is read only for the
     * maximum number of report results.
     */
    private final RavenConfiguration maxResultsConfiguration;
    /**
     * Separate from ravenConfigurationService. It is read only by isEffectivelyASubRequirement,
     * for the excluded labels and statuses.
     */
    private final RavenConfigurationService requirementConfigurationService;
    private final I18nHelper i18nHelper;

    private final IssueLinkDAO issueLinkDao;

    private final GreenHopperIntegration greenHopperIntegration;

    private final ArchivableEntityFilter archivableEntityFilter;

    /**
     * Not final because initCache assigns it from the constructor. Keys are project keys or
     * ALL_PROJECTS, and values are the id sets returned by computeProjectParentRequirements.
     */
    private Cache<String, Set<Long>> projectParentRequirementsCache;

    public RequirementServiceImpl(
            final IssueManager issueManager,
            final IssueLinkManager issueLinkManager,
            final IssueTypeMappingManager issueTypeMappingManager,
            final IssueLinkTypeManager issueLinkTypeManager,
            final RavenIssueLinkManager ravenIssueLinkManager,
            final IssueLinkRepository issueLinkRepository,
            final SearchService searchService,
            final RavenConfiguration ravenConfiguration,
            final RavenConfigurationService ravenConfigurationService,
            final RavenIssueTypeService ravenIssueTypeService,
            final CustomFieldManager customFieldManager,
            final JqlStringSupport jqlStringSupport,
            final JiraIssueDAO jiraIssueDao,
            final RavenCacheFactory ravenCacheFactory,
            final IssueSearcher issueSearcher,
            final ProjectManager projectManager,
            final RequirementProjectMappingManager requirementProjectMappingManager,
            final RavenConfiguration maxResultsConfiguration,
            final I18nHelper i18nHelper,
            final IssueLinkDAO issueLinkDao,
            final RavenConfigurationService requirementConfigurationService,
            final GreenHopperIntegration greenHopperIntegration,
            final ArchivableEntityFilter archivableEntityFilter) {
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.issueLinkRepository = issueLinkRepository;
        this.searchService = searchService;
        this.ravenConfiguration = ravenConfiguration;
        this.ravenConfigurationService = ravenConfigurationService;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.customFieldManager = customFieldManager;
        this.jqlStringSupport = jqlStringSupport;
        this.jiraIssueDao = jiraIssueDao;
        this.projectManager = projectManager;
        this.issueSearcher = issueSearcher;
        this.requirementProjectMappingManager = requirementProjectMappingManager;
        this.maxResultsConfiguration = maxResultsConfiguration;
        this.i18nHelper = i18nHelper;
        this.issueLinkDao = issueLinkDao;
        this.requirementConfigurationService = requirementConfigurationService;
        this.greenHopperIntegration = greenHopperIntegration;
        this.archivableEntityFilter = archivableEntityFilter;
        // Runs after every field is assigned. The loader it registers reads
        // requirementProjectMappingManager, projectManager, jiraIssueDao and issueLinkDao.
        this.initCache(ravenCacheFactory);
    }

    private void initCache(final RavenCacheFactory ravenCacheFactory) {
        // Issue created, moved, updated and deleted event ids, plus the custom "config_changed"
        // id, are registered with the cache. The set mixes Jira's Long event-type ids with a
        // String, hence the Serializable element type.
        Set<Serializable> eventIds = Sets.newHashSet(
                EventType.ISSUE_CREATED_ID,
                EventType.ISSUE_MOVED_ID,
                EventType.ISSUE_UPDATED_ID,
                EventType.ISSUE_DELETED_ID,
                "config_changed"
        );

        // The cache name is built from the runtime class name.
        this.projectParentRequirementsCache = ravenCacheFactory.createCache(
                this::computeProjectParentRequirements,
                eventIds,
                this.getClass().getName() + ".cache",
                CACHE_TTL_SECONDS);
    }

    /**
     * A requirement with no parents from getParentRequirement is treated as an epic (top-level)
     * requirement. Because that call asserts the issue type, a non-requirement throws
     * IllegalArgumentException instead of returning false.
     */
    @Override
    public boolean isEpicRequirementIssue(final Issue issue) {
        return getParentRequirement(issue).isEmpty();
    }

    /**
     * Returns direct parents only. In sub-task mode this is the Jira parent, if it has a
     * requirement type. Otherwise it is the issues on the parent side of the configured
     * sub-requirement link. If epics-as-requirements is on and the Epic Link value is a
     * requirement, the result is replaced by just that epic.
     */
    @Override
    public List<Issue> getParentRequirement(final Issue issue) {
        logger.debug("Retrieving parent requirement issues of '{}'", issue.getKey());

        // Fails fast with IllegalArgumentException for null or non-requirement-typed issues,
        // before any configuration or link lookups.
        assertRequirementIssue(issue);

        List<Issue> result = emptyList();
        List<IssueType> requirementTypes = issueTypeMappingManager.getRequirementIssueTypes();
        // In sub-task mode links are ignored entirely; only the Jira parent can be a parent
        // requirement.
        if (ravenConfiguration.useSubTasksAsSubRequirements()) {
            //Verify that the parent object is a requirement
            Issue parent = issue.getParentObject();
            if (parent != null && requirementTypes.contains(parent.getIssueType())) {
                result = newArrayList(parent);
            }
        } else {
            //First, resolve issue link type name
            String subReqIssueLinkTypeName = ravenConfiguration.getSubRequirementLinkTypeName();
            Collection<IssueLinkType> subReqIssueLinkTypes =
                    issueLinkTypeManager.getIssueLinkTypesByName(subReqIssueLinkTypeName);
            // Duplicate link-type names are only logged. The first type from the collection is
            // still used below.
            if (subReqIssueLinkTypes.size() > 1) {
                logger.warn(
                        "Multiple issue link types with name '{}'where found for sub-requirements! \n"
                                + "Sub-requiements will not be supported until there is only one issue link type.",
                        subReqIssueLinkTypeName);
            }

            //Will only use first issue link type
            IssueLinkType subReqIssueLinkType = getFirst(subReqIssueLinkTypes, null);

            if (subReqIssueLinkType != null) {
                String parentSubReqIssueLinkLabel = ravenConfiguration.getParentRequirementLinkLabel();

                if (parentSubReqIssueLinkLabel != null) {
                    List<Issue> parentReqIssues = new ArrayList<>();

                    // The parent label picks the direction. If it equals the outward text, parents
                    // are the destinations of this issue's outward links of that type. If it
                    // equals the inward text, parents are the sources of inward links. If it
                    // matches neither, the list stays empty.
                    if (StringUtils.equals(subReqIssueLinkType.getOutward(),
                            parentSubReqIssueLinkLabel)) {
                        parentReqIssues =
                                issueLinkManager.getOutwardLinks(
                                                issue.getId()).stream()
                                        .filter(link -> link.getIssueLinkType()
                                                .equals(subReqIssueLinkType))
                                        .collect(Collectors.toList()).stream()
                                        .map(IssueLink::getDestinationObject)
                                        .collect(Collectors.toList());
                    } else if (StringUtils.equals(subReqIssueLinkType.getInward(),
                            parentSubReqIssueLinkLabel)) {
                        parentReqIssues =
                                issueLinkManager.getInwardLinks(issue.getId()).stream()
                                        .filter(link -> link.getIssueLinkType().equals(subReqIssueLinkType))
                                        .collect(Collectors.toList()).stream()
                                        .map(IssueLink::getSourceObject)
                                        .collect(Collectors.toList());
                    }

                    // Drops null link ends and any linked issue whose type is not a mapped
                    // requirement type; the project mapping is not checked here.
                    result = parentReqIssues.stream()
                            .filter(Objects::nonNull)
                            .filter(reqIssue -> requirementTypes.contains(reqIssue.getIssueType()))
                            .collect(Collectors.toList());
                }
            }
        }

        // The Epic Link custom field value is cast to Issue. It only counts if isRequirementIssue
        // passes, which also requires a mapped project.
        if (ravenConfiguration.isEpicsAsRequirementsEnabled()) {
            final Optional<CustomField> epicLinkCf = ofNullable(greenHopperIntegration.getEpicLinkField());

            if (epicLinkCf.isPresent()) {
                final Issue epicIssue = (Issue) epicLinkCf.get().getValue(issue);
                if (epicIssue != null && isRequirementIssue(epicIssue)) {
                    // This overwrites rather than appends, so an epic parent takes precedence over
                    // sub-task or link parents.
                    result = newArrayList(epicIssue);
                }
            }
        }
        logger.debug("Found {} parent requirement issues of '{}'", result.size(), issue.getKey());
        return result;
    }

    /**
     * Chooses versions by the configured strategy name, upper-cased to match the enum constants.
     * UNRELEASED gives the project's unreleased versions. EARLIEST gives a one-element list, or an
     * empty list when the project has no earliest version. ASSIGNED gives the issue's fix
     * versions. An unknown name makes valueOf throw IllegalArgumentException, which is logged and
     * yields an empty list.
     */
    @Override
    public List<Version> getRequirementStatusCFVersions(final Issue reqIssue) {
        try {
            final RequirementStatusStrategy requirementStatusStrategy =
                    RequirementStatusStrategy.valueOf(ravenConfiguration.getRequirementStatusStrategy().toUpperCase());

            switch (requirementStatusStrategy) {
                case UNRELEASED:
                    return getUnreleasedVersions(reqIssue.getProjectObject());
                case EARLIEST:
                    final Version earliestVersion = getEarliestVersion(reqIssue.getProjectObject());
                    return earliestVersion != null ? newArrayList(earliestVersion) : emptyList();
                case ASSIGNED:
                    return newArrayList(reqIssue.getFixVersions());
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage(), e);
        }

        return emptyList();
    }

    /**
     * Full requirement test: the issue is non-null, its project is mapped, and its type is a
     * mapped requirement type. assertRequirementIssue checks the type alone.
     */
    @Override
    public boolean isRequirementIssue(final Issue issue) {
        return issue != null
                && requirementProjectMappingManager.isMappedProject(issue.getProjectObject())
                && issueTypeMappingManager.getRequirementIssueTypes().contains(issue.getIssueType());
    }

    /**
     * Streams matching requirement ids in batches, searching as the query owner. No requirement
     * types, blank JQL or JQL that fails to parse all give an empty stream instead of an
     * exception. The JQL is parsed as built, without the order-by adjustment that
     * countRequirementsByJql applies.
     */
    @Override
    public Stream<Long> lazySearchRequirementIssueIds(final ReportQuery reportQuery) {
        if (issueTypeMappingManager.getRequirementIssueTypes().isEmpty()) {
            return Stream.empty();
        }

        String query = buildRequirementIssuesSearchQuery(reportQuery);
        if (StringUtils.isBlank(query)) {
            return Stream.empty();
        }
        logger.debug("Search for Requirement Issues JQL: {}", query);

        final SearchService.ParseResult parseResult =
                searchService.parseQuery(reportQuery.getOwner(), query);

        if (!parseResult.isValid()) {
            return Stream.of();
        }

        return DataAccessStreams.jqlIdsBatchStream(issueSearcher,
                reportQuery.getOwner(), parseResult.getQuery());
    }

    /**
     * Runs caller-supplied JQL as the logged-in user; an anonymous caller gets an empty list. The
     * batched id stream is collected into one list before returning.
     */
    @Override
    public List<Long> lazySearchRequirementIssueIds(final String jql) {
        final Optional<ApplicationUser> loggedInUserOpt = getLoggedInUserOpt();
        if (!loggedInUserOpt.isPresent()) {
            return Collections.emptyList();
        }
        logger.debug("Search for Requirement Issues JQL: {}", jql);

        SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUserOpt.get(), jql);

        if (!parseResult.isValid()) {
            return emptyList();
        }

        return DataAccessStreams.jqlIdsBatchStream(issueSearcher,
                loggedInUserOpt.get(), parseResult.getQuery())
                .collect(Collectors.toList());
    }

    /**
     * Same rule as the Issue overload, after loading the issue by id; an unknown id gives false.
     */
    @Override
    public boolean isRequirementIssue(final Long issueId) {
        final Issue issue = this.issueManager.getIssueObject(issueId);
        return issue != null
                && requirementProjectMappingManager.isMappedProject(issue.getProjectObject())
                && issueTypeMappingManager.getRequirementIssueTypes().contains(issue.getIssueType());
    }

    /**
     * Same rule as the Issue overload, after loading the issue by key; an unknown key gives false.
     */
    @Override
    public boolean isRequirementIssue(final String issueKey) {
        final Issue issue = this.issueManager.getIssueObject(issueKey);
        return issue != null
                && requirementProjectMappingManager.isMappedProject(issue.getProjectObject())
                && issueTypeMappingManager.getRequirementIssueTypes().contains(issue.getIssueType());
    }

    /**
     * Returns only the issues of the requested page; counting and the result-limit check happen in
     * searchRequirementResults.
     */
    @Override
    public List<Issue> searchRequirementIssues(final ReportQuery query, final PagerFilter pageFilter)
            throws SearchException, LinkException {
        return searchRequirementResults(query, pageFilter).getKey();
    }

    /**
     * Returns only the page issues from the logged-in-user search, which can also throw
     * LinkException when the result limit is exceeded.
     */
    @Override
    public List<Issue> searchRequirementIssues(final String jql, final PagerFilter pageFilter)
            throws SearchException, LinkException {
        return searchRequirementResultsForLoggedInUser(jql, pageFilter).getKey();
    }

    /**
     * Same count-then-fetch flow as searchRequirementResults, but without the
     * maximum-report-results check, so any page size is honoured.
     */
    @Override
    public Pair<List<Issue>, Integer> searchRequirementResultsForceNoValidation(
            final ReportQuery query, final PagerFilter pageFilter) throws SearchException {
        String jql = buildRequirementIssuesSearchQuery(query);
        Pair<Integer, Optional<ParseResult>> countAndParseResult =
                countRequirementsByJql(query.getOwner(), jql);

        // A count of zero also covers blank JQL, invalid JQL and failed counts, all of which
        // countRequirementsByJql reports as zero.
        if (countAndParseResult.getLeft() <= 0) {
            return EMPTY_RESULT;
        }

        return fetchRequirementPage(query.getOwner(), pageFilter, countAndParseResult);
    }

    /**
     * Takes raw JQL and an explicit user, and applies no result-limit check.
     */
    @Override
    public Pair<List<Issue>, Integer> searchRequirementResultsForceNoValidation(
            @Nonnull ApplicationUser user, @Nonnull String jql, @Nonnull PagerFilter pageFilter)
            throws SearchException {
        Pair<Integer, Optional<ParseResult>> countAndParseResult = countRequirementsByJql(user, jql);

        if (countAndParseResult.getLeft() <= 0) {
            return EMPTY_RESULT;
        }

        return fetchRequirementPage(user, pageFilter, countAndParseResult);
    }

    /**
     * Counts first, so that an oversized request can be rejected before any issues are fetched.
     * The returned total is the one reported by the page fetch.
     */
    @Override
    public Pair<List<Issue>, Integer> searchRequirementResults(final ReportQuery query, final PagerFilter pageFilter)
            throws SearchException, LinkException {
        String jql = buildRequirementIssuesSearchQuery(query);

        Pair<Integer, Optional<ParseResult>> countAndParseResult =
                countRequirementsByJql(query.getOwner(), jql);

        if (countAndParseResult.getLeft() <= 0) {
            return EMPTY_RESULT;
        }

        // Rejects only when both the requested page size and the match count exceed the configured
        // maximum. Example with a maximum of 1000: page max 5000 with 1200 matches throws; page
        // max 5000 with 800 matches, or page max 50 with 1200 matches, goes ahead.
        if (pageFilter.getMax() > maxResultsConfiguration.getMaxReportResults()
                && countAndParseResult.getLeft() > maxResultsConfiguration.getMaxReportResults()) {
            // The localized message receives the match count and the configured maximum as its two
            // arguments.
            throw new LinkException(
                    i18nHelper.getText("common.report.maximum-limit-exceeded",
                            countAndParseResult.getLeft().toString(),
                            maxResultsConfiguration.getMaxReportResults().toString()));
        }
        return fetchRequirementPage(query.getOwner(), pageFilter, countAndParseResult);
    }

    /**
     * Same checks as searchRequirementResults, but for caller JQL run as the logged-in user.
     * Anonymous callers get EMPTY_RESULT without any search.
     */
    private Pair<List<Issue>, Integer> searchRequirementResultsForLoggedInUser(
            final String jql, final PagerFilter pageFilter) throws SearchException, LinkException {
        Optional<ApplicationUser> loggedInUserOpt = getLoggedInUserOpt();
        if (!loggedInUserOpt.isPresent()) {
            return EMPTY_RESULT;
        }

        Pair<Integer, Optional<ParseResult>> countAndParseResult = countRequirementsByJql(loggedInUserOpt.get(), jql);

        if (countAndParseResult.getLeft() <= 0) {
            return EMPTY_RESULT;
        }

        if (pageFilter.getMax() > maxResultsConfiguration.getMaxReportResults()
                && countAndParseResult.getLeft() > maxResultsConfiguration.getMaxReportResults()) {
            throw new LinkException(
                    i18nHelper.getText("common.report.maximum-limit-exceeded",
                            countAndParseResult.getLeft().toString(),
                            maxResultsConfiguration.getMaxReportResults().toString()));
        }
        return fetchRequirementPage(loggedInUserOpt.get(), pageFilter, countAndParseResult);
    }

    /**
     * Reuses the ParseResult from the count, so the fetched query is exactly the one that was
     * counted, including any order-by correction, and it is not parsed again. An absent
     * ParseResult gives EMPTY_RESULT.
     */
    private Pair<List<Issue>, Integer> fetchRequirementPage(
            final ApplicationUser user, final PagerFilter pageFilter,
            final Pair<Integer, Optional<ParseResult>> countAndParseResult) throws SearchException {
        final Optional<ParseResult> parseResultOpt = countAndParseResult.getRight();
        if (!parseResultOpt.isPresent()) {
            return EMPTY_RESULT;
        }

        IssueSearchResults searchResults = issueSearcher.search(
                parseResultOpt.get().getQuery(), user, pageFilter);
        logger.debug("Search for Requirement Issues finished.");
        // The total is the one reported by this search, not the earlier count.
        return Pair.of(searchResults.getResults(), searchResults.getTotal());
    }

    /**
     * Starts from an issue-type clause and appends " and " clauses for each query field that is
     * set. Most values go through jqlStringSupport.encodeStringValue. An empty string means no
     * requirement can match, because no requirement types or no mapped projects are configured;
     * the search and count paths treat blank JQL as an empty result. Example: types Story and Epic
     * with mapped project ABC start as issueType in (Story, Epic) and project in ( ABC), with each
     * name encoded.
     */
    @Override
    public String buildRequirementIssuesSearchQuery(final ReportQuery query) {
        final List<IssueType> requirementTypes = issueTypeMappingManager.getRequirementIssueTypes();
        if (requirementTypes.isEmpty()) {
            return "";
        }

        final List<String> requirementTypesNames = requirementTypes.stream()
                .map(IssueType::getName)
                .map(jqlStringSupport::encodeStringValue)
                .collect(Collectors.toList());

        String jql = "issueType in (" + Joiner.on(", ").join(requirementTypesNames) + ")";

        final List<String> mappedProjectKeys =
                requirementProjectMappingManager.getMappedProjects().stream()
                        .map(Project::getKey)
                        .map(jqlStringSupport::encodeStringValue)
                        .collect(Collectors.toList());

        // Checked after the type list is built. With no mapped projects no issue qualifies, so no
        // JQL is produced at all.
        if (mappedProjectKeys.isEmpty()) {
            return "";
        }

        //add project filter clause
        jql += " and project in ( " + Joiner.on(", ").join(mappedProjectKeys) + ")";

        // The single project is ANDed with the mapped-project list, so a project outside the
        // mapping gives no results rather than an error.
        if (query.getProject().isPresent()) {
            jql += " and project = " + jqlStringSupport.encodeStringValue(query.getProjectParam().getKey());
        }

        // includeAll widens the filter to every fix version up to the given one (<=); otherwise
        // only that exact version matches.
        if (query.getVersion() != null) {
            if (query.getIncludeAll()) {
                jql += " and fixVersion <= " + jqlStringSupport.encodeStringValue(query.getVersion().getName());
            } else {
                jql += " and fixVersion = " + jqlStringSupport.encodeStringValue(query.getVersion().getName());
            }
        }
        // The name value is split on commas into status names, and each part is encoded on its
        // own. Spaces around the commas stay part of the names, so "Open, Done" yields " Done" as
        // the second status.
        if (query.getName() != null) {
            final List<String> statuses = Lists.newArrayList(query.getName().split(","));

            jql += " and status in (" + statuses.stream()
                    .map(jqlStringSupport::encodeStringValue)
                    .collect(Collectors.joining(",")) + ")";
        }
        // An explicit resolution takes precedence. Without one, includeSteps limits the results to
        // issues matching the literal "Unresolved".
        if (query.getResolution() != null) {
            jql += " and resolution = " + jqlStringSupport.encodeStringValue(query.getResolution().getName());
        } else if (query.getIncludeSteps()) {
            jql += " and resolution = " + jqlStringSupport.encodeStringValue("Unresolved");
        }

        // The assignee is matched by the user's name.
        if (query.getUser() != null) {
            jql += " and assignee = " + jqlStringSupport.encodeStringValue(query.getUser().getName());
        }
        if (CollectionUtils.isNotEmpty(query.getComponents())) {
            final List<String> componentsNames = query.getComponents().stream()
                    .map(ProjectComponent::getName)
                    .map(jqlStringSupport::encodeStringValue)
                    .collect(Collectors.toList());

            jql += " and component in (" + Joiner.on(", ").join(componentsNames) + ")";
        }
        // A blank or whitespace-only title adds nothing. Otherwise the issue must either have that
        // exact key or contain the title in a text search.
        final String title = trimToEmpty(query.getTitle());
        if (StringUtils.isNotEmpty(title)) {
            jql += " and (issuekey = " + jqlStringSupport.encodeStringValue(title) + " or text ~ " +
                    jqlStringSupport.encodeStringValue(title) + ")";
        }
        // The description value is used as a saved filter reference.
        if (query.getDescription() != null) {
            jql += " and filter = " + jqlStringSupport.encodeStringValue(query.getDescription());
        }
        // The bound is the day after the given date, so issues created during the given day itself
        // still match "created <=".
        if (query.getDate() != null) {
            jql += " and created <= " + jqlStringSupport.encodeStringValue(
                    DATE_FORMATTER.print(query.getDate().toLocalDate().plusDays(1)));
        }

        //condition to exclude the requirements which have specific status and labels
        if (!query.getIncludeAttachments()) {
            // Unless includeAttachments is set, the configured excluded statuses and labels are
            // removed from the results.
            List<Status> statuses = ravenConfigurationService.getExcludedRequirementStatuses();
            if (statuses.size() > 0) {
                List<String> excludedStatuses = statuses.stream()
                        .map(Status::getName)
                        .map(jqlStringSupport::encodeStringValue)
                        .collect(Collectors.toList());
                jql += " and status not in (" + Joiner.on(",").join(excludedStatuses) + ")";
            }
            final List<String> excludeLabels =
                    ravenConfigurationService.getExcludedRequirementLabels().stream()
                            .map(jqlStringSupport::encodeStringValue)
                            .collect(Collectors.toList());
            // The "or labels is EMPTY" alternative keeps issues with no labels, which a JQL "not
            // in" condition alone does not match.
            if (CollectionUtils.isNotEmpty(excludeLabels)) {
                jql += " and (labels not in (" + Joiner.on(",").join(excludeLabels) + ") or labels is EMPTY)";
            }
        }

        // The label value is appended verbatim and not encoded, so it must already be a complete
        // JQL condition.
        if (query.getLabel() != null) {
            jql += " and " + query.getLabel();
        }

        // The sort order value is also appended verbatim after " and ", so it has to be a
        // condition rather than an ORDER BY.
        if (query.getSortOrder() != null) {
            jql += " and " + query.getSortOrder();
        }
        // Restricts the results to explicit issue ids, written as plain comma-separated numbers.
        if (query.getIssueIds() != null) {
            jql += " and issue in (" + query.getIssueIds().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",")) + ")";
        }

        // The report section renders its own JQL condition with the same encoder.
        if (query.getReportSection() != null) {
            jql += " and " + query.getReportSection().toJql(jqlStringSupport);
        }

        // Unless archived entries are requested, the ProjectParentRequirements clause is added.
        if (!query.getIncludeArchived()) {
            jql += buildProjectParentClause(query);
        }

        // The keyword becomes the ORDER BY tail and is added last, after every condition.
        if (!Strings.isNullOrEmpty(query.getKeyword())) {
            jql += " order by " + query.getKeyword();
        }
        return jql;
    }

    /**
     * Builds " and " plus JQLUtils.issueInJQL for the "ProjectParentRequirements" function with
     * the project parameter's key. The description (filter) value is added as a further argument
     * when it is set.
     */
    private String buildProjectParentClause(final ReportQuery reportQuery) {
        final String projectCodeParameter = reportQuery.getProjectParam().getKey();

        if (reportQuery.getDescription() != null) {
            return " and "
                    + JQLUtils.issueInJQL(jqlStringSupport, "ProjectParentRequirements",
                            projectCodeParameter, reportQuery.getDescription());
        }

        return " and " + JQLUtils.issueInJQL(jqlStringSupport, "ProjectParentRequirements", projectCodeParameter);
    }

    /**
     * Direct tests of one requirement, including archived ones.
     */
    @Override
    public List<Issue> getRequirementTests(final Issue requirement) {
        return getTestsOfRequirement(requirement, NO_FILTER);
    }

    /**
     * Direct tests of one requirement, with archived entities removed by archivableEntityFilter.
     */
    @Override
    public List<Issue> getNotArchivedRequirementTests(final Issue requirement) {
        return getTestsOfRequirement(requirement, NOT_ARCHIVED_ENTITIES_ONLY);
    }

    /**
     * Throws IllegalArgumentException for null or non-requirement issues. Only this requirement is
     * examined, not its sub-requirements.
     */
    private List<Issue> getTestsOfRequirement(final Issue requirement,
            final ArchiveFilterMode filterMode) {
        logger.debug("Getting Tests for Requirement {}", requirement.getKey());

        assertRequirementIssue(requirement);

        logger.debug("Getting direct Test - Requirement links");
        return collectRequirementTests(requirement, filterMode);
    }

    /**
     * Takes the sources of inward test links on the requirement and splits them into Tests and
     * Test Sets. Each Test Set is expanded to the issues on its outward TESTSET_TEST links, and
     * the merged stream is filtered by archive mode. The Set removes duplicates, so a Test linked
     * directly and also through a Test Set appears once; the order of the returned list is not
     * defined.
     */
    private List<Issue> collectRequirementTests(final Issue requirement,
            final ArchiveFilterMode filterMode) {
        final List<Issue> inwardTestsAndTestSetsIssues =
                getInwardSourceIssues(requirement.getId());

        /*
            Get Tests of - Requirement links
         */
        logger.debug("Getting Test - Requirement Links");
        // Throws IllegalStateException when the Test issue type cannot be resolved.
        final Stream<Issue> directTestsStream =
                getTestIssuesStream(inwardTestsAndTestSetsIssues);

        /*
            Get Test Set - Requirement links
         */
        logger.debug("Getting Test Set - Requirement links");

        // Collected into a Set so that each Test Set is expanded only once, even if it is linked
        // by both test link types.
        final Set<Issue> inwardTestSetsIssues =
                getTestSetIssuesStream(inwardTestsAndTestSetsIssues)
                        .collect(Collectors.toSet());

        logger.debug("Found {} Test Set - Requirement links", inwardTestSetsIssues.size());
        /*
            Merge both Test Issues Streams into one Stream
         */
        final Stream<Issue> testsIssuesStream =
                Stream.concat(directTestsStream, getOutwardTestStream(inwardTestSetsIssues));

        /*
            Extract the unique set of tests
         */
        final Set<Issue> testsIssuesSet = testsIssuesStream
                .filter(issue -> archivableEntityFilter.accepts(filterMode, issue))
                .collect(Collectors.toSet());

        logger.debug("Found {} total Test - Requirement links", testsIssuesSet.size());

        return new ArrayList<>(testsIssuesSet);
    }

    /**
     * Returns the issues on each Test Set's outward TESTSET_TEST links. No type check is applied
     * to them here.
     */
    private Stream<Issue> getOutwardTestStream(final Collection<Issue> testSetsIssues) {
        return testSetsIssues.stream()
                .map(testSet ->
                        ravenIssueLinkManager.getOutwardIssueLinks(testSet, RavenIssueLinkType.TESTSET_TEST))
                .flatMap(Collection::stream);
    }

    /**
     * Id-only counterpart of getOutwardTestStream, taking a whole batch of Test Set ids in one
     * call.
     */
    private Stream<Long> getUncheckedOutwardTestIds(final Collection<Long> testSetIds) {
        return ravenIssueLinkManager.uncheckGetOutwardIssueIdLinks(testSetIds, RavenIssueLinkType.TESTSET_TEST).stream();
    }

    /**
     * If the Test Set type cannot be resolved, all inward sources pass through unfiltered, whereas
     * getTestIssuesStream throws in the same situation.
     */
    private Stream<Issue> getTestSetIssuesStream(
            final List<Issue> testAndTestSetsInwardIssues) {
        return ravenIssueTypeService.safeGetIssueType(RavenIssueType.TESTSET)
                .map(testSetIssueType -> filterByIssueType(testSetIssueType, testAndTestSetsInwardIssues))
                .orElse(testAndTestSetsInwardIssues.stream());
    }

    /**
     * A missing Test type is treated as an error here, unlike the Test Set variant.
     */
    private Stream<Issue> getTestIssuesStream(
            final List<Issue> testAndTestSetsInwardIssues) {
        return ravenIssueTypeService.safeGetIssueType(RavenIssueType.TEST)
                .map(testIssueType -> filterByIssueType(testIssueType, testAndTestSetsInwardIssues))
                .orElseThrow(() -> new IllegalStateException("Test Issue type not found"));
    }

    /**
     * Keeps non-null issues whose type equals the given type. It is used with both the Test and
     * the Test Set types, whatever the parameter name says.
     */
    private Stream<Issue> filterByIssueType(
            final IssueType testSetIssueType, final List<Issue> testAndTestSetsInwardIssues) {
        return testAndTestSetsInwardIssues.stream()
                .filter(Objects::nonNull)
                .filter(issue -> testSetIssueType.equals(issue.getIssueType()));
    }

    /**
     * Sources of the inward test links. They may be of any issue type until the caller filters
     * them.
     */
    private List<Issue> getInwardSourceIssues(final Long requirementId) {
        return getInwardTestLinks(requirementId).stream()
                .map(IssueLink::getSourceObject)
                .collect(Collectors.toList());
    }

    /**
     * Link types are matched by name against both configured test link names. When neither name is
     * configured, nothing can match, so the link lookup is skipped.
     */
    private List<IssueLink> getInwardTestLinks(final long requirementId) {
        List<String> names = getTestLinkTypeNames();
        if (CollectionUtils.isEmpty(names)) {
            return Collections.emptyList();
        }
        return issueLinkManager.getInwardLinks(requirementId).stream()
                .filter(link -> names.contains(link.getIssueLinkType().getName()))
                .collect(Collectors.toList());
    }

    /**
     * Yields zero, one or two names, taken from the optional primary and alternative test link
     * settings.
     */
    private List<String> getTestLinkTypeNames() {
        return Stream.of(
                ravenConfigurationService.getTestsLinkTypeName(),
                ravenConfigurationService.getAlternativeTestsLinkTypeName()
        )
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Id-based and batched version of collectRequirementTests. It finds the sources of either test
     * link type for the given requirements, splits them by the Test and Test Set type ids, and
     * adds the outward TESTSET_TEST targets of the Test Sets. Both types must resolve, or the
     * stream is empty. Duplicates are removed with distinct, and no archive filtering is done.
     */
    @Override
    public Stream<Long> getRequirementTestIds(final Collection<Long> requirementIds) {
        final Optional<String> testIssueTypeId =
                ravenIssueTypeService.safeGetIssueType(RavenIssueType.TEST).map(IssueConstant::getId);
        final Optional<String> testSetIssueTypeId =
                ravenIssueTypeService.safeGetIssueType(RavenIssueType.TESTSET).map(IssueConstant::getId);
        if (!testSetIssueTypeId.isPresent() || !testIssueTypeId.isPresent()) {
            logger.error("Could not find issue type TEST or TESTSET");
            return Stream.empty();
        }
        // Sources of test links for the requirements, still of mixed issue types.
        Set<Long> matchingIds = getIssueIdsForTestLinkTypes(requirementIds);
        if (matchingIds.isEmpty()) {
            return Stream.empty();
        }

        // Keeps only the ids whose issue type id equals the Test type's id.
        Set<Long> testIds = jiraIssueDao.findIssueIdsByIdsAndTypes(
                matchingIds, Collections.singleton(String.valueOf(testIssueTypeId.get()))
        );
        Set<Long> testSetIds = jiraIssueDao.findIssueIdsByIdsAndTypes(
                matchingIds, Collections.singleton(String.valueOf(testSetIssueTypeId.get()))
        );

        // Direct Tests plus Test Set members; distinct drops ids reached both ways.
        return Stream.concat(testIds.stream(), getUncheckedOutwardTestIds(testSetIds)).distinct();
    }

    /**
     * Uses only the first link type the supplier returns. With no link type, or no requirement
     * ids, it yields nothing. Otherwise it returns the source ids of the links of that type that
     * issueLinkDao finds for the given requirement ids.
     */
    private Stream<Long> getSourceIdsOfLinkType(
            Supplier<Collection<IssueLinkType>> getLinkType,
            Collection<Long> requirementIds) {
        Optional<Long> testLinkTypeId = getLinkType.get().stream().findFirst().map(IssueLinkType::getId);
        if (CollectionUtils.isEmpty(requirementIds) || !testLinkTypeId.isPresent()) {
            return Stream.empty();
        }
        return issueLinkDao.findLinksOfLinkType(requirementIds, testLinkTypeId.get()).stream()
                .map(IssueLinkBean::getSourceId);
    }

    /**
     * Union of the source ids for the primary and alternative test link types; the Set drops ids
     * linked through both.
     */
    private Set<Long> getIssueIdsForTestLinkTypes(Collection<Long> requirementIds) {
        return Stream.concat(
                getSourceIdsOfLinkType(ravenConfigurationService::getTestsLinkTypes, requirementIds),
                getSourceIdsOfLinkType(ravenConfigurationService::getAlternativeTestsLinkTypes, requirementIds)
        ).collect(Collectors.toSet());
    }

    /**
     * Null-tolerant entry point: a null issue gives an empty set.
     */
    @Override
    public Set<Long> getAllRequirementTestIds(@Nullable final Issue issue) {
        return Optional.ofNullable(issue)
                .map(Issue::getId)
                .map(this::getAllRequirementTestIds)
                .orElseGet(Collections::emptySet);
    }

    /**
     * Test ids of the requirement itself and of every sub-requirement at any depth, found through
     * getAllLevelSubRequirements. A null id gives an empty set.
     */
    @Override
    public Set<Long> getAllRequirementTestIds(@Nullable final Long requirementId) {
        if (requirementId == null) {
            return Collections.emptySet();
        }

        logger.debug("getAllRequirementTestIds: getting all children Tests for requirement with ID {}", requirementId);

        return getRequirementTestIds(getAllLevelSubRequirements(requirementId)).collect(Collectors.toSet());
    }

    /**
     * Tests of the requirement and its whole sub-requirement tree, including archived ones.
     */
    @Override
    public List<Issue> getAllRequirementTests(final Issue requirement) {
        return collectAllRequirementTests(requirement, new HashSet<>(), NO_FILTER);
    }

    /**
     * Tests of the requirement and its whole sub-requirement tree, with archived entities left
     * out.
     */
    @Override
    public List<Issue> getAllNotArchivedRequirementTests(final Issue requirementIssue) {
        return collectAllRequirementTests(requirementIssue, new HashSet<>(), NOT_ARCHIVED_ENTITIES_ONLY);
    }

    /**
     * Depth-first walk over sub-requirements. The visited set is shared across the whole
     * recursion, so cycles in sub-requirement links stop instead of recursing forever, and a
     * requirement reached twice is only processed once.
     */
    private List<Issue> collectAllRequirementTests(final Issue requirement,
            final Set<Issue> visitedRequirementIssues, final ArchiveFilterMode filterMode) {
        if (visitedRequirementIssues.contains(requirement)) {
            return emptyList();
        }

        visitedRequirementIssues.add(requirement);
        // collectRequirementTests returns a new ArrayList, so appending the children's results to
        // it is allowed.
        final List<Issue> result = getTestsOfRequirement(requirement, filterMode);
        final List<Issue> children = getSubRequirementIssues(requirement);
        for (final Issue child : children) {
            result.addAll(collectAllRequirementTests(child, visitedRequirementIssues, filterMode));
        }
        return new ArrayList<>(result);
    }

    /**
     * Expands level by level. Each round asks for the sub-requirements of the previous round's ids
     * and merges them in, and the loop stops when a round adds nothing new. Example: A has
     * children B and C, and B has child D. Round 1 grows the set to 3, round 2 adds D to reach 4,
     * round 3 adds nothing and ends with levels 3. Cycles end because ids already seen do not grow
     * the set.
     */
    @Override
    public Set<Long> getAllLevelSubRequirements(final Long requirementId) {
        if (Objects.isNull(requirementId)) {
            return Collections.emptySet();
        }
        final Set<Long> allRequirements = newHashSet(requirementId);
        Set<Long> current = newHashSet(requirementId);
        // Starting at 0, against a set that already holds the root, makes the loop run at least
        // once.
        int previousSize = 0;
        int levels = 0;

        while (previousSize != allRequirements.size()) {
            previousSize = allRequirements.size();

            levels++;
            current = getSubRequirementIssueIds(current);
            allRequirements.addAll(current);
        }
        logger.debug("getAllRequirementTestIds: found {} requirements with maximum depth {}", previousSize, levels);
        // The result always contains the root id itself, and is returned read-only.
        return unmodifiableSet(allRequirements);
    }

    /**
     * One level only, for the whole set of ids in a single DAO call.
     */
    @Nonnull
    @Override
    public Set<Long> getSubRequirementIssueIds(@Nonnull final Set<Long> requirementIds) {
        return issueLinkDao.findSubRequirementIssueIds(requirementIds);
    }

    /**
     * Direct children only. In sub-task mode they are the requirement-typed sub-tasks. Otherwise
     * they are the issues linked through getLinkedIssuesByType using the sub-requirement label.
     * With epics enabled, epic members that pass isRequirementIssue are appended. Throws
     * IllegalArgumentException for null or non-requirement input.
     */
    @Override
    public List<Issue> getSubRequirementIssues(final Issue reqIssue) {
        assertRequirementIssue(reqIssue);

        List<Issue> result;
        List<IssueType> requirementTypes = issueTypeMappingManager.getRequirementIssueTypes();
        // In sub-task mode only sub-tasks are considered; the sub-requirement link type is not
        // used.
        if (ravenConfiguration.useSubTasksAsSubRequirements()) {
            result = reqIssue.getSubTaskObjects().stream()
                    .filter(Objects::nonNull)
                    .filter(reqIssueNext -> requirementTypes.contains(reqIssueNext.getIssueType()))
                    .collect(Collectors.toList());
        } else {
            //First, resolve issue link type name
            final String subReqIssueLinkTypeName = ravenConfiguration.getSubRequirementLinkTypeName();
            Collection<IssueLinkType> subReqIssueLinkTypes =
                    issueLinkTypeManager.getIssueLinkTypesByName(subReqIssueLinkTypeName);
            if (subReqIssueLinkTypes.size() > 1) {
                logger.warn(
                        "Multiple issue link types with name '{}'where found for sub-requirements! \n"
                                + "Sub-requiements will not be supported until there is only one issue link type.",
                        subReqIssueLinkTypeName);
            }

            //Will only use first issue link type
            IssueLinkType subReqIssueLinkType = getFirst(subReqIssueLinkTypes, null);

            if (subReqIssueLinkType != null) {
                // Uses the sub-requirement label to find the child side, whereas the parent
                // lookups use the parent label.
                String parentSubReqIssueLinkLabel = ravenConfiguration.getSubRequirementLinkLabel();
                result = getLinkedIssuesByType(reqIssue,
                        requirementTypes, subReqIssueLinkType, parentSubReqIssueLinkLabel);
            } else {
                result = Collections.emptyList();
            }
        }

        if (ravenConfiguration.isEpicsAsRequirementsEnabled()) {
            logger.debug("Retrieving Sub-Requirement Issues from Epic...");

            final List<Issue> issuesInEpic =
                    AgileUtil.getIssuesInEpic(reqIssue, issueLinkManager, issueLinkTypeManager);

            // A null or empty epic member list leaves the result unchanged.
            if (issuesInEpic != null && !issuesInEpic.isEmpty()) {
                result = Stream.concat(result.stream(), issuesInEpic.stream()
                                .filter(this::isRequirementIssue))
                        .collect(Collectors.toList());
            }
        }
        return result;
    }

    /**
     * Served from the cache; when an entry is missing, the cache computes it through
     * computeProjectParentRequirements.
     */
    @Override
    public Set<Long> getProjectParentRequirements(final String projectKey) {
        return projectParentRequirementsCache.get(projectKey);
    }

    /**
     * Clears every key, ALL_PROJECTS included, so later reads compute their values again.
     */
    @Override
    public void removeEntriesFromProjectParentRequirementCache() {
        projectParentRequirementsCache.removeAll();
    }

    /**
     * Cache loader. It collects issue ids from jiraIssueDao.findIssueIdsByIssueType, for every
     * mapped project under ALL_PROJECTS or for the single named project, and passes them to
     * issueLinkDao.findSubRequirementIds. A project key that does not resolve is logged and yields
     * an empty set.
     */
    @NotNull
    private Set<Long> computeProjectParentRequirements(final String projectKey) {
        if (projectKey.equals(ALL_PROJECTS)) {
            final List<Long> mappedProjectIds =
                    requirementProjectMappingManager.getMappedProjects().stream().map(Project::getId)
                            .collect(Collectors.toList());

            final Set<Long> allMappedProjectRequirementIds = jiraIssueDao.findIssueIdsByIssueType(mappedProjectIds);
            return issueLinkDao.findSubRequirementIds(allMappedProjectRequirementIds);
        } else {
            // The project is looked up by its current key; the lookup returns null when no project
            // matches.
            Project project = projectManager.getProjectByCurrentKey(projectKey);

            if (project == null) {
                logger.error("Unable to calculate Project parent requirements for project key {}", projectKey);
                return Collections.emptySet();
            }

            final Set<Long> projectRequirementIssueIds = jiraIssueDao.findIssueIdsByIssueType(Collections.singletonList(project.getId()));
            return issueLinkDao.findSubRequirementIds(projectRequirementIssueIds);
        }
    }

    /**
     * Same direction rule as getParentRequirement. The label is compared with the link type's
     * outward text first, then its inward text. An outward match yields link destinations, an
     * inward match yields link sources, and no match yields an empty list. Only non-null,
     * requirement-typed issues are kept.
     */
    private List<Issue> getLinkedIssuesByType(final Issue reqIssue,
            final List<IssueType> requirementTypes,
            final IssueLinkType subReqIssueLinkType,
            final String parentSubReqIssueLinkLabel) {

        List<Issue> linkedReqIssues = new ArrayList<>();

        if (StringUtils.equals(subReqIssueLinkType.getOutward(), parentSubReqIssueLinkLabel)) {
            linkedReqIssues = issueLinkManager.getOutwardLinks(reqIssue.getId()).stream()
                    .filter(link -> link.getIssueLinkType().equals(subReqIssueLinkType))
                    .collect(Collectors.toList()).stream()
                    .map(IssueLink::getDestinationObject)
                    .collect(Collectors.toList());
        } else if (StringUtils.equals(subReqIssueLinkType.getInward(),
                parentSubReqIssueLinkLabel)) {
            linkedReqIssues = issueLinkManager.getInwardLinks(reqIssue.getId()).stream()
                    .filter(link -> link.getIssueLinkType().equals(subReqIssueLinkType))
                    .collect(Collectors.toList()).stream()
                    .map(IssueLink::getSourceObject)
                    .collect(Collectors.toList());
        }

        return linkedReqIssues.stream()
                .filter(Objects::nonNull)
                .filter(subReqIssue ->
                        requirementTypes.contains(subReqIssue.getIssueType()))
                .collect(Collectors.toList());
    }

    /**
     * Checks the issue type only, not the project mapping that isRequirementIssue also requires.
     */
    private void assertRequirementIssue(final Issue issue) {
        if (issue == null) {
            throw new IllegalArgumentException("null reqIssue");
        }

        if (!issueTypeMappingManager.getRequirementIssueTypes().contains(issue.getIssueType())) {
            throw new IllegalArgumentException(
                    "Issue '" + issue.getKey() + "' is not a requirement issue!");
        }
    }

    /**
     * Parameter-based builder with the same clause order as the ReportQuery version up to the
     * label clause. Values are wrapped in literal quotes here instead of going through
     * jqlStringSupport. There are no mapped-project, issue id, report section, archive or ORDER BY
     * clauses, and a null project adds no project filter.
     */
    @Override
    public String buildRequirementIssuesSearchQuery(
            final Project project,
            final Version version,
            final String name,
            final Resolution resolution,
            final ApplicationUser user,
            final List<ProjectComponent> components,
            final String title,
            final String description,
            final DateTime date,
            final String label,
            final boolean includeAll,
            final boolean includeAttachments,
            final boolean includeSteps) {
        final List<IssueType> requirementTypes = issueTypeMappingManager.getRequirementIssueTypes();
        if (requirementTypes.isEmpty()) {
            return "";
        }

        final List<String> requirementTypesNames = requirementTypes.stream()
                .map(requirementIssueType -> '"' + requirementIssueType.getName() + '"')
                .collect(Collectors.toList());
        String jql = "issueType in (" + Joiner.on(", ").join(requirementTypesNames) + ")";
        if (project != null) {
            jql += " and project = \"" + project.getKey() + "\"";
        }
        if (version != null) {
            if (includeAll) {
                jql += " and fixVersion <= \"" + version.getName() + "\"";
            } else {
                jql += " and fixVersion = \"" + version.getName() + "\"";
            }
        }
        if (name != null) {
            final List<String> statuses = Lists.newArrayList(name.split(","));

            // Statuses are wrapped in single quotes here, while the other values use double
            // quotes.
            jql += " and status in ("
                    + statuses.stream().map(status -> "'" + status + "'")
                    .collect(Collectors.joining(",")) + ")";
        }
        if (resolution != null) {
            jql += " and resolution = \"" + resolution.getName() + "\"";
        } else if (includeSteps) {
            jql += " and resolution = \"Unresolved\"";
        }

        if (user != null) {
            jql += " and assignee = \"" + user.getName() + "\"";
        }
        if (components != null && !components.isEmpty()) {
            final List<String> componentsNames =
                    components.stream()
                            .map(component -> '"' + component.getName() + '"')
                            .collect(Collectors.toList());

            jql += " and component in (" + Joiner.on(", ").join(componentsNames) + ")";
        }
        final String title1 = trimToEmpty(title);
        if (StringUtils.isNotEmpty(title1)) {
            jql += " and (issuekey = \"" + title1 + "\" or text ~ \"" + title1 + "\")";
        }
        if (description != null) {
            jql += " and filter = \"" + description + "\"";
        }
        if (date != null) {
            jql += " and created <= \"" + DATE_FORMATTER.print(date.toLocalDate().plusDays(1)) +
                    '"';
        }

        //condition to exclude the requirements which have specific status and labels
        if (!includeAttachments) {
            final List<Status> excludeStatuses = ravenConfigurationService.getExcludedRequirementStatuses();
            if (excludeStatuses.size() > 0) {
                final List<String> excludedStatusesNames =
                        excludeStatuses.stream()
                                .map(IssueConstant::getName)
                                .collect(Collectors.toList());
                // Names are joined with a quote-comma-quote separator inside one outer pair of
                // quotes, so each name ends up quoted. Example: Done and Closed give status not in
                // ("Done", "Closed").
                jql += " and status not in (\"" + Joiner.on("\", \"").join(excludedStatusesNames) + "\")";
            }
            final List<String> excludeLabels = ravenConfigurationService.getExcludedRequirementLabels();
            if (excludeLabels != null && excludeLabels.size() > 0) {
                jql += " and (labels not in (\"" + Joiner.on("\", \"").join(excludeLabels) + "\") or " +
                        "labels is EMPTY)";
            }
        }

        if (label != null) {
            jql += " and " + label;
        }

        return jql;
    }

    /**
     * Requirements a Test points to with an outward link of either configured test link name, plus
     * the requirements of each unarchived Test Set containing it. Null, unsaved or non-Test issues
     * give an empty list. Destinations are checked by issue type only.
     */
    @Override
    public List<Issue> getTestParentRequirements(final Issue testIssue) {
        if (isNotTestIssue(testIssue)) {
            return emptyList();
        }
        final List<IssueLink> links = issueLinkManager.getOutwardLinks(testIssue.getId());

        final List<IssueType> mappedRequirementIssueTypes = issueTypeMappingManager.getRequirementIssueTypes();
        // The configuration is read inside the filter, once per link. A missing link name becomes
        // null, which equals never matches.
        final List<IssueLink> testParentRequirements = links.stream()
                .filter(link -> (link.getIssueLinkType().getName()
                        .equals(ravenConfigurationService.getTestsLinkTypeName().orElse(null)) ||
                        link.getIssueLinkType().getName()
                                .equals(ravenConfigurationService.getAlternativeTestsLinkTypeName().orElse(null)))
                        && mappedRequirementIssueTypes.contains(
                        link.getDestinationObject().getIssueType()))
                .collect(Collectors.toList());

        return combineWithTestSetParents(testParentRequirements, testIssue);
    }

    /**
     * Like getTestParentRequirements, but it drops direct links whose destination is one of the
     * given test run defect issues.
     */
    private List<Issue> filterDefectRequirements(final Issue testIssue, final List<TestRunDefect> testRunDefects) {
        if (isNotTestIssue(testIssue)) {
            return emptyList();
        }

        final List<IssueLink> links = issueLinkManager.getOutwardLinks(testIssue.getId());
        final Set<IssueType> mappedRequirementIssueTypes = newHashSet(issueTypeMappingManager.getRequirementIssueTypes());

        // look for configured outward links
        final Set<String> linkTypes = newHashSet();

        ravenConfigurationService.getTestsLinkTypeName().ifPresent(linkTypes::add);
        ravenConfigurationService.getAlternativeTestsLinkTypeName().ifPresent(linkTypes::add);

        // Defect issue ids, compared with each link's destination id.
        final Set<Long> defectIds = testRunDefects.stream()
                .map(TestRunDefect::getDefectIssue)
                .collect(Collectors.toSet());

        final List<IssueLink> testParentRequirements = links.stream()
                .filter(link -> !defectIds.contains(link.getDestinationId()))
                .filter(link -> hasLinkTypeIn(link, linkTypes))
                .filter(link -> isIssueTypeIn(mappedRequirementIssueTypes, link.getDestinationObject()))
                .collect(Collectors.toList());

        // Parents reached through Test Sets are added without the defect filter.
        return combineWithTestSetParents(testParentRequirements, testIssue);
    }

    private boolean isIssueTypeIn(final Set<IssueType> mappedRequirementIssueTypes,
            final Issue issueObject) {
        return mappedRequirementIssueTypes.contains(issueObject.getIssueType());
    }

    /**
     * Null-safe on both the link set and the link.
     */
    private boolean hasLinkTypeIn(final IssueLink link, final Set<String> linkTypes) {
        return linkTypes != null && link != null && linkTypes.contains(link.getIssueLinkType().getName());
    }

    /**
     * Unsaved issues are treated as non-Tests, so no link lookups run on them.
     */
    private boolean isNotTestIssue(final Issue testIssue) {
        return testIssue == null
                || !testIssue.isCreated()
                || !ravenIssueTypeService.isIssueOfType(testIssue, RavenIssueType.TEST);
    }

    /**
     * The LinkedHashSet keeps the direct parents first, in link order, and drops any duplicates
     * that the Test Sets contribute again.
     */
    private List<Issue> combineWithTestSetParents(final List<IssueLink> testParentRequirements,
            final Issue testIssue) {
        final LinkedHashSet<Issue> mergedParentRequirements =
                testParentRequirements.stream()
                        .map(IssueLink::getDestinationObject)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
        // Only unarchived Test Sets that contain this Test are considered.
        final List<Issue> testSets =
                ravenIssueLinkManager.getInwardLinkedUnarchivedIssues(testIssue,
                        RavenIssueLinkType.TESTSET_TEST);

        for (Issue testSet : testSets) {
            final List<Issue> testSetParents = getTestSetParentRequirements(testSet);
            mergedParentRequirements.addAll(testSetParents);
        }

        return Lists.newArrayList(mergedParentRequirements);
    }

    /**
     * A Test Set's requirements are found through outward links of any type whose outward text is
     * "tests", not through the configured link type names. Null, unsaved or non-Test-Set issues
     * give an empty list.
     */
    @Override
    public List<Issue> getTestSetParentRequirements(final Issue testSetIssue) {
        if (testSetIssue != null
                && testSetIssue.isCreated()
                && ravenIssueTypeService.isIssueOfType(testSetIssue, TESTSET)) {
            final List<IssueLink> links = issueLinkManager.getOutwardLinks(testSetIssue.getId());
            final List<IssueType> mappedRequirementIssueTypes = issueTypeMappingManager.getRequirementIssueTypes();
            return links.stream()
                    .filter(issueLink -> "tests".equals(issueLink.getIssueLinkType().getOutward())
                            && mappedRequirementIssueTypes.contains(
                            issueLink.getDestinationObject().getIssueType()))
                    .collect(Collectors.toList()).stream()
                    .map(IssueLink::getDestinationObject)
                    .collect(Collectors.toList());
        }

        return emptyList();
    }

    /**
     * Direct parent requirements of the Test plus all of their ancestors, deduplicated. The order
     * is not defined because a HashSet is used.
     */
    @Override
    public List<Issue> getTestAncestorRequirements(final Issue testIssue) {
        final List<Issue> directParents = getTestParentRequirements(testIssue);
        return expandWithAncestors(directParents);
    }

    private List<Issue> getAffectedRequirementsExcludingDefects(final Issue testIssue, final List<TestRunDefect> testRunDefects) {
        final List<Issue> directParents = filterDefectRequirements(testIssue, testRunDefects);
        return expandWithAncestors(directParents);
    }

    /**
     * Each parent gets a fresh visited set, so ancestors shared by several parents are walked
     * again for each one; the merged set removes the duplicates.
     */
    private List<Issue> expandWithAncestors(final List<Issue> directParents) {
        final Set<Issue> mergedAncestors = new HashSet<>();

        for (final Issue parent : directParents) {
            mergedAncestors.add(parent);
            mergedAncestors.addAll(collectAncestorRequirements(parent, new HashSet<>()));
        }

        return Lists.newArrayList(mergedAncestors);
    }

    /**
     * Id-based counterpart of getTestAncestorRequirements. The requirement types are read once and
     * passed down the recursion.
     */
    @Override
    public List<Long> getTestAncestorRequirementIds(final Issue testIssue) {
        final List<IssueType> requirementTypes = issueTypeMappingManager.getRequirementIssueTypes();
        final List<Long> directParentIds = getTestAncestorRequirementIdsDirect(testIssue, requirementTypes);

        final Set<Long> mergedAncestorIds = new HashSet<>();

        for (final Long parentId : directParentIds) {
            mergedAncestorIds.add(parentId);
            mergedAncestorIds.addAll(collectAncestorRequirementIds(parentId, requirementTypes, new HashSet<>()));
        }

        return Lists.newArrayList(mergedAncestorIds);
    }

    /**
     * testIssue must be non-null, because isCreated is called on it directly. A Test that is not
     * yet created, or an issue that is not a Test, yields no ids.
     */
    private List<Long> getTestAncestorRequirementIdsDirect(
            final Issue testIssue, final List<IssueType> requirementTypes) {
        if (!testIssue.isCreated() || !ravenIssueTypeService.isIssueOfType(testIssue, TEST)) {
            return emptyList();
        }

        final List<IssueLink> links =
                issueLinkManager.getOutwardLinks(testIssue.getId());

        final Stream<Long> directParentIds =
                links.stream()
                        .filter(link -> (link.getIssueLinkType().getName().equals(
                                ravenConfigurationService.getTestsLinkTypeName().orElse(null)) ||
                                link.getIssueLinkType().getName().equals(
                                        ravenConfigurationService.getAlternativeTestsLinkTypeName().orElse(null)))
                                && requirementTypes.contains(
                                link.getDestinationObject().getIssueType()))
                        .map(IssueLink::getDestinationId)
                        .distinct();

        // Test Set parents come from issueLinkRepository's inward TESTSET_TEST links, without the
        // unarchived filter applied in combineWithTestSetParents.
        final Stream<Long> testSetParentIds =
                issueLinkRepository.getInwardLinks(testIssue.getId(), RavenIssueLinkType.TESTSET_TEST).stream()
                                .flatMap(link ->
                                        getTestLinkedRequirementIds(link.getSourceIssue(), requirementTypes).stream());

        final Stream<Long> parentIds = Stream.concat(directParentIds, testSetParentIds);

        // Duplicates between direct and Test-Set-derived parents are removed.
        return parentIds.distinct().collect(Collectors.toList());
    }

    /**
     * Applies the same outward-text "tests" rule as getTestSetParentRequirements, for any issue
     * id.
     */
    private List<Long> getTestLinkedRequirementIds(
            final Long issueId, final List<IssueType> requirementTypes) {
        List<IssueLink> parents = issueLinkManager.getOutwardLinks(issueId);
        return parents.stream()
                .filter(issueLink -> "tests".equals(issueLink.getIssueLinkType().getOutward())
                        && requirementTypes.contains(
                        issueLink.getDestinationObject().getIssueType()))
                .map(IssueLink::getDestinationId)
                .collect(Collectors.toList());
    }

    /**
     * The visited set guards against cycles. The result holds the ancestor ids above
     * requirementId; it excludes the start id itself unless a cycle leads back to it.
     */
    private Set<Long> collectAncestorRequirementIds(final Long requirementId, final List<IssueType> requirementTypes, final Set<Long> visited) {
        if (visited.contains(requirementId)) {
            return emptySet();
        }
        visited.add(requirementId);

        final List<Long> parentIds = getParentRequirementIds(requirementId, requirementTypes);
        final Set<Long> result = new HashSet<>(parentIds);
        for (final Long parentId : parentIds) {
            result.addAll(collectAncestorRequirementIds(parentId, requirementTypes, visited));
        }
        return result;
    }

    /**
     * Id mirror of getParentRequirement, with the same sub-task, link-label and epic rules. An
     * unknown id gives an empty list, and a non-requirement type throws IllegalArgumentException.
     */
    private List<Long> getParentRequirementIds(final Long reqId, final List<IssueType> requirementTypes) {
        final Issue reqIssue = issueManager.getIssueObject(reqId);
        if (reqIssue == null) {
            return emptyList();
        }
        logger.debug("Retrieving parent requirement issues of {}", reqIssue.getKey());

        assertRequirementIssue(reqIssue);

        List<Long> result = emptyList();
        if (ravenConfiguration.useSubTasksAsSubRequirements()) {
            //Verify that the parent object is a requirement
            Issue parent = reqIssue.getParentObject();
            if (parent != null && requirementTypes.contains(parent.getIssueType())) {
                result = newArrayList(parent.getId());
            }
        } else {
            //First, resolve issue link type name
            String subReqIssueLinkTypeName = ravenConfiguration.getSubRequirementLinkTypeName();
            Collection<IssueLinkType> subReqIssueLinkTypes =
                    issueLinkTypeManager.getIssueLinkTypesByName(subReqIssueLinkTypeName);
            if (subReqIssueLinkTypes.size() > 1) {
                logger.warn(
                        "Multiple issue link types with name {} where found for sub-requirements! \n"
                                + "Sub-requiements will not be supported until there is only one issue link type.",
                        subReqIssueLinkTypeName);
            }

            //Will only use first issue link type
            IssueLinkType subReqIssueLinkType = getFirst(subReqIssueLinkTypes, null);

            if (subReqIssueLinkType != null) {
                String parentSubReqIssueLinkLabel = ravenConfiguration.getParentRequirementLinkLabel();
                if (parentSubReqIssueLinkLabel != null) {
                    Stream<Long> parentReqIssuesStream = Stream.empty();
                    if (StringUtils.equals(subReqIssueLinkType.getOutward(),
                            parentSubReqIssueLinkLabel)) {
                        parentReqIssuesStream =
                                issueLinkManager.getOutwardLinks(reqIssue.getId()).stream()
                                        .filter(link -> link.getIssueLinkType()
                                                .equals(subReqIssueLinkType))
                                        .map(IssueLink::getDestinationId);
                    } else if (StringUtils.equals(subReqIssueLinkType.getInward(),
                            parentSubReqIssueLinkLabel)) {
                        parentReqIssuesStream =
                                issueLinkManager.getInwardLinks(reqIssue.getId()).stream()
                                        .filter(link -> link.getIssueLinkType().equals(subReqIssueLinkType))
                                        .map(IssueLink::getSourceId);
                    }

                    assert parentReqIssuesStream != null;

                    // Each candidate id is loaded through issueManager to check its type, which
                    // means one issue lookup per link.
                    result = parentReqIssuesStream
                            .filter(id -> {
                                final Issue issue = issueManager.getIssueObject(id);
                                return issue != null
                                        && requirementTypes.contains(issue.getIssueType());
                            })
                            .collect(Collectors.toList());
                }
            }
        }

        if (ravenConfiguration.isEpicsAsRequirementsEnabled()) {
            final Optional<CustomField> epicLinkCf = ofNullable(greenHopperIntegration.getEpicLinkField());

            if (epicLinkCf.isPresent()) {
                final Issue epicIssue = (Issue) epicLinkCf.get().getValue(reqIssue);
                if (epicIssue != null && isRequirementIssue(epicIssue)) {
                    // As in getParentRequirement, an epic parent replaces any other parents found.
                    result = newArrayList(epicIssue.getId());
                }
            }
        }
        logger.debug("Found {} parent requirement issues of {}", result.size(), reqIssue.getKey());
        return result;
    }

    /**
     * Top-level requirements above the Test's direct parents, found by climbing each parent until
     * isEpicRequirementIssue holds.
     */
    @Override
    public List<Issue> getTestEpicRequirements(final Issue testIssue) {
        final List<Issue> directParents = getTestParentRequirements(testIssue);
        final Set<Issue> epicsAncestors = new HashSet<>();
        for (final Issue parent : directParents) {
            epicsAncestors.addAll(collectEpicAncestors(parent));
        }
        return Lists.newArrayList(epicsAncestors);
    }

    /**
     * Recursive climb through getParentRequirement. The visited set stops infinite loops on cyclic
     * links; the starting requirement itself is not added to the result.
     */
    private Set<Issue> collectAncestorRequirements(final Issue requirement, final Set<Issue> visited) {
        if (visited.contains(requirement)) {
            return emptySet();
        }
        visited.add(requirement);

        final List<Issue> parents = getParentRequirement(requirement);
        final Set<Issue> result = new HashSet<>(parents);
        for (final Issue parent : parents) {
            result.addAll(collectAncestorRequirements(parent, visited));
        }
        return result;
    }

    private Set<Issue> collectEpicAncestors(final Issue requirement) {
        return collectEpicAncestors(requirement, new HashSet<>());
    }

    /**
     * When visited.add returns false the issue was already handled, so a cycle adds nothing more.
     * A requirement with no parents is itself returned as the epic.
     */
    private Set<Issue> collectEpicAncestors(final Issue requirement, final Set<Issue> visited) {
        final Set<Issue> epics = new HashSet<>();
        if (!visited.add(requirement)) {
            return epics;
        }
        if (isEpicRequirementIssue(requirement)) {
            epics.add(requirement);
        } else {
            final List<Issue> parents = getParentRequirement(requirement);
            for (final Issue parent : parents) {
                epics.addAll(collectEpicAncestors(parent, visited));
            }
        }
        return epics;
    }

    /**
     * The affected requirements of a Test are its direct parent requirements and all of their
     * ancestors.
     */
    @Override
    public List<Issue> getAffectedRequirementIssues(final Issue testIssue) {
        return getTestAncestorRequirements(testIssue);
    }

    /**
     * Same as getAffectedRequirementIssues, except that direct links to the given test run defect
     * issues are ignored.
     */
    @Override
    public List<Issue> getAffectedRequirementIssuesExcludingTestRunDefects(
            final Issue testIssue, final List<TestRunDefect> testRunDefects) {
        return getAffectedRequirementsExcludingDefects(testIssue, testRunDefects);
    }

    /**
     * True when the event's link type has one of the configured test link names, its source is a
     * Test or Test Set, and its destination has a requirement type. A missing link type or a
     * missing issue gives false. The names come from ravenConfiguration here, not from
     * ravenConfigurationService as in the lookups above.
     */
    @Override
    public boolean isRequirementTestLink(final AbstractIssueLinkEvent event) {
        Assertions.notNull("event", event);

        long sourceId = event.getSourceId();
        long destId = event.getDestinationId();
        long linkTypeId = event.getLinkTypeId();

        IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId);

        if (issueLinkType == null) {
            return false;
        }

        //Check if issue link type is requirement x Test link type
        if (!(issueLinkType.getName().equals(ravenConfiguration.getTestsLinkTypeName().orElse(null))
                || issueLinkType.getName().equals(ravenConfiguration.getAlternativeTestsLinkTypeName().orElse(null)))) {
            return false;
        }

        //Check if it is outward link
        final MutableIssue sourceIssue = issueManager.getIssueObject(sourceId);
        final Issue destinationIssue = issueManager.getIssueObject(destId);

        if (sourceIssue == null || destinationIssue == null) {
            return false;
        }

        final List<IssueType> mappedRequirementIssueTypes = issueTypeMappingManager.getRequirementIssueTypes();

        return ravenIssueTypeService.isIssueOfType(sourceIssue, TEST, TESTSET)
                && mappedRequirementIssueTypes.contains(destinationIssue.getIssueType());
    }

    /**
     * Meant for events whose source issue may no longer exist: only the link type and the
     * destination issue are checked.
     */
    @Override
    public boolean isRequirementTestLinkOfDeletedIssue(final AbstractIssueLinkEvent event) {
        Assertions.notNull("event", event);

        long destId = event.getDestinationId();
        long linkTypeId = event.getLinkTypeId();

        IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId);

        if (issueLinkType == null) {
            return false;
        }

        //Check if issue link type is requirement x Test link type
        if (!(issueLinkType.getName().equals(ravenConfiguration.getTestsLinkTypeName().orElse(null))
                || issueLinkType.getName().equals(ravenConfiguration.getAlternativeTestsLinkTypeName().orElse(null)))) {
            return false;
        }

        //Check if it is outward link
        final Issue destinationIssue = issueManager.getIssueObject(destId);

        if (destinationIssue == null) {
            return false;
        }

        return issueTypeMappingManager.getRequirementIssueTypes().contains(destinationIssue.getIssueType());
    }

    /**
     * Only applies in link mode. Sub-task mode, an unknown link type, an unconfigured name or a
     * different link type all give false. Both ends must be requirement-typed, and the direction
     * is not checked.
     */
    @Override
    public boolean isRequirementSubRequirementLink(final AbstractIssueLinkEvent event) {
        Assertions.notNull("event", event);

        long sourceId = event.getSourceId();
        long destId = event.getDestinationId();
        long linkTypeId = event.getLinkTypeId();

        IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId);
        String subReqLinkTypeName = ravenConfiguration.getSubRequirementLinkTypeName();

        if (ravenConfiguration.useSubTasksAsSubRequirements()
                || issueLinkType == null
                || subReqLinkTypeName == null
                || !issueLinkType.getName().equals(subReqLinkTypeName)) {
            return false;
        }

        final MutableIssue sourceIssue = issueManager.getIssueObject(sourceId);
        final Issue destinationIssue = issueManager.getIssueObject(destId);

        if (sourceIssue == null || destinationIssue == null) {
            return false;
        }

        List<IssueType> requirementTypes = issueTypeMappingManager.getRequirementIssueTypes();

        return requirementTypes.contains(sourceIssue.getIssueType())
                && requirementTypes.contains(destinationIssue.getIssueType());
    }

    /**
     * Picks the parent end of a sub-requirement link event. If the parent label equals the type's
     * outward text, the parent is the destination; if it equals the inward text, the parent is the
     * source. Otherwise, and whenever the link does not apply, the result is null. The returned
     * issue is not type-checked.
     */
    @Override
    public Issue getParentRequirementFromLinkEvent(final AbstractIssueLinkEvent event) {
        Assertions.notNull("event", event);
        long sourceId = event.getSourceId();
        long destId = event.getDestinationId();
        long linkTypeId = event.getLinkTypeId();

        IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId);
        String subReqLinkTypeName = ravenConfiguration.getSubRequirementLinkTypeName();

        if (ravenConfiguration.useSubTasksAsSubRequirements()
                || issueLinkType == null
                || subReqLinkTypeName == null
                || !issueLinkType.getName().equals(subReqLinkTypeName)) {
            return null;
        }

        String reqSubReqLinkLabel = ravenConfiguration.getParentRequirementLinkLabel();
        if (reqSubReqLinkLabel == null) {
            return null;
        }
        if (StringUtils.equals(issueLinkType.getOutward(), reqSubReqLinkLabel)) {
            return issueManager.getIssueObject(destId);
        } else if (StringUtils.equals(issueLinkType.getInward(), reqSubReqLinkLabel)) {
            return issueManager.getIssueObject(sourceId);
        }
        return null;
    }

    /**
     * A result of zero also stands for no requirement types, invalid JQL or a failed count.
     */
    @Override
    public int countRequirementResults(final ReportQuery reportQuery) {
        String jql = buildRequirementIssuesSearchQuery(reportQuery);
        final Pair<Integer, Optional<ParseResult>> countAndParseResult =
            countRequirementsByJql(reportQuery.getOwner(), jql);
        return countAndParseResult.getLeft();
    }

    /**
     * Counts caller JQL as the given user; blank or invalid JQL and search failures give zero.
     */
    @Override
    public int countRequirementResults(final String jql, final ApplicationUser applicationUser) {
        final Pair<Integer, Optional<ParseResult>> countAndParseResult = countRequirementsByJql(applicationUser, jql);
        return countAndParseResult.getLeft();
    }

    /**
     * Every search and count goes through this step. Blank JQL, JQL that does not parse, and
     * search failures are logged and become a count of 0 with no ParseResult, so callers never
     * receive a SearchException from counting. On success it returns the count together with the
     * ParseResult that fetchRequirementPage reuses.
     */
    private Pair<Integer, Optional<SearchService.ParseResult>> countRequirementsByJql(final ApplicationUser owner, final String jql) {
        if (StringUtils.isBlank(jql)) {
            logger.error("Skip counting requirements because there are no requirement issues.");
            return Pair.of(0, empty());
        }

        String correctedJql = jql;

        // Only JQL containing "order by", in any letter case, goes through fixOrderByPosition; the
        // corrected text is what gets parsed and later fetched.
        if (correctedJql.toLowerCase().contains("order by")) {
            correctedJql = fixOrderByPosition(correctedJql);
        }

        final SearchService.ParseResult parseResult =
                searchService.parseQuery(owner, correctedJql);
        if (!parseResult.isValid()) {
            logger.error("Skip counting requirements because the JQL is not valid: '{}' , errors: {}",
                    correctedJql, ParameterUtilImpl.getErrorMessages(parseResult));
            return Pair.of(0, empty());
        }

        try {
            // searchCount returns a long, which intValue narrows to int; counts above
            // Integer.MAX_VALUE would wrap.
            return Pair.of(Long.valueOf(
                    searchService.searchCount(owner, parseResult.getQuery())
                ).intValue(),
                Optional.of(parseResult));
        } catch (SearchException se) {
            logger.error("Error counting requirements", se);
            return Pair.of(0, empty());
        }
    }

    /**
     * True only if the requirement has none of the excluded labels, does not have an excluded
     * status, and has at least one Test anywhere in its sub-requirement tree. Null configuration
     * lists count as empty. Each check runs only while the result is still true, so the test
     * lookup, the costliest check, comes last.
     */
    @Override
    public boolean isEffectivelyASubRequirement(final Issue requirement) {
        final Set<String> excludedLabels = ofNullable(requirementConfigurationService.getExcludedRequirementLabels())
                .map(Sets::newHashSet)
                .map(Collections::unmodifiableSet)
                .orElse(Collections.emptySet());
        boolean result = requirement.getLabels().stream()
                .map(Label::getLabel)
                .noneMatch(excludedLabels::contains);

        final List<Status> excludedStatuses =
                ofNullable(requirementConfigurationService.getExcludedRequirementStatuses()).orElseGet(Collections::emptyList);
        if (result && !excludedStatuses.isEmpty() && excludedStatuses.contains(requirement.getStatus())) {
            result = false;
        }

        // getAllRequirementTestIds covers all sub-requirement levels, so a Test on a
        // sub-requirement alone is enough to keep the result true.
        if (result && getAllRequirementTestIds(requirement).isEmpty()) {
            result = false;
        }
        return result;
    }
}
