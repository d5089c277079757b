package com.soldara.raven.configuration.impl;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.opensymphony.module.propertyset.PropertySet;
import com.soldara.raven.activity.ComponentSource;
import com.soldara.raven.activity.DefectEnvironmentStrategy;
import com.soldara.raven.activity.DefectLabelStrategy;
import com.soldara.raven.beans.ProjectRoleBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.configuration.activecontextware.config.ConfigStringValue;
import com.soldara.raven.configuration.activecontextware.config.LinkSettings;
import com.soldara.raven.configuration.activecontextware.config.SubRequirementConfig;
import com.soldara.raven.configuration.activecontextware.settings.ContextAwareSettings;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestSetAnalysisVersion;
import com.soldara.raven.requirement.RequirementCoverageStrategy;
import com.soldara.raven.requirement.RequirementStatusStrategy;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.RavenProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.configuration.RavenConfigurationKey.*;

/**
 * The settings kept in the plug-in's stored properties ({@link RavenProperties}), read through an in-memory copy, and
 * resolved against the host's link types, statuses, groups and roles.
 * A project's value of a context-aware setting is stored under the global key followed by ".project.&lt;id&gt;" and
 * is in force while the project's own settings are enabled; otherwise the global value is.
 */
public class RavenConfigurationImpl implements RavenConfiguration, RavenConfigurationService
{
    private static final Logger LOG = LoggerFactory.getLogger(RavenConfigurationImpl.class);

    /**
     * Text longer than this is stored as TEXT rather than STRING, so a 256-character value already
     * goes as TEXT.
     */
    private static final int MAX_STRING_LENGTH = 255;
    /**
     * Stored per project, as "project-settings.enabled.project.<id>". inForce picks a project's
     * own values only while this flag is true.
     */
    private static final String PROJECT_SETTINGS_ENABLED = "project-settings.enabled";
    /**
     * Per project, like PROJECT_SETTINGS_ENABLED, but inForce never consults it.
     */
    private static final String PROJECT_COLUMN_LAYOUT_ENABLED = "default-column-layout.project-enabled";
    /**
     * Read and written under the context's own key only, so a project's bypass never falls back to
     * the global one.
     */
    private static final String BYPASS_ENABLED = "project-settings.bypass";
    /**
     * A prefix, not a whole key. Each chart progress value is kept under this prefix followed by
     * the caller's value.
     */
    private static final String CHART_PROGRESS = "requirement-coverage.historic-chart.progress.";
    private static final String ALTERNATIVE_TESTS_LINK_NAME = "tests-issuelink.alternative-name";
    /**
     * The same key as TESTRUN_STATUS_CF_VERSION. The analysis group, the default test analysis
     * version and the test run status version are therefore one stored value.
     */
    private static final String ANALYSIS_GROUP = TESTRUN_STATUS_CF_VERSION.getKey();
    /**
     * The same key as TESTSET_STATUS_CF_VERSION, so the test set analysis version and the test set
     * status version are one value.
     */
    private static final String TESTSET_ANALYSIS_VERSION = TESTSET_STATUS_CF_VERSION.getKey();
    private static final String DAILY_REPORT_DAYS = "daily-report.days";
    private static final String ISSUE_TYPE_MAPPING = "issue-type-mapping";
    private static final String MAX_REPORT_RESULTS = "report-max-results.value";
    private static final String REQUIREMENT_LIST_MAX_RESULTS = "requirement-list-max-results.value";
    /**
     * The same key as REQUIREMENT_STATUS_CF_VERSIONS: getRequirementStatusStrategy and
     * getRequirementStatusVersions read the same value.
     */
    private static final String REQUIREMENT_STATUS_STRATEGY = REQUIREMENT_STATUS_CF_VERSIONS.getKey();
    private static final String ACTIVE_ONLY = "requirement-coverage.active-only";
    private static final String AUTOMATED_TESTS_EXECUTION_DISABLED = "automated-tests-execution.disabled";
    private static final String CACHED_COVERAGE = "requirement-coverage.cached";
    private static final String EXAMPLES_READONLY = "examples.readonly";
    private static final String PAIR_IN_SEPARATE_VERSIONS = "requirement-coverage.pair-in-separate-versions";
    private static final String REQUIREMENT_STATUS_READONLY = "requirement-status.readonly";
    private static final String STATUS_ENVIRONMENT_DEPENDENT = "requirement-coverage.environment-dependent";
    private static final String STATUS_VERSION_DEPENDENT = "requirement-coverage.version-dependent";
    private static final String STATUS_MERGING = "status-merging.enabled";
    private static final String STATUS_RECALCULATION = "status-recalculation.enabled";
    private static final String STEP_STATUS_SYNC = "step-status-sync.enabled";
    private static final String USE_TESTRUN_STATUS_FOR_REQUIREMENTS = "requirement-coverage.use-testrun-status";
    /**
     * Appended with a project id to a global key to form that project's key. For example,
     * "examples.readonly" in project 10000 becomes "examples.readonly.project.10000".
     */
    private static final String PROJECT_SUFFIX = ".project.";
    private static final String ARCHIVING_AGE_DAYS = "test-execution-archiving.age-days";
    private static final String ARCHIVER_USER_KEY = "test-execution-archiving.user-key";
    private static final String ARCHIVING_LAST_RUN = "test-execution-archiving.last-run";
    private static final String TESTSET_ISSUELINK_ID = "testset-issuelink.id";
    private static final String TEST_ISSUE_STATUSES = "requirement-coverage.test-issue-statuses";
    private static final String TEST_REPOSITORY_ORDER = "test-repository.order.enabled";
    private static final String TEST_VERSIONING = "test-versioning.enabled";

    /**
     * Defaults the code names; every other setting is unset (false, empty, 0 or none) until stored.
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    /**
     * Settings that {@link RavenConfigurationKey} reads as TEXT whatever their length.
     */
    private static final Set<String> TEXT_KEYS = Collections.singleton(REQUIREMENT_PROJECTS.getKey());

    static {
        // Strategies are stored by enum name. The context settings read them back ignoring case.
        DEFAULTS.put(DEFECT_ENVIRONMENT_DEFAULT_VALUE_STRATEGY.getKey(), DefectEnvironmentStrategy.NONE.name());
        DEFAULTS.put(DEFECT_LABEL_DEFAULT_VALUE_STRATEGY.getKey(), DefectLabelStrategy.NONE.name());
        DEFAULTS.put(DEFECT_COMPONENT_DEFAULT_VALUE_STRATEGY.getKey(), ComponentSource.NONE.name());
        // "none": no workflow transition of the Test Execution before or after its runs are executed.
        DEFAULTS.put(WORKFLOW_INPROGRESS_STATUS.getKey(), "none");
        DEFAULTS.put(WORKFLOW_RESOLVED_STATUS.getKey(), "none");
        // No version: a status over all runs, what the readers fall back to for a value they cannot read.
        DEFAULTS.put(TESTRUN_STATUS_CF_VERSION.getKey(), AnalysisGroup.NO_VERSION.name());
        DEFAULTS.put(TESTSET_STATUS_CF_VERSION.getKey(), TestSetAnalysisVersion.NO_VERSION.name());
        // The Requirement Status field reads its versions by this strategy with no fallback of its own.
        DEFAULTS.put(REQUIREMENT_STATUS_STRATEGY, RequirementStatusStrategy.UNRELEASED.name());
    }

    private final StatusManager statusManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final GroupManager groupManager;
    private final ProjectRoleManager projectRoleManager;
    private final TestStatusManager testStatusManager;

    /**
     * The cache of stored values by key. An empty Optional marks a key that was read or written
     * with no value, so its default (or null) comes back without going to the store again.
     * loadSettings and markChanged clear it.
     */
    private final Map<String, Optional<Object>> values = new ConcurrentHashMap<>();

    /**
     * The managers resolve stored ids and names into host objects each time a value is read.
     */
    public RavenConfigurationImpl(StatusManager statusManager, IssueLinkTypeManager issueLinkTypeManager,
            GroupManager groupManager, ProjectRoleManager projectRoleManager, TestStatusManager testStatusManager)
    {
        this.statusManager = statusManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.testStatusManager = testStatusManager;
    }

    private static PropertySet store()
    {
        return RavenProperties.getPropertySet();
    }

    private Object read(String key)
    {
        // A cached entry wins; a key never read before is fetched from the store once. An absent
        // value gives its default from DEFAULTS, or null. Project keys never have a default, and
        // inForce relies on that to tell a stored value from an unset one.
        return values.computeIfAbsent(key, k -> Optional.ofNullable(store().exists(k) ? stored(store(), k) : null))
                .orElseGet(() -> DEFAULTS.get(key));
    }

    /**
     * The stored value of the key, read by the type it was stored with (a property set gives a value of another
     * type than asked for no value).
     */
    private static Object stored(PropertySet store, String key)
    {
        // Any stored type not listed here is read with getObject.
        switch (store.getType(key)) {
            case PropertySet.BOOLEAN:
                return store.getBoolean(key);
            case PropertySet.INT:
                return store.getInt(key);
            case PropertySet.LONG:
                return store.getLong(key);
            case PropertySet.DOUBLE:
                return store.getDouble(key);
            case PropertySet.STRING:
                return store.getString(key);
            case PropertySet.TEXT:
                return store.getText(key);
            default:
                return store.getObject(key);
        }
    }

    /**
     * Stores the value and updates the cache together, so later reads see it without a reload.
     * Booleans, Integers and Longs keep their types; anything else that is non-null is stored as
     * its toString text. A null value removes the key, after which reads give the default, if
     * there is one.
     */
    private void write(String key, Object value)
    {
        PropertySet store = store();
        // Null falls into STRING here but is never stored; for null, the type only matters to the
        // removal test below.
        int type = value instanceof Boolean ? PropertySet.BOOLEAN : value instanceof Integer ? PropertySet.INT
                : value instanceof Long ? PropertySet.LONG
                : value != null && (TEXT_KEYS.contains(key) || value.toString().length() > MAX_STRING_LENGTH) ? PropertySet.TEXT
                : PropertySet.STRING;
        // A stored value of another type is removed first, so the new value is kept under its own
        // type. Null removes the key outright.
        if (store.exists(key) && (value == null || store.getType(key) != type)) {
            store.remove(key);
        }
        if (value instanceof Boolean) {
            store.setBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            store.setInt(key, (Integer) value);
        } else if (value instanceof Long) {
            store.setLong(key, (Long) value);
        } else if (value != null && type == PropertySet.TEXT) {
            store.setText(key, value.toString());
        } else if (value != null) {
            store.setString(key, value.toString());
        }
        // The cache keeps the object as given. A value stored as its text, such as a Double, reads
        // back as that object until the cache is cleared, and as text afterwards.
        values.put(key, Optional.ofNullable(value));
    }

