package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.RequirementCompletenessBean;
import com.soldara.raven.beans.ccc.CCCDataBean;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.HistoricRequirementCoverageService;
import com.soldara.raven.requirement.HistoricRequirementCoverageServiceFactory;
import com.soldara.raven.requirement.JqlFilterCriteria;
import com.soldara.raven.requirement.RequirementJQLFactory;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.RequirementStatusCount;
import com.soldara.raven.requirement.grouping.GroupingDescriptor;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.service.CoverageFilterCriteria;
import com.soldara.raven.service.RequirementChartDataProvider;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.UserUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the requirement coverage charts and lists from the requirements the filters select (the
 * top-level requirements of the projects, followed by their sub-requirements when flattened) and the
 * status each has in the execution scope: now through the cached coverage, on past days through the
 * historic coverage. Without a scope, all test executions count.
 */
public class RequirementChartDataProviderImpl implements RequirementChartDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(RequirementChartDataProviderImpl.class);

    /**
     * The group of requirements that have no value in the grouping field.
     */
    private static final String NO_VALUE = "None";

    /**
     * Keyed by column name; the lookup in getCompletenessData lower-cases the requested field
     * before matching.
     */
    private static final Map<String, Comparator<RequirementCompletenessBean>> COMPLETENESS_ORDER = new LinkedHashMap<>();

    static {
        COMPLETENESS_ORDER.put(DataTableColumn.TOTAL.getColumn().getName(), Comparator.comparingInt(RequirementCompletenessBean::getTotal));
        COMPLETENESS_ORDER.put(DataTableColumn.OK.getColumn().getName(), Comparator.comparingInt(RequirementCompletenessBean::getOk));
        COMPLETENESS_ORDER.put(DataTableColumn.NOK.getColumn().getName(), Comparator.comparingInt(RequirementCompletenessBean::getNok));
        COMPLETENESS_ORDER.put(DataTableColumn.NOT_RUN.getColumn().getName(), Comparator.comparingInt(RequirementCompletenessBean::getNotRun));
        COMPLETENESS_ORDER.put(DataTableColumn.COMPLETENESS.getColumn().getName(), Comparator.comparingDouble(RequirementCompletenessBean::getCompleteness));
    }

    private final RequirementService requirementService;
    private final RequirementJQLFactory requirementJQLFactory;
    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    private final HistoricRequirementCoverageServiceFactory historicRequirementCoverageServiceFactory;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final IssueManager issueManager;
    private final VersionManager versionManager;
    private final ResolutionManager resolutionManager;
    private final CustomFieldManager customFieldManager;

    public RequirementChartDataProviderImpl(final RequirementService requirementService,
                                            final RequirementJQLFactory requirementJQLFactory,
                                            final CachedRequirementCoverageService cachedRequirementCoverageService,
                                            final HistoricRequirementCoverageServiceFactory historicRequirementCoverageServiceFactory,
                                            final TestExecutionScopeFactory testExecutionScopeFactory,
                                            final ArchivableEntityFilter archivableEntityFilter,
                                            final IssueManager issueManager,
                                            final VersionManager versionManager,
                                            final ResolutionManager resolutionManager,
                                            final CustomFieldManager customFieldManager) {
        this.requirementService = requirementService;
        this.requirementJQLFactory = requirementJQLFactory;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.historicRequirementCoverageServiceFactory = historicRequirementCoverageServiceFactory;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.archivableEntityFilter = archivableEntityFilter;
        this.issueManager = issueManager;
        this.versionManager = versionManager;
        this.resolutionManager = resolutionManager;
        this.customFieldManager = customFieldManager;
    }

    /**
     * The requirements of the project and release created from startDate to endDate (either may be
     * blank), with their test counts in the scope (the release's in the environment when no scope
     * is given). Rows sort by one of the count columns, otherwise they keep the search order.
     */
    @Override
    public GadgetRequirementCompletenessDataBean getCompletenessData(final Project project, final RequirementScope requirementScope,
                                                                    final Long releaseId, final TestEnvironment environment,
                                                                    final String startDate, final String endDate, final int offset,
                                                                    final int limit, final String sortField, final String sortOrder,
                                                                    final boolean skipArchived) {
        final Version release = releaseId == null ? null : versionManager.getVersion(releaseId);
        final RequirementScope<?> scope = requirementScope != null ? requirementScope : testExecutionScopeFactory.createVersionScope(release, environment);
        // A malformed end date also throws IllegalArgumentException here.
        final DateTime to = StringUtils.isBlank(endDate) ? null : DATE_FORMAT.parseDateTime(endDate.trim());
        final String createdFrom = StringUtils.isBlank(startDate) ? null
                : "created >= \"" + DATE_FORMAT.print(DATE_FORMAT.parseDateTime(startDate.trim())) + "\"";
        // An empty query is turned into null so that findRequirements returns no requirements
        // instead of running an unrestricted search.
        final String baseJql = StringUtils.defaultIfEmpty(requirementService.buildRequirementIssuesSearchQuery(project, release,
                null, null, null, null, null, null, to, createdFrom, false, false, false), null);

        final List<RequirementCompletenessBean> rows = new ArrayList<>();
        for (final Issue requirement : findRequirements(baseJql, projectsOf(project), false, null)) {
            // Archived requirements are skipped before their coverage is read, so they are not
            // part of the total row count either.
            if (skipArchived && archivableEntityFilter.isArchived(requirement)) {
                continue;
            }
            final RequirementStatusCount count = cachedRequirementCoverageService.getCoverage(requirement, scope);
            // Unknown results count toward the total but not toward completeness. For example, ok
            // 3, nok 1, not run 0 and unknown 1 give a total of 5 and a completeness of 60.0. A
            // total of 0 gives 0 instead of NaN.
            final int total = count.getOverallOk() + count.getOverallNok() + count.getOverallNotRun() + count.getOverallUnknown();
            rows.add(new RequirementCompletenessBean(requirement.getId(), total, count.getOverallOk(), count.getOverallNok(),
                    count.getOverallNotRun(), total == 0 ? 0d : count.getOverallOk() * 100d / total));
        }
        // The sort field is trimmed and lower-cased before lookup, so only column names that are
        // themselves lower case can match. An unknown or blank field leaves rows in search order.
        final Comparator<RequirementCompletenessBean> order = COMPLETENESS_ORDER.get(StringUtils.lowerCase(StringUtils.trim(sortField)));
        if (order != null) {
            // Any order other than "desc" sorts ascending. The sort is stable, so ties keep the
            // search order.
            rows.sort("desc".equalsIgnoreCase(StringUtils.trim(sortOrder)) ? order.reversed() : order);
        }
        // The total is the number of rows before paging, so the client can compute the page count.
        return new CompletenessData(rows.size(), offset, limit, page(rows, offset, limit));
    }

    @Override
    public CCCDataBean getChartData(final Project project, final RequirementScope requirementScope, final GroupingDescriptor grouping,
                                    final boolean finalStepsAlso, final CoverageFilterCriteria filterCriteria, final boolean onlyWithLinkedTests) {
        return currentChart(findRequirements(criteriaJql(project, filterCriteria), projectsOf(project), finalStepsAlso, null),
                requirementScope, new CoverageChart(grouping, onlyWithLinkedTests));
    }

    /**
     * The JQL is the report's filter and already names the projects; the projects only narrow the
     * requirements to theirs. The filter tab the JQL came from does not change the selection.
     */
    @Override
    public CCCDataBean getChartDataForProjects(final List<Project> projects, final RequirementScope requirementScope,
                                               final GroupingDescriptor grouping, final boolean finalStepsAlso,
                                               final boolean onlyWithLinkedTests, final String startDate, final FilterTab tabFilter) {
        // The startDate argument carries the report's JQL here, not a date. A null one becomes an
        // empty base JQL, so the search still runs; a null base JQL would select nothing.
        return currentChart(findRequirements(StringUtils.defaultString(startDate), projects, finalStepsAlso, null),
                requirementScope, new CoverageChart(grouping, onlyWithLinkedTests));
    }

    @Override
    public CCCDataBean getChartDataByDateRange(final Project project, final RequirementScope scope, final GroupingDescriptor grouping,
                                               final boolean isByValidation, final CoverageFilterCriteria filterCriteria,
                                               final DateTime startDate, final DateTime endDate) {
        return historicalChart(findRequirements(criteriaJql(project, filterCriteria), projectsOf(project), isByValidation, null),
                scope, grouping, startDate, endDate);
    }

    @Override
    public CCCDataBean getChartDataForProjectsByDateRange(final List<Project> projects, final RequirementScope scope,
                                                          final GroupingDescriptor group, final boolean isByValidation,
                                                          final DateTime startDate, final DateTime endDate, final String endDateString,
                                                          final String startDateString, final FilterTab filterString) {
        // The endDateString argument carries the report's JQL, not a date. Null becomes an empty
        // base JQL so the search still runs, as in getChartDataForProjects.
        return historicalChart(findRequirements(StringUtils.defaultString(endDateString), projects, isByValidation, null),
                scope, group, startDate, endDate);
    }

    @Override
    public DataWrapperBean<Map<String, String>> getRequirementsData(final Project project, final RequirementScope executionScope,
                                                                    final Long versionId, final TestEnvironment environment,
                                                                    final String reqStatus, final String savedFilter,
                                                                    final int displayStart, final int displayLength, final String sEcho,
                                                                    final String sorting, final Boolean flattenRequirements) {
        final RequirementScope<?> scope = executionScope != null ? executionScope
                : testExecutionScopeFactory.createVersionScope(versionId == null ? null : versionManager.getVersion(versionId), environment);
        final boolean byFilter = StringUtils.isNotBlank(savedFilter);
        // With a saved filter the project is dropped. The filter alone selects, and the empty
        // project list narrows nothing.
        final Project target = byFilter ? null : project;
        final String baseJql = StringUtils.defaultIfEmpty(requirementService.buildRequirementIssuesSearchQuery(target, null, null,
                null, null, null, null, byFilter ? savedFilter.trim() : null, null, null, false, false, false), null);

        final Map<Issue, RequirementStatus> requirements = new LinkedHashMap<>();
        for (final Issue requirement : findRequirements(baseJql, projectsOf(target), Boolean.TRUE.equals(flattenRequirements), sorting)) {
            final RequirementStatus status = cachedRequirementCoverageService.getCoverage(requirement, scope).getOverallStatus();
            // The status filter matches either the enum name or the label, with exact case, after
            // trimming.
            if (StringUtils.isBlank(reqStatus) || status.name().equals(reqStatus.trim()) || status.getLabel().equals(reqStatus.trim())) {
                requirements.put(requirement, status);
            }
        }

        final List<Map<String, String>> rows = page(new ArrayList<>(requirements.keySet()), displayStart, displayLength).stream()
                .map(requirement -> {
                    final Map<String, String> row = new LinkedHashMap<>();
                    row.put("key", requirement.getKey());
                    row.put("summary", requirement.getSummary());
                    row.put("requirementStatus", requirements.get(requirement).getLabel());
                    row.put("fixVersions", requirement.getFixVersions() == null ? "" : requirement.getFixVersions().stream()
                            .map(Version::getName).collect(Collectors.joining(", ")));
                    return row;
                })
                .collect(Collectors.toList());
        // Both record counts are the number left after the status filter and before paging. A
        // non-numeric sEcho is echoed back as 0.
        return new DataWrapperBean<>(NumberUtils.toInt(sEcho), requirements.size(), requirements.size(), displayLength, displayStart, rows);
    }

    @Override
    public String buildChartKey(final String requirementScope, final String endDate, final String startDate, final String grouping) {
        // the filters may be long; the key must stay short enough to be stored as a setting name
        final String parts = String.join("|", requirementScope, endDate, startDate, grouping);
        // The name-based UUID is deterministic, so the same four values always give the same key.
        // Null parts are joined as the text "null".
        return HISTORICAL_PROGRESS_KEY + ":" + UUID.nameUUIDFromBytes(parts.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The requirement search of the gadget filters; null when no requirement issue type is mapped.
     */
    private String criteriaJql(final Project project, final CoverageFilterCriteria criteria) {
        final String fixVersion = StringUtils.trimToNull(criteria.getFixVersion());
        // Without a project, the first version with that name among all projects is used.
        final Version version = fixVersion == null ? null : project != null ? versionManager.getVersion(project.getId(), fixVersion)
                : versionManager.getVersionsByName(fixVersion).stream().findFirst().orElse(null);
        final ApplicationUser assignee = StringUtils.isBlank(criteria.getAssignee()) ? null
                : UserUtil.getUserByName(criteria.getAssignee().trim()).orElse(null);
        // Components may be given as ids or names, separated by commas. Blank entries are ignored.
        final Set<String> componentIds = Arrays.stream(StringUtils.defaultString(criteria.getComponents()).split(","))
                .map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        // Without a project there are no components to match, so no component filter is applied.
        final List<ProjectComponent> components = project == null || project.getComponents() == null ? Collections.emptyList()
                : project.getComponents().stream()
                .filter(component -> componentIds.contains(String.valueOf(component.getId())) || componentIds.contains(component.getName()))
                .collect(Collectors.toList());

        return StringUtils.defaultIfEmpty(requirementService.buildRequirementIssuesSearchQuery(project, version,
                StringUtils.trimToNull(criteria.getStatus()),
                criteria.getResolution() == null ? null : resolutionManager.getResolution(String.valueOf(criteria.getResolution())),
                assignee, components, criteria.getContains(), StringUtils.trimToNull(criteria.getSavedFilter()), null, null,
                criteria.isIncludePreviousVersions(), false, false), null);
    }

    /**
     * The top-level requirements of the projects (all requirement projects when none) that the base
     * JQL selects, in the JQL order given as field and direction (ignored without a field); when
     * flattened, each is followed by its sub-requirements. A blank base JQL selects them all, a null
     * one none.
     */
    private List<Issue> findRequirements(final String baseJql, final List<Project> projects, final boolean flatten, final String orderBy) {
        final String jql = baseJql == null ? null
                : requirementJQLFactory.buildJql(baseJql, new JqlFilterCriteria().withDefaults().withProjects(projects));
        if (StringUtils.isBlank(jql)) {
            return Collections.emptyList();
        }
        final String order = StringUtils.trimToEmpty(orderBy);
        // A bare "asc" or "desc" has no field to sort by, so no ORDER BY clause is appended. Any
        // other value is appended as given.
        final List<Long> ids = requirementService.lazySearchRequirementIssueIds(
                order.isEmpty() || order.matches("(?i)asc|desc") ? jql : jql + " ORDER BY " + order);
        logger.debug("Found {} requirements for the coverage chart with {}", ids.size(), jql);

        // The insertion order gives each requirement the position where it is first met, and a
        // duplicate is dropped. For example, ids [1, 2] where 1 has sub-requirements [2, 3] give
        // [1, 2, 3], so 2 is counted once.
        final Set<Long> selected = new LinkedHashSet<>();
        for (final Long id : ids) {
            selected.add(id);
            if (flatten) {
                selected.addAll(requirementService.getAllLevelSubRequirements(id));
            }
        }
        // Ids whose issue cannot be loaded are left out instead of failing the chart.
        return selected.stream().map(issueManager::getIssueObject).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private CoverageChart currentChart(final List<Issue> requirements, final RequirementScope<?> scope, final CoverageChart chart) {
        // Without a scope every test execution counts.
        final RequirementScope<?> target = scope != null ? scope : testExecutionScopeFactory.createGlobalScope();
        for (final Issue requirement : requirements) {
            chart.add(null, requirement.getKey(), groupValues(requirement, chart.getGrouping()),
                    cachedRequirementCoverageService.getCoverage(requirement, target).getOverallStatus());
        }
        return chart;
    }

    /**
     * For each day up to today, the requirements created by the end of the day with the status they
     * had then (now, for today).
     */
    private CoverageChart historicalChart(final List<Issue> requirements, final RequirementScope<?> scope,
                                          final GroupingDescriptor grouping, final DateTime startDate, final DateTime endDate) {
        final RequirementScope<?> target = scope != null ? scope : testExecutionScopeFactory.createGlobalScope();
        // Date range charts never list requirement keys.
        final CoverageChart chart = new CoverageChart(grouping, false);
        final Map<Issue, List<String>> groups = new LinkedHashMap<>();
        // Group values are computed once per requirement, not once per day, so every day uses the
        // same grouping.
        requirements.forEach(requirement -> groups.put(requirement, groupValues(requirement, grouping)));

        final DateTime now = DateTime.now();
        // The last day is capped at today. A start date after that day yields a chart with no
        // entries.
        final LocalDate last = endDate.toLocalDate().isAfter(now.toLocalDate()) ? now.toLocalDate() : endDate.toLocalDate();
        // The historic service is closed when the loop ends, even if it throws. Coverage is
        // preloaded once for all requirements before the per-day lookups.
        try (HistoricRequirementCoverageService history = historicRequirementCoverageServiceFactory.create()) {
            history.preloadCoverage(requirements);
            for (LocalDate day = startDate.toLocalDate(); !day.isAfter(last); day = day.plusDays(1)) {
                // A day ends at the start of the next day. For today the moment is now, so the
                // count never looks ahead of the present.
                final DateTime endOfDay = day.plusDays(1).toDateTimeAtStartOfDay();
                final DateTime time = endOfDay.isAfter(now) ? now : endOfDay;
                for (final Map.Entry<Issue, List<String>> requirement : groups.entrySet()) {
                    // The creation time must be strictly before that moment. A requirement with no
                    // creation time counts on every day.
                    if (requirement.getKey().getCreated() == null || requirement.getKey().getCreated().getTime() < time.getMillis()) {
                        chart.add(DATE_FORMAT.print(day), requirement.getKey().getKey(), requirement.getValue(),
                                history.getRequirementStatus(requirement.getKey(), target, time));
                    }
                }
            }
        }
        return chart;
    }

    /**
     * The names of the requirement's values in the grouping field; a requirement with several values
     * (components, versions, labels) is in each of their groups.
     */
    private List<String> groupValues(final Issue requirement, final GroupingDescriptor grouping) {
        Object value = null;
        if (grouping != null && grouping.isCustom()) {
            final CustomField field = customFieldManager.getCustomFieldObject(grouping.getId());
            value = field == null ? null : requirement.getCustomFieldValue(field);
        } else if (grouping != null) {
            // An unknown field id leaves the value null, which puts every requirement in the
            // NO_VALUE group.
            switch (StringUtils.defaultString(grouping.getId())) {
            case "issuetype":
                value = requirement.getIssueType();
                break;
            case "status":
                value = requirement.getStatus();
                break;
            case "priority":
                value = requirement.getPriority();
                break;
            case "components":
                value = requirement.getComponents();
                break;
            case "fixVersions":
                value = requirement.getFixVersions();
                break;
            case "labels":
                value = requirement.getLabels();
                break;
            case "assignee":
                value = requirement.getAssignee();
                break;
            case "reporter":
                value = requirement.getReporter();
                break;
            default:
                break;
            }
        }
        // A map value contributes its values. A single value becomes a one-element list, and null
        // then falls to NO_VALUE.
        final Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Map ? ((Map<?, ?>) value).values() : Collections.singletonList(value);
        // Duplicates are removed, so a requirement is counted once per group even when two of its
        // values share a name.
        final List<String> names = values.stream().filter(Objects::nonNull).map(RequirementChartDataProviderImpl::nameOf)
                .distinct().collect(Collectors.toList());
        return names.isEmpty() ? Collections.singletonList(NO_VALUE) : names;
    }

    private static String nameOf(final Object value) {
        if (value instanceof IssueConstant) {
            return ((IssueConstant) value).getName();
        } else if (value instanceof ProjectComponent) {
            return ((ProjectComponent) value).getName();
        } else if (value instanceof Version) {
            return ((Version) value).getName();
        } else if (value instanceof Label) {
            return ((Label) value).getLabel();
        } else if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getDisplayName();
        } else if (value instanceof Option) {
            return ((Option) value).getValue();
        }
        // Any other value, such as a text or number custom field, is grouped by its string form.
        return String.valueOf(value);
    }

    private static List<Project> projectsOf(final Project project) {
        return project == null ? Collections.emptyList() : Collections.singletonList(project);
    }

    /**
     * The rows from offset on, at most limit of them (all when limit is not positive).
     */
    private static <T> List<T> page(final List<T> rows, final int offset, final int limit) {
        // The offset is clamped into 0..size, so a negative or too-large offset gives the first
        // row or an empty page.
        final int from = Math.min(Math.max(offset, 0), rows.size());
        // The sum is done in long so that a large limit cannot overflow. For example, 10 rows,
        // offset 8 and limit 5 give rows 8 and 9.
        final int to = limit > 0 ? (int) Math.min((long) from + limit, rows.size()) : rows.size();
        // The page is copied so the result does not stay a view of the full list.
        return new ArrayList<>(rows.subList(from, to));
    }

    /**
     * The data of a coverage chart: for each group value of the grouping field (and each day, in the
     * date range charts), the number of requirements in each requirement status.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CoverageChart extends CCCDataBean {

        @XmlElement
        private GroupingDescriptor grouping;

        /**
         * Every status is listed even when no requirement has it, so the client can draw a full
         * legend.
         */
        @XmlElement
        private List<StatusLegend> statuses = Arrays.stream(RequirementStatus.values()).map(StatusLegend::new).collect(Collectors.toList());

        @XmlElement
        private List<ChartEntry> entries = new ArrayList<>();

        /**
         * This field is not serialized; it only decides whether new entries collect requirement
         * keys.
         */
        @XmlTransient
        private transient boolean withDetails;

        @XmlTransient
        private final transient Map<String, ChartEntry> entriesByKey = new LinkedHashMap<>();

        /**
         * JAXB needs a no-argument constructor to create the object when reading.
         */
        private CoverageChart() {
        }

        /**
         * With details, each entry also lists the keys of its requirements.
         */
        CoverageChart(final GroupingDescriptor grouping, final boolean withDetails) {
            this.grouping = grouping;
            this.withDetails = withDetails;
        }

        void add(final String day, final String requirementKey, final List<String> groups, final RequirementStatus status) {
            for (final String group : groups) {
                // Entries are keyed by day and group and kept in first-seen order. The current
                // charts have a null day, so their keys read "null" and a newline.
                entriesByKey.computeIfAbsent(day + "\n" + group, key -> {
                    final ChartEntry entry = new ChartEntry(day, group, withDetails);
                    entries.add(entry);
                    return entry;
                }).add(requirementKey, status);
            }
        }

        public GroupingDescriptor getGrouping() {
            return grouping;
        }

        public List<StatusLegend> getStatuses() {
            return statuses;
        }

        public List<ChartEntry> getEntries() {
            return entries;
        }
    }

    /**
     * A requirement status as the charts show it.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StatusLegend {

        @XmlElement
        private String name;

        @XmlElement
        private String label;

        @XmlElement
        private String color;

        /**
         * JAXB needs a no-argument constructor to create the object when reading.
         */
        private StatusLegend() {
        }

        StatusLegend(final RequirementStatus status) {
            this.name = status.name();
            this.label = status.getLabel();
            this.color = status.getColor();
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * The requirements of one group (on one day, null in the current charts) per status name.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ChartEntry {

        @XmlElement
        private String day;

        @XmlElement
        private String group;

        @XmlElement
        private Map<String, Integer> counts = new LinkedHashMap<>();

        @XmlElement
        private int total;

        /**
         * The requirement keys per status name, only in charts with details (null otherwise).
         */
        @XmlElement
        private Map<String, List<String>> requirements;

        /**
         * JAXB needs a no-argument constructor to create the object when reading.
         */
        private ChartEntry() {
        }

        ChartEntry(final String day, final String group, final boolean withDetails) {
            this.day = day;
            this.group = group;
            this.requirements = withDetails ? new LinkedHashMap<>() : null;
            // Every status starts at 0, in enum order, so each entry reports all statuses.
            Arrays.stream(RequirementStatus.values()).forEach(status -> counts.put(status.name(), 0));
        }

        void add(final String requirementKey, final RequirementStatus status) {
            counts.merge(status.name(), 1, Integer::sum);
            // A requirement in several groups adds to the total of each of their entries.
            total++;
            if (requirements != null) {
                requirements.computeIfAbsent(status.name(), name -> new ArrayList<>()).add(requirementKey);
            }
        }

        public String getDay() {
            return day;
        }

        public String getGroup() {
            return group;
        }

        public Map<String, Integer> getCounts() {
            return counts;
        }

        public int getTotal() {
            return total;
        }

        public Map<String, List<String>> getRequirements() {
            return requirements;
        }
    }

    /**
     * One page of the requirement completeness rows, with the number of rows in all pages.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CompletenessData extends GadgetRequirementCompletenessDataBean {

        @XmlElement
        private int total;

        @XmlElement
        private int offset;

        @XmlElement
        private int limit;

        @XmlElement
        private List<RequirementCompletenessBean> requirements;

        /**
         * JAXB needs a no-argument constructor to create the object when reading.
         */
        private CompletenessData() {
        }

        CompletenessData(final int total, final int offset, final int limit, final List<RequirementCompletenessBean> requirements) {
            this.total = total;
            this.offset = offset;
            this.limit = limit;
            this.requirements = requirements;
        }

        public int getTotal() {
            return total;
        }

        public int getOffset() {
            return offset;
        }

        public int getLimit() {
            return limit;
        }

        public List<RequirementCompletenessBean> getRequirements() {
            return requirements;
        }
    }
}