    /**
     * A stored Boolean is used as is. Any other value is true only for the text "true" in any
     * case, with surrounding spaces ignored. An unset key is false.
     */
    private boolean bool(String key)
    {
        Object value = read(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * A whole number, or null when the key is unset or the value is not plain digits. " 42 " gives
     * 42, while "-1", "4.5" and "" give null. A stored Double is truncated, so 4.5 becomes 4.
     */
    private Long number(String key)
    {
        Object value = read(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? null : value.toString().trim();
        return StringUtils.isNumeric(text) && !text.isEmpty() ? Long.valueOf(text) : null;
    }

    /**
     * Null when the key is unset or unreadable, unlike num, which gives 0.
     */
    private Integer integer(String key)
    {
        Long value = number(key);
        return value == null ? null : value.intValue();
    }

    /**
     * 0 when the key is unset or unreadable, so callers cannot tell an unset value from a stored
     * 0.
     */
    private int num(String key)
    {
        Long value = number(key);
        return value == null ? 0 : value.intValue();
    }

    /**
     * A limit; one never set does not limit.
     */
    private int limit(String key)
    {
        // An unset or non-numeric value reads as Integer.MAX_VALUE. A stored 0 is a limit of 0,
        // not the absence of a limit.
        Long value = number(key);
        return value == null ? Integer.MAX_VALUE : value.intValue();
    }

    private String str(String key)
    {
        // The stored value or its default as text, or null when neither exists. Lists stored as
        // JSON come back as their raw JSON text.
        Object value = read(key);
        return value == null ? null : value.toString();
    }

    private Optional<String> text(String key)
    {
        // Blank text counts as unset here, unlike in str.
        return Optional.ofNullable(str(key)).filter(StringUtils::isNotBlank);
    }

    private static String key(ActiveContext context, String key)
    {
        // A null or global context gives the key unchanged. A project context appends ".project."
        // and the project id, so "examples.readonly" becomes "examples.readonly.project.10000".
        return context == null || context.isGlobal() ? key : key + PROJECT_SUFFIX + context.getProjectId();
    }

    private static String key(ActiveContext context, RavenConfigurationKey key)
    {
        return key(context, key.getKey());
    }

    /**
     * The key whose value is in force in the context: the project's while its settings are enabled and it stored one.
     */
    private String inForce(ActiveContext context, RavenConfigurationKey key)
    {
        String projectKey = key(context, key);
        // The enabled flag is checked before the project's value. A disabled project's stored
        // values therefore stay in the store but are ignored, and enabling the project again
        // brings them back into force.
        return context != null && context.isProject() && isProjectConfigured(context.getProjectId())
                && read(projectKey) != null ? projectKey : key.getKey();
    }

    private boolean bool(ActiveContext context, RavenConfigurationKey key)
    {
        return bool(inForce(context, key));
    }

    private ConfigStringValue value(ActiveContext context, RavenConfigurationKey key)
    {
        // The text is wrapped even when it is null, so for an unset setting callers get an object
        // whose isNone is true.
        return new ConfigStringValue(str(inForce(context, key)));
    }

    private void put(RavenConfigurationKey key, Object value)
    {
        // Always writes the global key, whatever project contexts exist.
        write(key.getKey(), value);
    }

    private void set(ActiveContext context, RavenConfigurationKey key, Object value)
    {
        // Writes only the context's own key. With a project context, the value is used only while
        // that project's settings are enabled. Writing null removes the project's value, so the
        // global value is in force again.
        write(key(context, key), value);
    }

    /**
     * The entries of a list setting: a JSON array, or a comma-separated text as the forms send it.
     */
    private List<String> list(String key)
    {
        String stored = str(key);
        List<String> entries = new ArrayList<>();
        // An unset or blank value gives an empty list that callers may modify.
        if (StringUtils.isBlank(stored)) {
            return entries;
        }
        // A leading "[" after any spaces selects the JSON form.
        if (stored.trim().startsWith("[")) {
            try {
                JsonArray array = JsonParser.parseString(stored).getAsJsonArray();
                for (JsonElement element : array) {
                    // JSON nulls are skipped. Numbers and booleans come back as their text, so [1,
                    // true] gives "1" and "true".
                    if (!element.isJsonNull()) {
                        entries.add(element.getAsString());
                    }
                }
                return entries;
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                LOG.error("Invalid list in setting '{}'", key, e);
                return entries;
            }
        }
        // The comma form is trimmed and blanks are dropped: " a, ,b" gives [a, b].
        for (String entry : StringUtils.split(stored, ',')) {
            if (StringUtils.isNotBlank(entry)) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    /**
     * Stores the entries as a JSON array, as {@link RavenConfigurationKey} reads list settings; true when it changed.
     */
    private boolean writeList(String key, List<String> entries)
    {
        // The old list is read before writing, in whichever form is stored. The comma text "1,2"
        // and the JSON ["1","2"] are therefore equal and report no change, though the value is
        // stored again as JSON. Order counts: [2,1] after [1,2] is a change.
        List<String> previous = list(key);
        // Always written, even when unchanged, which turns an older comma-separated value into
        // JSON.
        write(key, new Gson().toJson(entries));
        return !previous.equals(entries);
    }

    /**
     * The same splitting as the comma form of list, for the text the forms send. Null gives an
     * empty list.
     */
    private static List<String> split(String value)
    {
        List<String> entries = new ArrayList<>();
        for (String entry : StringUtils.split(StringUtils.defaultString(value), ',')) {
            if (StringUtils.isNotBlank(entry)) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    private boolean writeIds(String key, String value)
    {
        return writeList(key, split(value));
    }

    private boolean writeText(String key, String value)
    {
        // Compared with the value read before writing, defaults included. Saving the default of an
        // unset key stores it but reports no change.
        boolean changed = !Objects.equals(str(key), value);
        write(key, value);
        return changed;
    }

    private List<Status> statuses(String key)
    {
        // Ids unknown to Jira are dropped silently here, whereas StatusIdListParser fails on them.
        // The order follows the stored list.
        return list(key).stream().map(statusManager::getStatus).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<Status> statuses(ActiveContext context, RavenConfigurationKey key)
    {
        return statuses(inForce(context, key));
    }

    private void setStatuses(ActiveContext context, RavenConfigurationKey key, List<Status> statuses)
    {
        // Statuses without an id are left out. The new list replaces the context's previous one as
        // a whole.
        writeList(key(context, key), statuses.stream().map(Status::getId).filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    private List<Group> groups(RavenConfigurationKey key)
    {
        // Stored names that match no group are dropped.
        return list(key.getKey()).stream().map(groupManager::getGroup).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<ProjectRoleBean> roles(RavenConfigurationKey key)
    {
        List<String> ids = list(key.getKey());
        // The result follows the order of the host's project roles, not the stored order. Ids are
        // compared as text, so a stored "010" never matches role 10.
        return projectRoleManager.getProjectRoles().stream().filter(role -> ids.contains(String.valueOf(role.getId())))
                .map(ProjectRoleBean::new).collect(Collectors.toList());
    }

    private List<TestRunStatus> testRunStatuses(RavenConfigurationKey key)
    {
        // Ids that are not plain digits, or that name no test run status, are skipped.
        return list(key.getKey()).stream().filter(StringUtils::isNumeric).map(id -> testStatusManager.getStatus(Integer.parseInt(id)))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<IssueLinkType> linkTypes(RavenConfigurationKey idKey, RavenConfigurationKey nameKey)
    {
        // A stored id wins when it names an existing link type. Otherwise the name is looked up,
        // which may give several link types or none. With no valid id and a blank name, the result
        // is an empty list.
        Long id = number(idKey.getKey());
        IssueLinkType byId = id == null ? null : issueLinkTypeManager.getIssueLinkType(id);
        if (byId != null) {
            return Collections.singletonList(byId);
        }
        return text(nameKey.getKey()).map(name -> (List<IssueLinkType>) new ArrayList<>(issueLinkTypeManager.getIssueLinkTypesByName(name)))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public void loadSettings()
    {
        // The cache is cleared before refilling, so keys removed from the store stop answering
        // from it. A read that runs during the reload fetches its key from the store.
        values.clear();
        PropertySet store = store();
        for (Object key : store.getKeys()) {
            values.put((String) key, Optional.ofNullable(stored(store, (String) key)));
        }
        LOG.debug("Loaded {} settings", values.size());
    }

    @Override
    public void initDefaults()
    {
        // Only keys absent from the store are written, so stored values are kept even when they
        // differ from the default. Running this again changes nothing.
        DEFAULTS.forEach((key, value) -> {
            if (!store().exists(key)) {
                write(key, value);
            }
        });
    }

    @Override
    public void markChanged()
    {
        // Drops the cache only, so the next read of each key goes to the store. This is needed
        // only after the store was changed other than through write, which keeps the cache current
        // itself.
        values.clear();
    }

    @Override
    public ContextAwareSettings getContextAwareSettings(ActiveContext context)
    {
        // A new view on every call. It holds no values and reads through the cache in each getter,
        // so later writes show at once. A null context is read as global.
        return new Settings(context);
    }

    /**
     * The getters and setters without a context use the global key only, even for settings a
     * project can override. The context forms and Settings resolve the value in force.
     */
    @Override public boolean canEditTestRunDates() { return bool(CAN_EDIT_TEST_RUN_DATES.getKey()); }
    @Override public boolean canExecuteTestRunInline() { return bool(CAN_EXECUTE_TEST_RUN_INLINE.getKey()); }
    @Override public boolean canSetFinalTestRunStatus() { return bool(CAN_SET_FINAL_TEST_RUN_STATUS.getKey()); }
    @Override public boolean canSetTimeTrackingValue() { return bool(CAN_SET_TIME_TRACKING_VALUE.getKey()); }
    @Override public Optional<String> getAlternativeTestsLinkTypeName() { return text(ALTERNATIVE_TESTS_LINK_NAME); }

    @Override
    public Pair<Boolean, Number> getChartProgress(String value)
    {
        // The flag tells a stored 0 from an unset value; both give 0 as the number.
        Long progress = number(CHART_PROGRESS + value);
        return Pair.of(progress != null, progress == null ? 0 : progress);
    }

    @Override
    public void removeChartProgress(String value)
    {
        // Null removes the key from the store and caches it as unset.
        write(CHART_PROGRESS + value, null);
    }

    @Override public String getCucumberExportFeatureName() { return str(CUCUMBER_EXPORT_FEATURE_NAME.getKey()); }
    @Override public String getCucumberExportLanguage() { return str(CUCUMBER_EXPORT_DEFAULT_ENVIRONMENT_LANGUAGE.getKey()); }
    @Override public String getCucumberPreConditionPrefix() { return str(CUCUMBER_EXPORT_PRECOND_LABEL_PREFIX.getKey()); }
    @Override public String getCucumberRequirementPrefix() { return str(CUCUMBER_EXPORT_REQ_LABEL_PREFIX.getKey()); }
    @Override public String getCucumberTestPlanPrefix() { return str(CUCUMBER_EXPORT_TESTPLAN_LABEL_PREFIX.getKey()); }
    @Override public String getCucumberTestPrefix() { return str(CUCUMBER_EXPORT_TEST_LABEL_PREFIX.getKey()); }
    @Override public String getCucumberTestSetPrefix() { return str(CUCUMBER_EXPORT_TESTSET_LABEL_PREFIX.getKey()); }
    @Override public String getCustomRelationInward() { return str(SUB_REQUIREMENT_LINK_CHILD_NAME.getKey()); }
    @Override public String getCustomRelationName() { return str(SUB_REQUIREMENT_LINK_TYPE.getKey()); }
    @Override public String getCustomRelationOutward() { return str(SUB_REQUIREMENT_LINK_PARENT_NAME.getKey()); }
    @Override public int getDailyReportDays() { return num(DAILY_REPORT_DAYS); }
    @Override public String getDefaultAnalysisGroup() { return str(ANALYSIS_GROUP); }
    /**
     * getDefaultChartDays, getDefaultHistoricalDays and getRequirementCoverageHistoricDays all
     * read one key, and unset is 0 for each.
     */
    @Override public int getDefaultChartDays() { return num(REQ_COVERAGE_HISTORIC_DAYS.getKey()); }
    @Override public int getDefaultHistoricalDays() { return num(REQ_COVERAGE_HISTORIC_DAYS.getKey()); }
    @Override public String getDefaultTestAnalysisVersion() { return str(ANALYSIS_GROUP); }
    @Override public String getDefaultTestSetAnalysisVersion() { return str(TESTSET_ANALYSIS_VERSION); }
    @Override public String getDefectComponentDefaultValueStrategy() { return str(DEFECT_COMPONENT_DEFAULT_VALUE_STRATEGY.getKey()); }
    @Override public String getDefectComponentsSource() { return getDefectComponentDefaultValueStrategy(); }
    @Override public String getDefectEnvironmentDefaultValueStrategy() { return str(DEFECT_ENVIRONMENT_DEFAULT_VALUE_STRATEGY.getKey()); }
    @Override public String getDefectEnvironmentSource() { return getDefectEnvironmentDefaultValueStrategy(); }
    @Override public String getDefectLabelDefaultValueStrategy() { return str(DEFECT_LABEL_DEFAULT_VALUE_STRATEGY.getKey()); }
    @Override public String getDefectLabelsSource() { return getDefectLabelDefaultValueStrategy(); }
    @Override public Optional<String> getDefectRelationshipName() { return getDefectLinkRelationship(); }
    /**
     * Null when unset, while getMaxNumberOfExportIssues reads the same key as no limit.
     */
    @Override public Integer getDocGenBulkExportIssuesLimit() { return integer(DOCGEN_BULK_ISSUES_LIMIT.getKey()); }
    @Override public String getDynamicTestPlanCronExpression() { return str(UPDATER_SERVICE_CRON_EXPRESSION.getKey()); }
    @Override public String getGherkinLanguage() { return getCucumberExportLanguage(); }
    @Override public String getIssueTypeMapping() { return str(ISSUE_TYPE_MAPPING); }
    /**
     * Gives the value in force for the context, unlike getSubRequirementsLinkType and the other
     * getters without a context, which read only the global value.
     */
    @Override public ConfigStringValue getLinkTypeConfig(ActiveContext context) { return value(context, SUB_REQUIREMENT_LINK_TYPE); }
    /**
     * Null when unset. getMaximumBulk reads the same key as Integer.MAX_VALUE instead.
     */
    @Override public Integer getMaxBulkByRequest() { return integer(API_MAX_BULK.getKey()); }
    /**
     * Three getters read the one maximum-days key, and unset is 0 for all of them.
     */
    @Override public int getMaxChartDays() { return num(REQ_COVERAGE_HISTORIC_MAX_DAYS.getKey()); }
    @Override public int getMaxHistoricalDays() { return num(REQ_COVERAGE_HISTORIC_MAX_DAYS.getKey()); }
    @Override public Integer getMaxParameterValueSize() { return integer(MAX_PARAMETER_VALUE_SIZE.getKey()); }
    /**
     * Never null despite the Integer type: an unset value gives Integer.MAX_VALUE.
     */
    @Override public Integer getMaxReportResults() { return limit(MAX_REPORT_RESULTS); }
    @Override public int getMaxRequirementCoverageHistoricDays() { return num(REQ_COVERAGE_HISTORIC_MAX_DAYS.getKey()); }
    @Override public Integer getMaxRequirementsByReport() { return integer(REPORT_MAX_REPORTS.getKey()); }
    @Override public Integer getMaxRequirementsLimit() { return getMaxRequirementsByReport(); }
    @Override public Integer getMaxResultsByRequest() { return integer(API_MAX_RESULTS.getKey()); }
    /**
     * Reads the same key as getMaxTestsAddedToRequirement, which returns null when unset; this one
     * returns Integer.MAX_VALUE.
     */
    @Override public int getMaxTestsAddedPerDialog() { return limit(DIALOG_MAX_TESTS_ADDED_TO_REQ.getKey()); }
    @Override public Integer getMaxTestsAddedToRequirement() { return integer(DIALOG_MAX_TESTS_ADDED_TO_REQ.getKey()); }
    /**
     * Null when unset, while getMaxTestsPerTestPlan and getTestPlanTestsLimit read the same key as
     * Integer.MAX_VALUE.
     */
    @Override public Integer getMaxTestsByTestPlan() { return integer(MAX_TESTS_PER_TESTPLAN.getKey()); }
    @Override public int getMaxTestsPerTestPlan() { return limit(MAX_TESTS_PER_TESTPLAN.getKey()); }
    @Override public int getMaximumBulk() { return limit(API_MAX_BULK.getKey()); }
    @Override public String getParentRequirementLinkLabel() { return str(SUB_REQUIREMENT_LINK_PARENT_NAME.getKey()); }
    @Override public int getRequirementCoverageHistoricDays() { return num(REQ_COVERAGE_HISTORIC_DAYS.getKey()); }
    @Override public String getRequirementIssueTypes() { return str(REQUIREMENT_ISSUE_TYPES.getKey()); }
    @Override public int getRequirementListMaxResults() { return limit(REQUIREMENT_LIST_MAX_RESULTS); }
    @Override public String getRequirementStatusStrategy() { return str(REQUIREMENT_STATUS_STRATEGY); }
    @Override public String getRequirementStatusVersions() { return str(REQUIREMENT_STATUS_CF_VERSIONS.getKey()); }
    @Override public String getResolutionOption() { return str(RESOLUTION_OPTION.getKey()); }

    @Override
    public SubRequirementConfig getSubRequirementConfig(ActiveContext context)
    {
        // Each part is resolved on its own. A project that stored only a link type gets its own
        // type together with the global direction names.
        return new SubRequirementConfig(isAsSubTasksEnabled(context), isEpicStoryEnabled(context),
                new LinkSettings(getLinkTypeConfig(context), str(inForce(context, SUB_REQUIREMENT_LINK_PARENT_NAME)),
                        str(inForce(context, SUB_REQUIREMENT_LINK_CHILD_NAME))));
    }

    @Override public String getSubRequirementLinkLabel() { return str(SUB_REQUIREMENT_LINK_CHILD_NAME.getKey()); }
    @Override public String getSubRequirementLinkTypeName() { return str(SUB_REQUIREMENT_LINK_TYPE.getKey()); }
    @Override public String getSubRequirementsLinkDescription() { return str(SUB_REQUIREMENT_LINK_PARENT_NAME.getKey()); }
    @Override public String getSubRequirementsLinkOppositeDescription() { return str(SUB_REQUIREMENT_LINK_CHILD_NAME.getKey()); }
    @Override public String getSubRequirementsLinkType() { return str(SUB_REQUIREMENT_LINK_TYPE.getKey()); }
    @Override public Integer getTestEvolutionTestExecsLimit() { return integer(TEST_EVOLUTION_TEST_EXECS_LIMIT.getKey()); }
    @Override public Integer getTestEvolutionTestsLimit() { return integer(TEST_EVOLUTION_TESTS_LIMIT.getKey()); }
    @Override public Integer getTestExecutionsLimit() { return getTestEvolutionTestExecsLimit(); }
    @Override public int getTestPlanTestsLimit() { return limit(MAX_TESTS_PER_TESTPLAN.getKey()); }
    @Override public String getTestRunStatusVersion() { return str(TESTRUN_STATUS_CF_VERSION.getKey()); }
    @Override public Integer getTestRunsListLimit() { return integer(TEST_RUNS_LIST_LIMIT.getKey()); }
    @Override public String getTestSetStatusVersion() { return str(TESTSET_STATUS_CF_VERSION.getKey()); }
    @Override public String getTestTagPrefix() { return getCucumberTestPrefix(); }
    @Override public Integer getTestsLimit() { return getTestEvolutionTestsLimit(); }
    @Override public Optional<String> getTestsLinkTypeName() { return text(TESTS_ISSUELINK_NAME.getKey()); }
    @Override public String getTestsetStatusVersion() { return getTestSetStatusVersion(); }
    @Override public String getTransitionResolution() { return getResolutionOption(); }
    @Override public String getTransitionStatusAfterExecution() { return getWorkflowResolvedStatus(); }
    @Override public String getTransitionStatusBeforeExecution() { return getWorkflowInProgressStatus(); }
    @Override public String getWorkflowInProgressStatus() { return str(WORKFLOW_INPROGRESS_STATUS.getKey()); }
    @Override public String getWorkflowResolvedStatus() { return str(WORKFLOW_RESOLVED_STATUS.getKey()); }
    /**
     * The size limit as a long, or null when unset or not plain digits.
     */
    @Override public Long getMigrationBatchSizeLimit() { return number(MIGRATION_TO_CLOUD_FILE_SIZE.getKey()); }

    @Override public boolean isActiveOnly() { return bool(ACTIVE_ONLY); }
    @Override public boolean isAddTestsToTestPlanEnabled() { return bool(ADD_TESTS_TO_TEST_PLAN_ENABLED.getKey()); }
    /**
     * The project's value while its settings are enabled and it stored one; otherwise the global
     * value. isSubRequirementsAsSubTasksEnabled reads the global value only.
     */
    @Override public boolean isAsSubTasksEnabled(ActiveContext context) { return bool(context, SUB_REQUIREMENT_AS_SUB_TASK_ISSUES); }
    @Override public boolean isAutomatedStepLibraryEnabled() { return bool(AUTOMATED_STEPS_LIBRARY_ENABLED.getKey()); }
    @Override public boolean isAutomatedStepsEnabled() { return isAutomatedStepLibraryEnabled(); }
    @Override public boolean isAutomatedStepsLibraryEnabled() { return isAutomatedStepLibraryEnabled(); }
    @Override public boolean isAutomatedTestExecutionDisabled() { return bool(AUTOMATED_TESTS_EXECUTION_DISABLED); }
    @Override public boolean isAutomatedTestsDisabled() { return isAutomatedTestExecutionDisabled(); }
    @Override public boolean isAutomatedTestsExecutionDisabled() { return isAutomatedTestExecutionDisabled(); }
    @Override public boolean isBeamerNotificationButtonEnabled() { return isXrayNotificationButtonEnabled(); }
    @Override public boolean isBeamerNotificationEnabled() { return isXrayNotificationEnabled(); }
    @Override public boolean isCachedCoverageEnabled() { return bool(CACHED_COVERAGE); }
    @Override public boolean isCanEditTimeTrackingValue() { return canSetTimeTrackingValue(); }
    @Override public boolean isChatSupportEnabled() { return bool(CHAT_SUPPORT_ENABLED.getKey()); }
    @Override public boolean isCloneTestPlanLinksEnabled() { return isLinkClonedTestToTestPlanDefaultValue(); }
    @Override public boolean isCloneTestSetLinksEnabled() { return isLinkClonedTestToTestSetDefaultValue(); }
    @Override public boolean isConsiderOnlyFinalStatuses() { return bool(TEST_STATUS_ONLY_FINAL_STATUSES.getKey()); }
    @Override public boolean isCucumberExportConsideringRequirementsEnabled() { return bool(CUCUMBER_EXPORT_CONSIDERING_REQUIREMENT.getKey()); }
    @Override public boolean isCucumberExportWithUnderscoresEnabled() { return bool(CUCUMBER_EXPORT_WITH_UNDERSCORE.getKey()); }
    @Override public boolean isDefectAffectedVersionStrategy() { return bool(DEFECT_AFFECT_VERSION_VALUE_STRATEGY.getKey()); }
    @Override public boolean isDefectAffectedVersionStrategyValue() { return isDefectAffectedVersionStrategy(); }
    @Override public boolean isDefectDescriptionDefaultValue() { return bool(DEFECT_DESCRIPTION_DEFAULT_VALUE_ENABLED.getKey()); }
    @Override public boolean isDeleteOtherDefinitions() { return isDeleteTestDefinitionEnabled(); }
    @Override public boolean isDeleteTestDefinitionEnabled() { return bool(DELETE_TEST_DEFINITION.getKey()); }
    @Override public boolean isDisplayManualTestStepsTableLimitHeightEnabled() { return bool(DISPLAY_MANUAL_TEST_STEPS_TABLE_LIMIT_HEIGHT.getKey()); }
    @Override public boolean isDisplayPreConditionBeforeTestDetailsEnabled() { return bool(DISPLAY_PRECONDITION_BEFORE_TEST_DETAILS.getKey()); }
    @Override public boolean isDocumentGeneratorEnabled() { return bool(DOCUMENT_GENERATOR_ENABLED.getKey()); }
    @Override public boolean isEditTestRunDatesEnabled() { return canEditTestRunDates(); }
    @Override public boolean isEpicLinkSupportEnabled() { return isEpicStoryRelationEnabled(); }
    @Override public boolean isEpicLinkTrackingEnabled() { return isEpicStoryRelationEnabled(); }
    @Override public boolean isEpicRelationEnabled() { return isEpicStoryRelationEnabled(); }
    @Override public boolean isEpicRequirementsEnabled() { return isEpicStoryRelationEnabled(); }
    @Override public boolean isEpicStoryEnabled(ActiveContext context) { return bool(context, SUB_REQUIREMENT_EPIC_STORY); }
    @Override public boolean isEpicStoryRelationEnabled() { return bool(SUB_REQUIREMENT_EPIC_STORY.getKey()); }
    @Override public boolean isEpicsAsRequirementsEnabled() { return isEpicStoryRelationEnabled(); }
    @Override public boolean isExamplesLocked() { return bool(EXAMPLES_READONLY); }
    @Override public boolean isExamplesReadonly() { return isExamplesLocked(); }
    @Override public boolean isExecutionDateEditable() { return canEditTestRunDates(); }
    @Override public boolean isFailTodoStepsEnabled() { return shouldFailAllSteps(); }
    @Override public boolean isFixVersionsAsAffectVersions() { return isDefectAffectedVersionStrategy(); }
    @Override public boolean isFlattenRequirements() { return bool(REQ_COVERAGE_FLAT.getKey()); }
    @Override public boolean isGherkinValidationEnabled() { return isValidateCucumberScenariosEnabled(); }
    @Override public boolean isIncludePreviousVersions() { return bool(REQ_COVERAGE_INCLUDE_PREVIOUS_VERSIONS.getKey()); }
    @Override public boolean isIncludeStepsTableInDefect() { return isDefectDescriptionDefaultValue(); }
    @Override public boolean isInlineExecutionEnabled() { return canExecuteTestRunInline(); }
    @Override public boolean isIntercomEnabled() { return isChatSupportEnabled(); }
    @Override public boolean isLibraryEnabled() { return isAutomatedStepLibraryEnabled(); }
    @Override public boolean isLimitedTestCellHeight() { return isDisplayManualTestStepsTableLimitHeightEnabled(); }
    @Override public boolean isLinkClonedTestToTestPlanDefaultValue() { return bool(LINK_CLONED_TEST_TO_ORIGINAL_TEST_PLAN.getKey()); }
    @Override public boolean isLinkClonedTestToTestSetDefaultValue() { return bool(LINK_CLONED_TEST_TO_ORIGINAL_TEST_SET.getKey()); }
    @Override public boolean isLinkDefectsToRequirements() { return isLinkDefectsWithRequirement(); }
    @Override public boolean isLinkDefectsToRequirementsEnabled() { return isLinkDefectsWithRequirement(); }
    @Override public boolean isLinkDefectsToTest() { return isLinkDefectsWithTest(); }
    @Override public boolean isLinkDefectsToTestEnabled() { return isLinkDefectsWithTest(); }
    @Override public boolean isLinkDefectsToTestExecution() { return isLinkDefectsWithTestExecution(); }
    @Override public boolean isLinkDefectsToTestExecutionEnabled() { return isLinkDefectsWithTestExecution(); }
    @Override public boolean isLinkDefectsWithRequirement() { return bool(LINK_DEFECTS_WITH_REQUIREMENT.getKey()); }
    @Override public boolean isLinkDefectsWithTest() { return bool(LINK_DEFECTS_WITH_TEST.getKey()); }
    @Override public boolean isLinkDefectsWithTestExecution() { return bool(LINK_DEFECTS_WITH_TEST_EXEC.getKey()); }
    @Override public boolean isOnlyFinalStatusesEnabled() { return isConsiderOnlyFinalStatuses(); }
    @Override public boolean isPairInSeparateVersions() { return bool(PAIR_IN_SEPARATE_VERSIONS); }
    @Override public boolean isPreConditionPanelFirst() { return isDisplayPreConditionBeforeTestDetailsEnabled(); }
    /**
     * Per-project flags have no global fallback, so a project that never set this reads false.
     */
    @Override public boolean isProjectColumnLayoutEnabled(long projectId) { return bool(PROJECT_COLUMN_LAYOUT_ENABLED + PROJECT_SUFFIX + projectId); }
    /**
     * False for a project that never set it, so such a project follows the global settings until
     * this flag is turned on.
     */
    @Override public boolean isProjectConfigured(long projectId) { return bool(PROJECT_SETTINGS_ENABLED + PROJECT_SUFFIX + projectId); }
    @Override public boolean isProjectSettingEnabled(long projectId) { return isProjectConfigured(projectId); }
    /**
     * A null id is never enabled.
     */
    @Override public boolean isEnabledForProject(Long projectId) { return projectId != null && isProjectConfigured(projectId); }
    @Override public boolean isRavenAnalyticsEnabled() { return bool(RAVEN_ANALYTICS_ENABLED.getKey()); }
    @Override public boolean isRequirementStatusLocked() { return bool(REQUIREMENT_STATUS_READONLY); }
    @Override public boolean isRequirementStatusReadonly() { return isRequirementStatusLocked(); }
    @Override public boolean isRestrictAutomatedTestRunStatus() { return bool(RESTRICT_AUTOMATED_TEST_RUN_STATUS.getKey()); }
    @Override public boolean isRestrictTestExecutionToAssignee() { return bool(RESTRICT_TEST_EXECUTION_TO_ASSIGNE.getKey()); }
    @Override public boolean isShowCucumberExportPrefixes() { return bool(CUCUMBER_SHOW_EXPORT_LABEL_PREFIX.getKey()); }
    @Override public boolean isShowXEAExecutionLink() { return bool(SHOW_XEA_EXECUTION_LINK.getKey()); }
    @Override public boolean isSingleResponsibilityPrinciple() { return bool(REQ_COVERAGE_SRP.getKey()); }
    @Override public boolean isStatusEnvironmentDependent() { return bool(STATUS_ENVIRONMENT_DEPENDENT); }
    @Override public boolean isStatusMergingEnabled() { return bool(STATUS_MERGING); }
    @Override public boolean isStatusRecalculationEnabled() { return bool(STATUS_RECALCULATION); }
    @Override public boolean isStatusVersionDependent() { return bool(STATUS_VERSION_DEPENDENT); }
    @Override public boolean isStepLibraryEnabled() { return isAutomatedStepLibraryEnabled(); }
    @Override public boolean isStepStatusSyncEnabled() { return bool(STEP_STATUS_SYNC); }
    @Override public boolean isStepsLibraryEnabled() { return isAutomatedStepLibraryEnabled(); }
    @Override public boolean isSubRequirementsAsSubTasksEnabled() { return bool(SUB_REQUIREMENT_AS_SUB_TASK_ISSUES.getKey()); }
    @Override public boolean isSubTaskRelationEnabled() { return isSubRequirementsAsSubTasksEnabled(); }
    @Override public boolean isSubTaskRequirementsEnabled() { return isSubRequirementsAsSubTasksEnabled(); }
    @Override public boolean isTestCoverageEnabled() { return bool(USE_VERSIONED_TESTEXEC_FOR_REQUIREMENTS_COVERAGE.getKey()); }
    @Override public boolean isTestRepositoryEnabled() { return bool(TEST_REPOSITORY_ENABLED.getKey()); }
    @Override public boolean isTestRunDatesEditable() { return canEditTestRunDates(); }
    @Override public boolean isTestRunTimeTrackingEnabled() { return isTimeTrackingEnabled(); }
    @Override public boolean isTestRunViewRestricted() { return isRestrictTestExecutionToAssignee(); }
    @Override public boolean isTestSetCoverageEnabled() { return bool(USE_VERSIONED_TESTSETS_FOR_REQUIREMENT_COVERAGE.getKey()); }
    @Override public boolean isTestStepsSavingEnabled() { return isAutomatedStepLibraryEnabled(); }
    @Override public boolean isTimeTrackingEnabled() { return bool(TIME_TRACKING_ENABLED.getKey()); }
    @Override public boolean isValidateCucumberScenariosEnabled() { return bool(VALIDATE_CUCUMBER_SCENARIOS.getKey()); }
    @Override public boolean isVersionScoped() { return isStatusVersionDependent(); }
    @Override public boolean isXeaExecutionLinkEnabled() { return isShowXEAExecutionLink(); }
    @Override public boolean isXeaExecutionLinkShown() { return isShowXEAExecutionLink(); }
    @Override public boolean isXrayNotificationButtonEnabled() { return bool(XRAY_NOTIFICATIONS_BUTTON_ENABLED.getKey()); }
    @Override public boolean isXrayNotificationEnabled() { return bool(XRAY_NOTIFICATIONS_ENABLED.getKey()); }
    @Override public boolean shouldFailAllSteps() { return bool(TEST_RUN_FAIL_ALL_STEPS.getKey()); }
    @Override public boolean shouldLogTestExecutionStatusActivity() { return bool(LOG_TEST_EXECUTION_STATUS_ACTIVITY.getKey()); }
    @Override public boolean useFinalStatus() { return isConsiderOnlyFinalStatuses(); }
    @Override public boolean useFinalStatuses() { return isConsiderOnlyFinalStatuses(); }
    @Override public boolean useLatestFinalStatus() { return isConsiderOnlyFinalStatuses(); }
    /**
     * Always the opposite of useFinalStatus, useFinalStatuses and useLatestFinalStatus, which read
     * the same flag.
     */
    @Override public boolean useLatestStatus() { return !isConsiderOnlyFinalStatuses(); }
    @Override public boolean useSubTasksAsSubRequirements() { return isSubRequirementsAsSubTasksEnabled(); }
    @Override public boolean useTestRunStatusForRequirements() { return bool(USE_TESTRUN_STATUS_FOR_REQUIREMENTS); }

    @Override public void setAddTestsToTestPlanEnabled(boolean enabled) { put(ADD_TESTS_TO_TEST_PLAN_ENABLED, enabled); }
    @Override public void setAsSubTasksEnabled(ActiveContext context, boolean enabled) { set(context, SUB_REQUIREMENT_AS_SUB_TASK_ISSUES, enabled); }
    /**
     * Written under the context's own key; isBypassEnabled reads that key alone.
     */
    @Override public void setBypassEnabled(ActiveContext context, boolean enabled) { write(key(context, BYPASS_ENABLED), enabled); }
    @Override public void setCanEditTestRunDates(boolean enabled) { put(CAN_EDIT_TEST_RUN_DATES, enabled); }
    @Override public void setCanEditTestRunDates(ActiveContext context, boolean enabled) { set(context, CAN_EDIT_TEST_RUN_DATES, enabled); }
    @Override public void setCanExecuteTestRunInline(boolean enabled) { put(CAN_EXECUTE_TEST_RUN_INLINE, enabled); }
    @Override public void setCanExecuteTestRunInline(ActiveContext context, boolean enabled) { set(context, CAN_EXECUTE_TEST_RUN_INLINE, enabled); }
    @Override public void setCanSetFinalTestRunStatus(boolean enabled) { put(CAN_SET_FINAL_TEST_RUN_STATUS, enabled); }
    @Override public void setCanSetFinalTestRunStatus(ActiveContext context, boolean enabled) { set(context, CAN_SET_FINAL_TEST_RUN_STATUS, enabled); }
    @Override public void setCanSetTimeTrackingValue(boolean enabled) { put(CAN_SET_TIME_TRACKING_VALUE, enabled); }
    @Override public void setChatSupportEnabled(boolean enabled) { put(CHAT_SUPPORT_ENABLED, enabled); }
    @Override public void setCucumberExportConsideringRequirementsEnabled(boolean enabled) { put(CUCUMBER_EXPORT_CONSIDERING_REQUIREMENT, enabled); }
    @Override public void setCucumberExportFeatureName(String value) { put(CUCUMBER_EXPORT_FEATURE_NAME, value); }
    @Override public void setCucumberExportLanguage(String value) { put(CUCUMBER_EXPORT_DEFAULT_ENVIRONMENT_LANGUAGE, value); }
    @Override public void setCucumberExportWithUnderscoresEnabled(boolean enabled) { put(CUCUMBER_EXPORT_WITH_UNDERSCORE, enabled); }
    @Override public void setCucumberPreConditionPrefix(String value) { put(CUCUMBER_EXPORT_PRECOND_LABEL_PREFIX, value); }
    @Override public void setCucumberRequirementPrefix(String value) { put(CUCUMBER_EXPORT_REQ_LABEL_PREFIX, value); }
    @Override public void setCucumberTestPlanPrefix(String value) { put(CUCUMBER_EXPORT_TESTPLAN_LABEL_PREFIX, value); }
    @Override public void setCucumberTestPrefix(String value) { put(CUCUMBER_EXPORT_TEST_LABEL_PREFIX, value); }
    @Override public void setCucumberTestSetPrefix(String value) { put(CUCUMBER_EXPORT_TESTSET_LABEL_PREFIX, value); }
    @Override public void setDefectAffectedVersionStrategy(ActiveContext context, boolean enabled) { set(context, DEFECT_AFFECT_VERSION_VALUE_STRATEGY, enabled); }
    /**
     * Null is stored as false.
     */
    @Override public void setDefectAffectedVersionStrategy(Boolean enabled) { put(DEFECT_AFFECT_VERSION_VALUE_STRATEGY, Boolean.TRUE.equals(enabled)); }
    /**
     * The strategy forms without a context write the global value. The strategy must not be null,
     * as its name is what is stored.
     */
    @Override public void setDefectComponentStrategy(ComponentSource strategy) { setDefectComponentStrategy(ActiveContext.global(), strategy); }
    @Override public void setDefectComponentStrategy(ActiveContext context, ComponentSource strategy) { set(context, DEFECT_COMPONENT_DEFAULT_VALUE_STRATEGY, strategy.name()); }
    @Override public void setDefectDescriptionDefault(ActiveContext context, boolean enabled) { set(context, DEFECT_DESCRIPTION_DEFAULT_VALUE_ENABLED, enabled); }
    @Override public void setDefectDescriptionDefaultValue(boolean enabled) { put(DEFECT_DESCRIPTION_DEFAULT_VALUE_ENABLED, enabled); }
    @Override public void setDefectEnvironmentStrategy(DefectEnvironmentStrategy strategy) { setDefectEnvironmentStrategy(ActiveContext.global(), strategy); }
    @Override public void setDefectEnvironmentStrategy(ActiveContext context, DefectEnvironmentStrategy strategy) { set(context, DEFECT_ENVIRONMENT_DEFAULT_VALUE_STRATEGY, strategy.name()); }
    @Override public void setDefectLabelStrategy(DefectLabelStrategy strategy) { setDefectLabelStrategy(ActiveContext.global(), strategy); }
    @Override public void setDefectLabelStrategy(ActiveContext context, DefectLabelStrategy strategy) { set(context, DEFECT_LABEL_DEFAULT_VALUE_STRATEGY, strategy.name()); }
    @Override public void setDeleteTestDefinitionEnabled(boolean enabled) { put(DELETE_TEST_DEFINITION, enabled); }
    @Override public void setDisplayManualTestStepsTableLimitHeight(ActiveContext context, boolean enabled) { set(context, DISPLAY_MANUAL_TEST_STEPS_TABLE_LIMIT_HEIGHT, enabled); }
    @Override public void setDisplayManualTestStepsTableLimitHeightEnabled(boolean enabled) { put(DISPLAY_MANUAL_TEST_STEPS_TABLE_LIMIT_HEIGHT, enabled); }
    @Override public void setDisplayPreConditionBeforeTestDetails(ActiveContext context, boolean enabled) { set(context, DISPLAY_PRECONDITION_BEFORE_TEST_DETAILS, enabled); }
    @Override public void setDisplayPreConditionBeforeTestDetailsEnabled(boolean enabled) { put(DISPLAY_PRECONDITION_BEFORE_TEST_DETAILS, enabled); }
    /**
     * Null removes the value, so getMaxNumberOfExportIssues reads no limit and
     * getDocGenBulkExportIssuesLimit reads null.
     */
    @Override public void setDocGenBulkExportIssuesLimit(Integer value) { put(DOCGEN_BULK_ISSUES_LIMIT, value); }
    @Override public void setDynamicTestPlanCronExpression(String cronExpression) { put(UPDATER_SERVICE_CRON_EXPRESSION, cronExpression); }
    @Override public void setEpicStoryEnabled(ActiveContext context, boolean enabled) { set(context, SUB_REQUIREMENT_EPIC_STORY, enabled); }
    @Override public void setEpicStoryRelationEnabled(boolean enabled) { put(SUB_REQUIREMENT_EPIC_STORY, enabled); }
    @Override public void setFlattenRequirements(boolean enabled) { put(REQ_COVERAGE_FLAT, enabled); }
    @Override public void setIncludePreviousVersions(boolean enabled) { put(REQ_COVERAGE_INCLUDE_PREVIOUS_VERSIONS, enabled); }
    @Override public void setInwardLinkName(ActiveContext context, String value) { set(context, SUB_REQUIREMENT_LINK_CHILD_NAME, value); }
    /**
     * Stores the text as given, while saveDefectIssueTypeIds stores the same key as a JSON list.
     * getIssueTypeMapping returns whichever text was stored last.
     */
    @Override public void setIssueTypeMapping(String value) { write(ISSUE_TYPE_MAPPING, value); }
    @Override public void setLinkClonedTestToTestPlanDefault(ActiveContext context, boolean enabled) { set(context, LINK_CLONED_TEST_TO_ORIGINAL_TEST_PLAN, enabled); }
    @Override public void setLinkClonedTestToTestPlanDefaultValue(boolean enabled) { put(LINK_CLONED_TEST_TO_ORIGINAL_TEST_PLAN, enabled); }
    @Override public void setLinkClonedTestToTestSetDefault(ActiveContext context, boolean enabled) { set(context, LINK_CLONED_TEST_TO_ORIGINAL_TEST_SET, enabled); }
    @Override public void setLinkClonedTestToTestSetDefaultValue(boolean enabled) { put(LINK_CLONED_TEST_TO_ORIGINAL_TEST_SET, enabled); }
    @Override public void setLinkDefectsWithRequirement(boolean enabled) { put(LINK_DEFECTS_WITH_REQUIREMENT, enabled); }
    @Override public void setLinkDefectsWithRequirement(ActiveContext context, boolean enabled) { set(context, LINK_DEFECTS_WITH_REQUIREMENT, enabled); }
    @Override public void setLinkDefectsWithTest(boolean enabled) { put(LINK_DEFECTS_WITH_TEST, enabled); }
    @Override public void setLinkDefectsWithTest(ActiveContext context, boolean enabled) { set(context, LINK_DEFECTS_WITH_TEST, enabled); }
    @Override public void setLinkDefectsWithTestExecution(boolean enabled) { put(LINK_DEFECTS_WITH_TEST_EXEC, enabled); }
    @Override public void setLinkDefectsWithTestExecution(ActiveContext context, boolean enabled) { set(context, LINK_DEFECTS_WITH_TEST_EXEC, enabled); }
    /**
     * A null wrapper or null text removes the context's value. For a project, the global link type
     * is then in force again.
     */
    @Override public void setLinkTypeConfig(ActiveContext context, ConfigStringValue value) { set(context, SUB_REQUIREMENT_LINK_TYPE, value == null ? null : value.getValue()); }
    /**
     * Null removes the value, so getMaximumBulk reads no limit and getMaxBulkByRequest reads null.
     */
    @Override public void setMaxBulkByRequest(Integer value) { put(API_MAX_BULK, value); }
    @Override public void setMaxParameterValueSize(Integer value) { put(MAX_PARAMETER_VALUE_SIZE, value); }
    @Override public void setMaxRequirementsByReport(Integer value) { put(REPORT_MAX_REPORTS, value); }
    @Override public void setMaxResultsByRequest(Integer value) { put(API_MAX_RESULTS, value); }
    @Override public void setMaxTestsAddedToRequirement(Integer value) { put(DIALOG_MAX_TESTS_ADDED_TO_REQ, value); }
    /**
     * Null removes the value, so the test plan limit getters read no limit again.
     */
    @Override public void setMaxTestsByTestPlan(Integer value) { put(MAX_TESTS_PER_TESTPLAN, value); }
    @Override public void setOutwardLinkName(ActiveContext context, String value) { set(context, SUB_REQUIREMENT_LINK_PARENT_NAME, value); }
    @Override
    public boolean setProjectColumnLayoutEnabled(long projectId, boolean enabled)
    {
        write(PROJECT_COLUMN_LAYOUT_ENABLED + PROJECT_SUFFIX + projectId, enabled);
        // True when the flag reads back as asked.
        return isProjectColumnLayoutEnabled(projectId) == enabled;
    }

    @Override
    public boolean setProjectEnabled(long projectId, boolean enabled)
    {
        // Turning a project off keeps its stored values; inForce ignores them until the project is
        // turned on again.
        write(PROJECT_SETTINGS_ENABLED + PROJECT_SUFFIX + projectId, enabled);
        return isProjectConfigured(projectId) == enabled;
    }

    @Override public boolean setProjectSettingEnabled(long projectId, boolean enabled) { return setProjectEnabled(projectId, enabled); }
    @Override public void setRequirementCoverageHistoricDays(int value) { put(REQ_COVERAGE_HISTORIC_DAYS, value); }
    @Override public void setRequirementIssueTypes(String value) { put(REQUIREMENT_ISSUE_TYPES, value); }
    /**
     * A null wrapper or null text removes the context's value, leaving the global resolution in
     * force for a project.
     */
    @Override public void setResolution(ActiveContext context, ConfigStringValue value) { set(context, RESOLUTION_OPTION, value == null ? null : value.getValue()); }
    @Override public void setResolutionOption(String value) { put(RESOLUTION_OPTION, value); }
    @Override public void setRestrictAutomatedTestRunStatus(boolean enabled) { put(RESTRICT_AUTOMATED_TEST_RUN_STATUS, enabled); }
    @Override public void setRestrictAutomatedTestRunStatus(ActiveContext context, boolean enabled) { set(context, RESTRICT_AUTOMATED_TEST_RUN_STATUS, enabled); }
    @Override public void setRestrictTestExecutionToAssignee(boolean enabled) { put(RESTRICT_TEST_EXECUTION_TO_ASSIGNE, enabled); }
    @Override public void setRestrictTestExecutionToAssignee(ActiveContext context, boolean enabled) { set(context, RESTRICT_TEST_EXECUTION_TO_ASSIGNE, enabled); }
    @Override public void setRestrictToAssignee(boolean enabled) { setRestrictTestExecutionToAssignee(enabled); }
    @Override public void setShouldFailAllSteps(boolean enabled) { put(TEST_RUN_FAIL_ALL_STEPS, enabled); }
    @Override public void setShouldFailAllSteps(ActiveContext context, boolean enabled) { set(context, TEST_RUN_FAIL_ALL_STEPS, enabled); }
    @Override public void setShouldLogTestExecutionStatusActivity(boolean enabled) { put(LOG_TEST_EXECUTION_STATUS_ACTIVITY, enabled); }
    @Override public void setShouldLogTestExecutionStatusActivity(ActiveContext context, boolean enabled) { set(context, LOG_TEST_EXECUTION_STATUS_ACTIVITY, enabled); }
    @Override public void setShowXEAExecutionLink(boolean enabled) { put(SHOW_XEA_EXECUTION_LINK, enabled); }
    @Override public void setSubRequirementsAsSubTasksEnabled(boolean enabled) { put(SUB_REQUIREMENT_AS_SUB_TASK_ISSUES, enabled); }
    @Override public void setSubRequirementsLinkDescription(String value) { put(SUB_REQUIREMENT_LINK_PARENT_NAME, value); }
    @Override public void setSubRequirementsLinkOppositeDescription(String value) { put(SUB_REQUIREMENT_LINK_CHILD_NAME, value); }
    @Override public void setSubRequirementsLinkType(String value) { put(SUB_REQUIREMENT_LINK_TYPE, value); }
    @Override public void setTestEvolutionTestExecsLimit(Integer value) { put(TEST_EVOLUTION_TEST_EXECS_LIMIT, value); }
    @Override public void setTestEvolutionTestsLimit(Integer value) { put(TEST_EVOLUTION_TESTS_LIMIT, value); }
    @Override public void setTestRunsListLimit(Integer value) { put(TEST_RUNS_LIST_LIMIT, value); }
    @Override public void setValidateCucumberScenariosEnabled(boolean enabled) { put(VALIDATE_CUCUMBER_SCENARIOS, enabled); }
    /**
     * A null wrapper or null text removes the context's value, leaving the global status in force
     * for a project.
     */
    @Override public void setWorkflowInProgressStatus(ActiveContext context, ConfigStringValue value) { set(context, WORKFLOW_INPROGRESS_STATUS, value == null ? null : value.getValue()); }
    @Override public void setWorkflowInProgressStatus(String value) { put(WORKFLOW_INPROGRESS_STATUS, value); }
    @Override public void setWorkflowResolvedStatus(ActiveContext context, ConfigStringValue value) { set(context, WORKFLOW_RESOLVED_STATUS, value == null ? null : value.getValue()); }
    @Override public void setWorkflowResolvedStatus(String value) { put(WORKFLOW_RESOLVED_STATUS, value); }
    @Override public void setXrayNotificationButtonEnabled(boolean enabled) { put(XRAY_NOTIFICATIONS_BUTTON_ENABLED, enabled); }
    @Override public void setXrayNotificationEnabled(boolean enabled) { put(XRAY_NOTIFICATIONS_ENABLED, enabled); }

    @Override public RavenConfiguration getConfiguration() { return this; }
    @Override public List<Group> getAllowedProjectIssueTypesGroups() { return groups(PROJECT_ISSUETYPE_GROUPS_ALLOWED); }
    @Override public List<Group> getAllowedProjectIssuesGroups() { return getAllowedProjectIssueTypesGroups(); }
    @Override public List<Group> getAllowedProjectNotificationGroups() { return groups(RAVEN_PROJECT_NOTIFICATION_GROUPS_ALLOWED); }
    /**
     * Both role getters read the same stored role ids.
     */
    @Override public List<ProjectRoleBean> getAllowedProjectRoles() { return roles(TEST_REPOSITORY_ROLES_ALLOWED); }
    @Override public List<ProjectRoleBean> getAllowedRepositoryRoles() { return roles(TEST_REPOSITORY_ROLES_ALLOWED); }
    @Override public Optional<String> getArchiverUserKey() { return text(ARCHIVER_USER_KEY); }
    /**
     * 0 when unset or not plain digits.
     */
    @Override public long getArchivingAgeDays() { return Optional.ofNullable(number(ARCHIVING_AGE_DAYS)).orElse(0L); }
    @Override public Integer getCalculatorThreadPoolSize() { return integer(MAX_CALC_THREADS.getKey()); }
    @Override public Optional<String> getCoverageLinkTypeName() { return getTestsLinkTypeName(); }
    /**
     * The global value only; getDefaultColumnIds resolves column layouts per context.
     */
    @Override public List<String> getDefaultTestPlanTestExecColumns() { return list(DEFAULT_TESTPLAN_TESTEXEC_COLUMN_LAYOUT.getKey()); }
    /**
     * A project whose settings are enabled but which has no layout of its own gets the global
     * layout.
     */
    @Override public List<String> getDefaultColumnIds(RavenConfigurationKey layoutKey, ActiveContext context) { return list(inForce(context, layoutKey)); }
    /**
     * Id first, then name, so several link types come back when only a name matching several is
     * stored.
     */
    @Override public List<IssueLinkType> getDefectIssueLinkTypes() { return linkTypes(DEFECT_ISSUELINK_ID, DEFECT_ISSUELINK_NAME); }
    @Override public Optional<String> getDefectLinkRelationship() { return text(DEFECT_ISSUELINK_OUTWARD.getKey()); }
    @Override public Optional<String> getDefectLinkTypeName() { return text(DEFECT_ISSUELINK_NAME.getKey()); }
    @Override public List<IssueLinkType> getDefectLinkTypes() { return getDefectIssueLinkTypes(); }
    @Override public String getDesignWiseUrl() { return str(DESIGN_WISE_URL.getKey()); }
    /**
     * The global list only; Settings resolves the same key per context.
     */
    @Override public List<Status> getDisallowedExecutionStatuses() { return statuses(TEST_EXECUTION_STATUSES_WHICH_DISALLOW_EXECUTIONS.getKey()); }
    @Override public List<Status> getDisallowedExecutionTestStatuses() { return statuses(UNEXECUTABLE_EXECUTION_TEST_STATUSES.getKey()); }
    @Override public long getDynamicTestPlanSettings() { return Optional.ofNullable(number(DIRECT_ACCESS_UPDATE_INTERVAL.getKey())).orElse(0L); }
    /**
     * The ids as text, in stored order. The list is a new copy on each call, so callers may change
     * it.
     */
    @Override public List<String> getEnabledProjectIds() { return list(REQUIREMENT_PROJECTS.getKey()); }
    @Override public List<String> getEnabledProjects() { return getEnabledProjectIds(); }
    @Override public List<String> getExcludedLabels() { return list(REQUIREMENT_COVERAGE_IGNORED_REQUIREMENT_LABELS.getKey()); }
    @Override public List<String> getExcludedRequirementLabels() { return getExcludedLabels(); }
    @Override public List<Status> getExcludedRequirementStatuses() { return statuses(IGNORED_REQUIREMENT_STATUSES.getKey()); }
    @Override public List<Status> getExcludedStatuses() { return getExcludedRequirementStatuses(); }
    /**
     * Unset means no limit.
     */
    @Override public int getFlatViewMaxIssues() { return limit(MAX_TEST_REPOSITORY_MAX_FOLDER_LEAVES.getKey()); }
    @Override public List<String> getIgnoredRequirementLabels() { return getExcludedLabels(); }
    @Override public List<Status> getIgnoredRequirementStatuses() { return getExcludedStatuses(); }
    @Override public List<Status> getIgnoredStatuses() { return statuses(IGNORED_TEST_STATUSES.getKey()); }
    @Override public List<Status> getIgnoredTestStatuses() { return getIgnoredStatuses(); }
    @Override public int getMaxNumberOfExportIssues() { return limit(DOCGEN_BULK_ISSUES_LIMIT.getKey()); }
    /**
     * getMaxParamValueLength, getMaxParamValueSize and getParamValueCharLimit read one key as a
     * limit, whereas getMaxParameterValueSize reads it as null when unset.
     */
    @Override public int getMaxParamValueLength() { return limit(MAX_PARAMETER_VALUE_SIZE.getKey()); }
    @Override public int getMaxParamValueSize() { return limit(MAX_PARAMETER_VALUE_SIZE.getKey()); }
    @Override public List<String> getNotDisplayableLabels() { return getExcludedLabels(); }
    /**
     * The raw stored ids, neither resolved nor filtered, unlike getExcludedRequirementStatuses,
     * which drops unknown ids.
     */
    @Override public List<String> getNotDisplayableStatuses() { return list(IGNORED_REQUIREMENT_STATUSES.getKey()); }
    /**
     * Non-numeric or unknown test run status ids are skipped.
     */
    @Override public List<TestRunStatus> getNotificationStatuses() { return testRunStatuses(NOTIFIABLE_FINAL_TEST_RUN_STATUSES); }
    @Override public List<TestRunStatus> getNotifyWithTestStatuses() { return getNotificationStatuses(); }
    @Override public int getParamValueCharLimit() { return limit(MAX_PARAMETER_VALUE_SIZE.getKey()); }
    @Override public List<String> getRequirementLabels() { return getExcludedLabels(); }
    /**
     * Empty when unset or not plain digits. getTestLinkType returns the same key's stored text
     * instead.
     */
    @Override public Optional<Long> getRequirementLinkTypeId() { return Optional.ofNullable(number(TESTS_ISSUELINK_ID.getKey())); }

    @Override
    public Collection<IssueLinkType> getRequirementLinkTypes()
    {
        // Looked up by the name stored as the global sub-requirement link type, so project values
        // of that setting are not consulted. A blank name gives no link types.
        return text(SUB_REQUIREMENT_LINK_TYPE.getKey()).map(issueLinkTypeManager::getIssueLinkTypesByName)
                .orElseGet(Collections::emptyList);
    }

    @Override public List<String> getRequirementProjectIds() { return getEnabledProjectIds(); }
    @Override public List<String> getRequirementStatusProjectIds() { return getEnabledProjectIds(); }
    @Override public Optional<String> getTestExecutionLinkTypeName() { return getTestsLinkTypeName(); }
    @Override public List<String> getTestIssueStatuses() { return list(TEST_ISSUE_STATUSES); }
    @Override public Optional<String> getTestLinkType() { return text(TESTS_ISSUELINK_ID.getKey()); }
    @Override public Optional<String> getTestLinkTypeName() { return getTestsLinkTypeName(); }
    @Override public Optional<String> getTestSetLinkType() { return text(TESTSET_ISSUELINK_ID); }
    @Override public Optional<String> getTestsLinkTypeInward() { return text(TESTS_ISSUELINK_INWARD.getKey()); }
    @Override public Optional<String> getTestsLinkTypeOutward() { return text(TESTS_ISSUELINK_OUTWARD.getKey()); }
    @Override public Collection<IssueLinkType> getTestsLinkTypes() { return linkTypes(TESTS_ISSUELINK_ID, TESTS_ISSUELINK_NAME); }

    @Override
    public Collection<IssueLinkType> getAlternativeTestsLinkTypes()
    {
        // Empty when the alternative name is blank or unset.
        return getAlternativeTestsLinkTypeName().map(issueLinkTypeManager::getIssueLinkTypesByName).orElseGet(Collections::emptyList);
    }

    @Override public List<Status> getUnexecutableStatuses() { return getDisallowedExecutionTestStatuses(); }
    @Override public boolean isAddTestsToPlanByDefault() { return isAddTestsToTestPlanEnabled(); }
    @Override public boolean isAnalyticsEnabled() { return isRavenAnalyticsEnabled(); }
    /**
     * Not the same as ContextAwareSettings.isEnabled: this reads the test repository flag.
     */
    @Override public boolean isEnabled() { return isTestRepositoryEnabled(); }
    @Override public boolean isTestRepositoryOrderEnabled() { return bool(TEST_REPOSITORY_ORDER); }
    @Override public boolean isTestRunCustomFieldPageDisplayed() { return bool(TEST_RUN_CUSTOM_FIELD_ENABLED_FOR_PROJECT_ADMINS.getKey()); }
    @Override public boolean isTestSetRequirementCoverageStrategyEnabled() { return isTestSetCoverageEnabled(); }
    @Override public boolean isTestStepCustomFieldPageDisplayed() { return bool(TEST_STEP_CUSTOM_FIELD_ENABLED_FOR_PROJECT_ADMINS.getKey()); }
    @Override public boolean isTestVersioningEnabled() { return bool(TEST_VERSIONING); }
    @Override public boolean shouldDisplayTestRunCustomFieldPage() { return isTestRunCustomFieldPageDisplayed(); }
    @Override public boolean shouldDisplayTestStepCustomFieldPage() { return isTestStepCustomFieldPageDisplayed(); }

    /**
     * True when the stored text changed. The group must not be null, as its name is what is
     * stored.
     */
    @Override public boolean saveAnalysisGroup(AnalysisGroup analysisGroup) { return writeText(ANALYSIS_GROUP, analysisGroup.name()); }
    /**
     * The ids arrive as comma-separated text and are stored as a JSON list. Returns true when the
     * list changed, order included.
     */
    @Override public boolean saveDefectIssueTypeIds(ActiveContext context, String value) { return writeIds(key(context, ISSUE_TYPE_MAPPING), value); }
    @Override public boolean saveDefectIssueTypeIds(String value) { return saveDefectIssueTypeIds(ActiveContext.global(), value); }
    @Override public void saveDesignWiseUrl(String value) { put(DESIGN_WISE_URL, value); }
    /**
     * Unlike saveIgnoredTestStatusIds, this passes on no change flag.
     */
    @Override public void saveIgnoredRequirementLabelIds(String value) { writeIds(REQUIREMENT_COVERAGE_IGNORED_REQUIREMENT_LABELS.getKey(), value); }
    @Override public void saveIgnoredRequirementStatusIds(String value) { writeIds(IGNORED_REQUIREMENT_STATUSES.getKey(), value); }
    @Override public boolean saveIgnoredTestStatusIds(String value) { return writeIds(IGNORED_TEST_STATUSES.getKey(), value); }
    @Override public boolean saveIssueTypeIds(ActiveContext context, String value) { return writeIds(key(context, REQUIREMENT_ISSUE_TYPES), value); }
    @Override public boolean saveRequirementIssueTypeIds(String value) { return saveIssueTypeIds(ActiveContext.global(), value); }
    /**
     * True when the value changed. Saving the default while the key is unset stores it but returns
     * false.
     */
    @Override public boolean saveRequirementStatusStrategy(RequirementStatusStrategy requirementStatusStrategy) { return writeText(REQUIREMENT_STATUS_STRATEGY, requirementStatusStrategy.name()); }
    /**
     * Written with no change detection, unlike saveAnalysisGroup.
     */
    @Override public void saveTestSetAnalysisVersion(TestSetAnalysisVersion testSetAnalysisVersion) { write(TESTSET_ANALYSIS_VERSION, testSetAnalysisVersion.name()); }

    /**
     * Keeps the strategy (test sets or test executions) and the single responsibility principle flag; true when
     * either changed.
     */
    @Override
    public boolean saveRequirementCoverageStrategy(RequirementCoverageStrategy requirementCoverageStrategy, boolean enabled)
    {
        boolean testSets = requirementCoverageStrategy == RequirementCoverageStrategy.TESTSETS;
        // Compared before writing. The strategy counts as changed when the test set flag differs
        // from the new strategy or the test execution flag equals it, since the two flags are kept
        // opposite.
        boolean changed = isTestSetCoverageEnabled() != testSets || isTestCoverageEnabled() == testSets
                || isSingleResponsibilityPrinciple() != enabled;
        // The two flags are always stored as opposites, so exactly one coverage source is on.
        put(USE_VERSIONED_TESTSETS_FOR_REQUIREMENT_COVERAGE, testSets);
        put(USE_VERSIONED_TESTEXEC_FOR_REQUIREMENTS_COVERAGE, !testSets);
        put(REQ_COVERAGE_SRP, enabled);
        return changed;
    }

    /**
     * The column ids are stored as the text given, not as a JSON list; list reads either form.
     */
    @Override public void savePlanTestColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TESTPLAN_TEST_COLUMN_LAYOUT, value); }
    @Override public void savePlanTestExecColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TESTPLAN_TESTEXEC_COLUMN_LAYOUT, value); }
    @Override public void saveProjectTestColumnIds(String value, ActiveContext context) { set(context, DEFAULT_PROJECT_TEST_COLUMN_LAYOUT, value); }
    @Override public void saveProjectTestExecColumnIds(String value, ActiveContext context) { set(context, DEFAULT_PROJECT_TESTEXEC_COLUMN_LAYOUT, value); }
    @Override public void saveProjectTestPlanColumnIds(String value, ActiveContext context) { set(context, DEFAULT_PROJECT_TESTPLAN_COLUMN_LAYOUT, value); }
    @Override public void saveProjectTestSetColumnIds(String value, ActiveContext context) { set(context, DEFAULT_PROJECT_TESTSET_COLUMN_LAYOUT, value); }
    @Override public void saveTestCoverageColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TEST_COVERAGE_COLUMN_LAYOUT, value); }
    @Override public void saveTestExecTestColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TESTEXEC_TESTRUN_COLUMN_LAYOUT, value); }
    @Override public void saveTestPreConditionColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TEST_PRECONDITION_COLUMN_LAYOUT, value); }
    @Override public void saveTestSetTestColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TESTSET_TEST_COLUMN_LAYOUT, value); }
    @Override public void saveTestTestExecColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TEST_TESTRUN_COLUMN_LAYOUT, value); }
    @Override public void saveTestTestPlanColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TEST_TESTPLAN_COLUMN_LAYOUT, value); }
    @Override public void saveTestTestSetColumnIds(String value, ActiveContext context) { set(context, DEFAULT_TEST_TESTSET_COLUMN_LAYOUT, value); }
    @Override public void setDefaultProjectTestColumnIds(String value) { saveProjectTestColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultProjectTestExecColumnIds(String value) { saveProjectTestExecColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultProjectTestPlanColumnIds(String value) { saveProjectTestPlanColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultProjectTestSetColumnIds(String value) { saveProjectTestSetColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestCoverageColumnIds(String value) { saveTestCoverageColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestExecTestColumnIds(String value) { saveTestExecTestColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestExecTestColumns(String value) { setDefaultTestExecTestColumnIds(value); }
    @Override public void setDefaultTestPlanTestColumnIds(String value) { savePlanTestColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestPlanTestColumns(String value) { setDefaultTestPlanTestColumnIds(value); }
    @Override public void setDefaultTestPlanTestExecColumnIds(String value) { savePlanTestExecColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestPreConditionColumnIds(String value) { saveTestPreConditionColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestSetTestColumnIds(String value) { saveTestSetTestColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestSetTestColumns(String value) { setDefaultTestSetTestColumnIds(value); }
    @Override public void setDefaultTestTestExecColumnIds(String value) { saveTestTestExecColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestTestExecColumns(String value) { setDefaultTestTestExecColumnIds(value); }
    @Override public void setDefaultTestTestPlanColumnIds(String value) { saveTestTestPlanColumnIds(value, ActiveContext.global()); }
    @Override public void setDefaultTestTestSetColumnIds(String value) { saveTestTestSetColumnIds(value, ActiveContext.global()); }

    /**
     * Group names arrive as comma-separated text and are stored as a JSON list. They are checked
     * only when read, by groups.
     */
    @Override public void setAllowedProjectIssueTypesGroupNames(String value) { writeIds(PROJECT_ISSUETYPE_GROUPS_ALLOWED.getKey(), value); }
    @Override public void setAllowedProjectIssueTypesGroups(String value) { setAllowedProjectIssueTypesGroupNames(value); }
    @Override public void setAllowedProjectNotificationGroupNames(String value) { writeIds(RAVEN_PROJECT_NOTIFICATION_GROUPS_ALLOWED.getKey(), value); }
    @Override public void setAllowedRepositoryRoleIds(String value) { writeIds(TEST_REPOSITORY_ROLES_ALLOWED.getKey(), value); }
    @Override public void setAllowedRepositoryRoles(String value) { setAllowedRepositoryRoleIds(value); }
    @Override public void setAutomatedStepsLibraryEnabled(boolean enabled) { put(AUTOMATED_STEPS_LIBRARY_ENABLED, enabled); }
    @Override public void setCalculatorThreadPoolSize(Integer value) { put(MAX_CALC_THREADS, value); }
    @Override public void setCanSetTimeTrackingValue(ActiveContext context, boolean enabled) { set(context, CAN_SET_TIME_TRACKING_VALUE, enabled); }
    @Override public void setDisallowedExecutionStatusIds(String value) { writeIds(TEST_EXECUTION_STATUSES_WHICH_DISALLOW_EXECUTIONS.getKey(), value); }
    @Override public void setDisallowedExecutionStatuses(String value) { setDisallowedExecutionStatusIds(value); }
    /**
     * Replaces the context's list with the statuses' ids. An empty list is stored as [], so it
     * does not fall back to the global value.
     */
    @Override public void setDisallowedExecutionStatuses(ActiveContext context, List<Status> statuses) { setStatuses(context, TEST_EXECUTION_STATUSES_WHICH_DISALLOW_EXECUTIONS, statuses); }
    @Override public void setDisallowedExecutionTestStatusIds(String value) { writeIds(UNEXECUTABLE_EXECUTION_TEST_STATUSES.getKey(), value); }
    @Override public void setDisallowedExecutionTestStatuses(String value) { setDisallowedExecutionTestStatusIds(value); }
    @Override public void setDisallowedExecutionTestStatuses(ActiveContext context, List<Status> statuses) { setStatuses(context, UNEXECUTABLE_EXECUTION_TEST_STATUSES, statuses); }
    @Override public void setDocumentGeneratorEnabled(boolean enabled) { put(DOCUMENT_GENERATOR_ENABLED, enabled); }
    @Override public void setLastRunTime(long projectId) { write(ARCHIVING_LAST_RUN, projectId); }
    @Override public void setNotifyWithTestStatusIds(String value) { writeIds(NOTIFIABLE_FINAL_TEST_RUN_STATUSES.getKey(), value); }
    @Override public void setRavenAnalyticsEnabled(boolean enabled) { put(RAVEN_ANALYTICS_ENABLED, enabled); }
    @Override public void setShouldDisplayTestRunCustomFieldPage(boolean enabled) { put(TEST_RUN_CUSTOM_FIELD_ENABLED_FOR_PROJECT_ADMINS, enabled); }
    @Override public void setShouldDisplayTestStepCustomFieldPage(boolean enabled) { put(TEST_STEP_CUSTOM_FIELD_ENABLED_FOR_PROJECT_ADMINS, enabled); }
    @Override public void setTestRepositoryEnabled(boolean enabled) { put(TEST_REPOSITORY_ENABLED, enabled); }
    @Override public void setTestRunCustomFieldPageDisplayed(boolean enabled) { setShouldDisplayTestRunCustomFieldPage(enabled); }
    @Override public void setTestStepCustomFieldPageDisplayed(boolean enabled) { setShouldDisplayTestStepCustomFieldPage(enabled); }
    @Override public void setTimeTrackingEnabled(boolean enabled) { put(TIME_TRACKING_ENABLED, enabled); }
    @Override public void setTimeTrackingEnabled(ActiveContext context, boolean enabled) { set(context, TIME_TRACKING_ENABLED, enabled); }

    @Override
    public boolean updateConsiderOnlyFinalStatuses(boolean enabled)
    {
        // Compared before the write, so the result tells whether the flag changed.
        boolean changed = isConsiderOnlyFinalStatuses() != enabled;
        put(TEST_STATUS_ONLY_FINAL_STATUSES, enabled);
        return changed;
    }

    /**
     * Adds the project to the requirement projects or takes it out; true when it is in the state asked for.
     */
    @Override
    public boolean updateIssueTypeMappingEnabled(long projectId, boolean enabled)
    {
        // A new list on each read, so it can be changed here without touching the cache.
        List<String> projects = getEnabledProjectIds();
        String id = String.valueOf(projectId);
        // Removed first, so enabling an enabled project does not add it twice; it moves to the end
        // instead. If the stored list holds duplicates, only the first copy is removed.
        projects.remove(id);
        if (enabled) {
            projects.add(id);
        }
        writeList(REQUIREMENT_PROJECTS.getKey(), projects);
        // True when the list now holds the id exactly as asked.
        return getEnabledProjectIds().contains(id) == enabled;
    }

    /**
     * The settings in force in one context, read when asked.
     */
    private final class Settings implements ContextAwareSettings
    {
        private final ActiveContext context;

        private Settings(ActiveContext context)
        {
            // Null means global, so every getter below can rely on having a context.
            this.context = context == null ? ActiveContext.global() : context;
        }

        /**
         * The global context is always enabled; a project is enabled only while its settings flag
         * is on.
         */
        @Override public boolean isEnabled() { return context.isGlobal() || isProjectConfigured(context.getProjectId()); }
        /**
         * Reads the context's own key, not the value in force. A project with no bypass stored
         * reads false, whatever the global value is.
         */
        @Override public boolean isBypassEnabled() { return bool(key(context, BYPASS_ENABLED)); }
        /**
         * Each context getter goes through inForce: the project's value while its settings are
         * enabled and it stored one, otherwise the global value.
         */
        @Override public boolean isDisplayPreConditionBeforeTestDetails() { return bool(context, DISPLAY_PRECONDITION_BEFORE_TEST_DETAILS); }
        @Override public boolean isDisplayManualTestStepsTableLimitHeight() { return bool(context, DISPLAY_MANUAL_TEST_STEPS_TABLE_LIMIT_HEIGHT); }
        @Override public boolean canSetFinalTestRunStatus() { return bool(context, CAN_SET_FINAL_TEST_RUN_STATUS); }
        @Override public boolean canExecuteTestRunInline() { return bool(context, CAN_EXECUTE_TEST_RUN_INLINE); }
        @Override public boolean canEditTestRunDates() { return bool(context, CAN_EDIT_TEST_RUN_DATES); }
        @Override public boolean canSetTimeTrackingValue() { return bool(context, CAN_SET_TIME_TRACKING_VALUE); }
        @Override public boolean isTimeTrackingEnabled() { return bool(context, TIME_TRACKING_ENABLED); }
        @Override public boolean isRestrictTestExecutionToAssignee() { return bool(context, RESTRICT_TEST_EXECUTION_TO_ASSIGNE); }
        @Override public boolean isRestrictAutomatedTestRunStatus() { return bool(context, RESTRICT_AUTOMATED_TEST_RUN_STATUS); }
        @Override public boolean shouldFailAllSteps() { return bool(context, TEST_RUN_FAIL_ALL_STEPS); }
        @Override public boolean shouldLogTestExecutionStatusActivity() { return bool(context, LOG_TEST_EXECUTION_STATUS_ACTIVITY); }
        @Override public boolean isLinkDefectsWithTestExecution() { return bool(context, LINK_DEFECTS_WITH_TEST_EXEC); }
        @Override public boolean isLinkDefectsWithTest() { return bool(context, LINK_DEFECTS_WITH_TEST); }
        @Override public boolean isLinkDefectsWithRequirement() { return bool(context, LINK_DEFECTS_WITH_REQUIREMENT); }
        @Override public boolean isLinkClonedTestToTestSetDefault() { return bool(context, LINK_CLONED_TEST_TO_ORIGINAL_TEST_SET); }
        @Override public boolean isLinkClonedTestToTestPlanDefault() { return bool(context, LINK_CLONED_TEST_TO_ORIGINAL_TEST_PLAN); }
        @Override public boolean isDefectDescriptionDefault() { return bool(context, DEFECT_DESCRIPTION_DEFAULT_VALUE_ENABLED); }
        @Override public boolean isDefectAffectedVersionStrategy() { return bool(context, DEFECT_AFFECT_VERSION_VALUE_STRATEGY); }
        /**
         * Unknown status ids are dropped. A project that stored an empty list gets no statuses,
         * not the global ones.
         */
        @Override public List<Status> getDisallowedExecutionTestStatuses() { return statuses(context, UNEXECUTABLE_EXECUTION_TEST_STATUSES); }
        @Override public List<Status> getDisallowedExecutionStatuses() { return statuses(context, TEST_EXECUTION_STATUSES_WHICH_DISALLOW_EXECUTIONS); }
        @Override public ConfigStringValue getWorkflowInProgressStatus() { return value(context, WORKFLOW_INPROGRESS_STATUS); }
        @Override public ConfigStringValue getWorkflowResolvedStatus() { return value(context, WORKFLOW_RESOLVED_STATUS); }
        @Override public ConfigStringValue getResolution() { return value(context, RESOLUTION_OPTION); }
        /**
         * Stored as enum names and read back ignoring case.
         */
        @Override public DefectEnvironmentStrategy getDefectEnvironmentStrategy() { return DefectEnvironmentStrategy.getFromNameIgnoreCase(str(inForce(context, DEFECT_ENVIRONMENT_DEFAULT_VALUE_STRATEGY))); }
        @Override public DefectLabelStrategy getDefectLabelStrategy() { return DefectLabelStrategy.getFromNameIgnoreCase(str(inForce(context, DEFECT_LABEL_DEFAULT_VALUE_STRATEGY))); }
        @Override public ComponentSource getDefectComponentStrategy() { return ComponentSource.getFromNameIgnoreCase(str(inForce(context, DEFECT_COMPONENT_DEFAULT_VALUE_STRATEGY))); }
    }
}
