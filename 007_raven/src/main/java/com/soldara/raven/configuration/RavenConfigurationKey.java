/*
 * Maps each plugin setting to a dotted property key and a ConfigGroup, and reads the stored value
 * through RavenProperties using a PropertySet type constant to pick the typed getter. By default
 * readPropertyValue returns whatever readProperty returns. A few constants override one of the two
 * to return a derived value instead: a count of stored requirement projects, a link type id looked
 * up by name, or workflow status names resolved from stored ids. Read failures are logged and
 * turned into a message string or an empty value rather than thrown, so callers always receive an
 * Object they must inspect.
 */
package com.soldara.raven.configuration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.opensymphony.module.propertyset.PropertySet;
import com.soldara.raven.util.RavenProperties;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each constant pairs the property name handed to RavenProperties with the ConfigGroup it belongs
 * to; constants with a body are anonymous subclasses that replace one of the read methods.
 */
public enum RavenConfigurationKey {

    REQUIREMENT_ISSUE_TYPES("issue-type-mapping.requirements", ConfigGroup.ISSUE_TYPE_MAPPING_REQ_ISSUE_TYPES),
    DEFECT_ISSUE_TYPES("issue-type-mapping.defects", ConfigGroup.ISSUE_TYPE_MAPPING_DEFECT_ISSUE_TYPES),
    OLD_REQUIREMENT_PROJECT("project-mapping.requirements", ConfigGroup.UNUSED_OR_DEPRECATED),
    /**
     * Overrides readProperty itself, so readPropertyValue returns the same count, and the
     * propertySetType argument is ignored.
     */
    REQUIREMENT_PROJECTS("requirement-coverage.projects", ConfigGroup.REQUIREMENT_PROJECTS) {
        @Override
        public Object readProperty(int propertySetType) {
            try {
                // The stored value is always read as text, whatever type the caller asks for.
                String requirementprojectsJson = RavenProperties.getText(getKey());
                // Parsed as a raw List, so the element type does not matter; only the size is
                // used.
                final List requirementProjects = new Gson().fromJson(requirementprojectsJson, List.class);
                // Gson yields null for a missing or empty value, which is reported as 0; for
                // example "[\"A\",\"B\"]" gives 2.
                return requirementProjects == null ? 0 : requirementProjects.size();
            } catch (JsonSyntaxException | ClassCastException e) {
                logger.error("An error occurred while counting the requirement projects ", e);
                // On a parse failure the caller gets a message string naming the exception class
                // instead of an Integer count.
                return "An error occurred while counting the requirement projects: " + e.getClass();
            }
        }
    },
    REQ_COVERAGE_HISTORIC_DAYS("requirement-coverage.historic-chart.days", ConfigGroup.REQUIREMENT_COVERAGE),
    REQ_COVERAGE_HISTORIC_MAX_DAYS("requirement-coverage.historic-chart.max-days", ConfigGroup.REQUIREMENT_COVERAGE),
    REQ_COVERAGE_INCLUDE_PREVIOUS_VERSIONS("requirement-coverage.charts.include-previous-versions", ConfigGroup.REQUIREMENT_COVERAGE),
    REQUIREMENT_STATUS_CF_VERSIONS("requirement-status-cf.versions", ConfigGroup.CUSTOM_FIELDS_REQ_STATUS_CF_VERSIONS),
    TESTSET_STATUS_CF_VERSION("testset-status-cf.version", ConfigGroup.CUSTOM_FIELDS_TESTSET_STATUS_CF_VERSIONS),
    TESTRUN_STATUS_CF_VERSION("testrun-status-cf.version", ConfigGroup.CUSTOM_FIELDS_TESTRUN_STATUS_CF_VERSIONS),
    IGNORED_REQUIREMENT_STATUSES("requirement-coverage.ignored-requirement-statuses", ConfigGroup.REQUIREMENT_COVERAGE),
    IGNORED_TEST_STATUSES("requirement-coverage.ignored-test-statuses", ConfigGroup.REQUIREMENT_COVERAGE),
    /**
     * Overrides only readPropertyValue, so readProperty still returns the raw stored JSON while
     * readPropertyValue returns the resolved status names.
     */
    UNEXECUTABLE_EXECUTION_TEST_STATUSES("test-execution.unexecutable-test-statuses", ConfigGroup.MISC_WORKFLOW_STATUS) {
        @Override
        public Object readPropertyValue(int propertySetType) {
            return loadWorkflowStatuses(this, propertySetType);
        }
    },
    REQ_COVERAGE_FLAT("requirement-coverage.show-flat-requirements", ConfigGroup.REQUIREMENT_COVERAGE),
    REQ_COVERAGE_SRP("requirement-coverage.single-responsibility-principle", ConfigGroup.REQUIREMENT_COVERAGE),
    REQUIREMENT_COVERAGE_IGNORED_REQUIREMENT_LABELS("requirement-coverage.ignored-requirement-labels", ConfigGroup.REQUIREMENT_COVERAGE),
    SUB_REQUIREMENT_AS_SUB_TASK_ISSUES("subrequirements.use-subtaks-issues", ConfigGroup.ISSUE_TYPE_MAPPING_SUB_REQS),
    /**
     * Stores a link type name but readPropertyValue reports the matching link type id as a string;
     * readProperty still returns the stored name.
     */
    SUB_REQUIREMENT_LINK_TYPE("subrequirements.link-type-name", ConfigGroup.ISSUE_TYPE_MAPPING_SUB_REQS) {
        @Override
        public Object readPropertyValue(int propertySetType) {
            try {
                String linkTypeName = RavenProperties.getText(getKey());

                // A blank or missing name short-circuits to an empty string before any lookup
                // through IssueLinkTypeManager.
                if (StringUtils.isBlank(linkTypeName)) {
                    return "";
                }

                // Several link types can share a name; only the first id returned by the manager
                // is used, and no match gives an empty string.
                return ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypesByName(linkTypeName)
                        .stream()
                        .map(IssueLinkType::getId)
                        .map(String::valueOf)
                        .findFirst()
                        .orElse("");

            } catch (Exception e) {
                logger.error("An error occurred while getting Sub Requirements Issue Link Type Id ", e);
                return "";
            }
        }
    },
    SUB_REQUIREMENT_LINK_PARENT_NAME("subrequirements.parent-link-name", ConfigGroup.ISSUE_TYPE_MAPPING_SUB_REQS),
    SUB_REQUIREMENT_LINK_CHILD_NAME("subrequirements.child-link-name", ConfigGroup.ISSUE_TYPE_MAPPING_SUB_REQS),
    SUB_REQUIREMENT_EPIC_STORY("requirement-coverage.epic-story-enabled", ConfigGroup.ISSUE_TYPE_MAPPING_SUB_REQS),
    CUCUMBER_SHOW_EXPORT_LABEL_PREFIX("cucumber-export.show-label-prefix-config", ConfigGroup.UNUSED_OR_DEPRECATED),
    CUCUMBER_EXPORT_TEST_LABEL_PREFIX("cucumber-export.test-label-prefix", ConfigGroup.MISC_CUCUMBER_EXPORT_PREFIX),
    CUCUMBER_EXPORT_TESTSET_LABEL_PREFIX("cucumber-export.testset-label-prefix", ConfigGroup.MISC_CUCUMBER_EXPORT_PREFIX),
    CUCUMBER_EXPORT_REQ_LABEL_PREFIX("cucumber-export.requirement-label-prefix", ConfigGroup.MISC_CUCUMBER_EXPORT_PREFIX),
    CUCUMBER_EXPORT_PRECOND_LABEL_PREFIX("cucumber-export.precondition-label-prefix", ConfigGroup.MISC_CUCUMBER_EXPORT_PREFIX),
    CUCUMBER_EXPORT_TESTPLAN_LABEL_PREFIX("cucumber-export.testplan-label-prefix", ConfigGroup.MISC_CUCUMBER_EXPORT_PREFIX),
    DEFAULT_TEST_COVERAGE_COLUMN_LAYOUT("default-column-layout.test-coverage", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TESTEXEC_TESTRUN_COLUMN_LAYOUT("default-column-layout.testexec.testrun", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_PRECONDITION_COLUMN_LAYOUT("default-column-layout.test.precondition", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TESTPLAN_TEST_COLUMN_LAYOUT("default-column-layout.testplan.test", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TESTPLAN_TESTEXEC_COLUMN_LAYOUT("default-column-layout.testplan.testexec", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_TESTRUN_COLUMN_LAYOUT("default-column-layout.test.testrun", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_TESTSET_COLUMN_LAYOUT("default-column-layout.test.testset", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_TESTPLAN_COLUMN_LAYOUT("default-column-layout.test.testplan", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TESTSET_TEST_COLUMN_LAYOUT("default-column-layout.testset.test", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_PROJECT_TESTSET_COLUMN_LAYOUT("default-column-layout.project.testset", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_PROJECT_TEST_COLUMN_LAYOUT("default-column-layout.project.test", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_PROJECT_TESTEXEC_COLUMN_LAYOUT("default-column-layout.project.testexec", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_PROJECT_TESTPLAN_COLUMN_LAYOUT("default-column-layout.project.testplan", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_ISSUE_SEARCH_COLUMN_LAYOUT("default-column-layout.test.issuesearch", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_SET_ISSUE_SEARCH_COLUMN_LAYOUT("default-column-layout.test-set.issuesearch", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_EXECUTION_ISSUE_SEARCH_COLUMN_LAYOUT("default-column-layout.test-execution.issuesearch", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_SUB_TEST_EXECUTION_ISSUE_SEARCH_COLUMN_LAYOUT("default-column-layout.sub-test-execution.issuesearch", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_PRE_CONDITION_ISSUE_SEARCH_COLUMN_LAYOUT("default-column-layout.pre-condition.issuesearch", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DEFAULT_TEST_PLAN_ISSUE_SEARCH_COLUMN_LAYOUT("default-column-layout.test-plan.issuesearch", ConfigGroup.DEFAULT_COLUMN_LAYOUT),
    DISPLAY_PRECONDITION_BEFORE_TEST_DETAILS("test-issue-view.display-precondition-before-test-details.enabled", ConfigGroup.MISC),
    DISPLAY_MANUAL_TEST_STEPS_TABLE_LIMIT_HEIGHT("manual-test-steps-table.limit-height.enabled", ConfigGroup.MISC),
    SHOW_XEA_EXECUTION_LINK("show-xea-execution-link", ConfigGroup.MISC),
    LOG_TEST_EXECUTION_STATUS_ACTIVITY("log-test-execution-status-activity", ConfigGroup.MISC),
    DELETE_TEST_DEFINITION("delete-test-definition", ConfigGroup.MISC),
    TEST_RUN_CUSTOM_FIELD_ENABLED_FOR_PROJECT_ADMINS("display-test-run-custom-field-page", ConfigGroup.MISC),
    TEST_STEP_CUSTOM_FIELD_ENABLED_FOR_PROJECT_ADMINS("display-test-step-custom-field-page", ConfigGroup.MISC),
    USE_VERSIONED_TESTSETS_FOR_REQUIREMENT_COVERAGE("requirement-coverage.use-versioned-testsets", ConfigGroup.REQ_COVERAGE_STRATEGY),
    USE_VERSIONED_TESTEXEC_FOR_REQUIREMENTS_COVERAGE("requirement-coverage.use-versioned-testexecs", ConfigGroup.REQ_COVERAGE_STRATEGY),
    RESTRICT_AUTOMATED_TEST_RUN_STATUS("restrict-automated-testrun-status", ConfigGroup.MISC_TESTRUN_OPTIONS),
    CAN_SET_FINAL_TEST_RUN_STATUS("set-final-testrun-status", ConfigGroup.MISC_TESTRUN_OPTIONS),
    CAN_EXECUTE_TEST_RUN_INLINE("can-execute-testrun-inline", ConfigGroup.MISC_TESTRUN_OPTIONS),
    CAN_EDIT_TEST_RUN_DATES("can-edit-testrun-dates", ConfigGroup.MISC_TESTRUN_OPTIONS),
    TEST_RUN_FAIL_ALL_STEPS("testrun.fail-all-steps", ConfigGroup.MISC_TESTRUN_OPTIONS),
    LINK_DEFECTS_WITH_TEST_EXEC("link-defects-with-test-exec", ConfigGroup.MISC_DEFECT_LINKS),
    LINK_DEFECTS_WITH_TEST("link-defects-with-test", ConfigGroup.MISC_DEFECT_LINKS),
    LINK_DEFECTS_WITH_REQUIREMENT("link-defects-with-requirement", ConfigGroup.MISC_DEFECT_LINKS),
    DEFECT_ENVIRONMENT_DEFAULT_VALUE_STRATEGY("defect-default-value.environment-strategy", ConfigGroup.MISC_DEFECT_DEFAULT_VALUES),
    DEFECT_DESCRIPTION_DEFAULT_VALUE_ENABLED("defect-default-value.description-steps", ConfigGroup.MISC_DEFECT_DEFAULT_VALUES),
    DEFECT_AFFECT_VERSION_VALUE_STRATEGY("defect-default-value.affect-versions", ConfigGroup.MISC_DEFECT_DEFAULT_VALUES),
    TEST_STATUS_ONLY_FINAL_STATUSES("test-status.only-final-statuses", ConfigGroup.MANAGE_TEST_STATUSES_PREFERENCES),
    /**
     * Resolves its stored JSON list of status ids to status names in the same way as
     * UNEXECUTABLE_EXECUTION_TEST_STATUSES.
     */
    TEST_EXECUTION_STATUSES_WHICH_DISALLOW_EXECUTIONS("test-execution.disallowed-execution-statuses", ConfigGroup.MISC_WORKFLOW_STATUS) {
        @Override
        public Object readPropertyValue(int propertySetType) {
            return loadWorkflowStatuses(this, propertySetType);
        }
    },
    CUCUMBER_EXPORT_DEFAULT_ENVIRONMENT_LANGUAGE("cucumber-export.default-environment-language", ConfigGroup.MISC_CUCUMBER_LANGUAGE),
    CUCUMBER_EXPORT_FEATURE_NAME("cucumber-export.feature-name", ConfigGroup.MISC_CUCUMBER_EXPORT),
    CUCUMBER_EXPORT_WITH_UNDERSCORE("cucumber-export.with-underscore", ConfigGroup.MISC_CUCUMBER_EXPORT),
    CUCUMBER_EXPORT_CONSIDERING_REQUIREMENT("cucumber-export.considering-requirement", ConfigGroup.MISC_CUCUMBER_EXPORT),
    DEFECT_LABEL_DEFAULT_VALUE_STRATEGY("defect-default-value.label-strategy", ConfigGroup.MISC_DEFECT_DEFAULT_VALUES),
    DEFECT_COMPONENT_DEFAULT_VALUE_STRATEGY("defect-default-value.component-strategy",ConfigGroup.MISC_DEFECT_DEFAULT_VALUES),
    WORKFLOW_INPROGRESS_STATUS("test-execution.automatic-workflow-transitions.inprogress-status", ConfigGroup.MISC_WORKFLOW_STATUS),
    WORKFLOW_RESOLVED_STATUS("test-execution.automatic-workflow-transitions.resolved-status", ConfigGroup.MISC_WORKFLOW_STATUS),
    RESOLUTION_OPTION("test-execution.automatic-workflow-transitions.resolution-option", ConfigGroup.MISC_WORKFLOW_STATUS),
    LINK_CLONED_TEST_TO_ORIGINAL_TEST_SET("link.cloned-test-to-original-test-set.enabled",ConfigGroup.MISC_CLONE_ISSUES),
    LINK_CLONED_TEST_TO_ORIGINAL_TEST_PLAN("link.cloned-test-to-original-test-plan.enabled",ConfigGroup.MISC_CLONE_ISSUES),
    TEST_REPOSITORY_ENABLED("test-repository.enabled", ConfigGroup.MISC_HIRARCHICAL_TEST_ORGANIZATION),
    TEST_REPOSITORY_ROLES_ALLOWED("test-repository.roles.allowed", ConfigGroup.MISC_HIRARCHICAL_TEST_ORGANIZATION),
    AUTOMATED_STEPS_LIBRARY_ENABLED("automated-steps-library.enabled", ConfigGroup.MISC_AUTOMATED_STEP_LIBRARY),
    PROJECT_ISSUETYPE_GROUPS_ALLOWED("project-issuetype.groups.allowed", ConfigGroup.MISC),
    TESTS_ISSUELINK_ID("tests-issuelink.id", ConfigGroup.INTERNAL_PROPERTIES),
    TESTS_ISSUELINK_NAME("tests-issuelink.name", ConfigGroup.INTERNAL_PROPERTIES),
    TESTS_ISSUELINK_INWARD("tests-issuelink.inward-description", ConfigGroup.INTERNAL_PROPERTIES),
    TESTS_ISSUELINK_OUTWARD("tests-issuelink.outward-description", ConfigGroup.INTERNAL_PROPERTIES),
    DEFECT_ISSUELINK_ID("defect-issuelink.id", ConfigGroup.INTERNAL_PROPERTIES),
    DEFECT_ISSUELINK_NAME("defect-issuelink.name", ConfigGroup.INTERNAL_PROPERTIES),
    DEFECT_ISSUELINK_INWARD("defect-issuelink.inward-description", ConfigGroup.INTERNAL_PROPERTIES),
    DEFECT_ISSUELINK_OUTWARD("defect-issuelink.outward-description", ConfigGroup.INTERNAL_PROPERTIES),
    RAVEN_NOTIFICATION_SCHEME_PREFIX("raven_notification_scheme", ConfigGroup.INTERNAL_PROPERTIES),
    RAVEN_PROJECT_NOTIFICATION_GROUPS_ALLOWED("raven_notification-groups-allowed", ConfigGroup.MISC_NOTIFICATIONS),
    NOTIFIABLE_FINAL_TEST_RUN_STATUSES("raven_notifiable-final-test-run-statuses", ConfigGroup.MISC_NOTIFICATIONS),
    RAVEN_ANALYTICS_ENABLED("analytics.enabled",ConfigGroup.MISC_USAGE_METRICS),
    API_MAX_RESULTS("api-max-results-without-pagination.value",ConfigGroup.MISC_REST_API),
    API_MAX_BULK("api-max-bulk-execute.value",ConfigGroup.MISC_BULK_OPERATIONS),
    MAX_PARAMETER_VALUE_SIZE("dataset-parameter-max-size.value",ConfigGroup.MISC_DATASETS),
    REPORT_MAX_REPORTS("report-max-requirements-per-report.value",ConfigGroup.MISC_REQUIREMENT_PROJECT),
    DIALOG_MAX_TESTS_ADDED_TO_REQ("dialog-max-tests-added-to-requirements.value",ConfigGroup.MISC_REQUIREMENT_PROJECT),
    TEST_EVOLUTION_TESTS_LIMIT("test-evolution-tests-limit.value", ConfigGroup.MISC_GADGETS),
    TEST_EVOLUTION_TEST_EXECS_LIMIT("test-evolution-test-executions-limit.value", ConfigGroup.MISC_GADGETS),
    TEST_RUNS_LIST_LIMIT("test-runs-list-limit.value", ConfigGroup.MISC_GADGETS),
    MAX_TESTS_PER_TESTPLAN("testplan-max-tests-per-testplan-value",ConfigGroup.MISC_TESTS_PER_TESTPLAN),
    RESTRICT_TEST_EXECUTION_TO_ASSIGNE("restrict-test-execution-to-assignee",ConfigGroup.MISC),
    DESIGN_WISE_URL("xray-enterprise-design-wise-url", ConfigGroup.XRAY_ENTERPRISE),
    VALIDATE_CUCUMBER_SCENARIOS("cucumber-validate-cucumber-scenarios", ConfigGroup.MISC),
    DOCUMENT_GENERATOR_ENABLED("document-generator.enabled", ConfigGroup.MISC),
    ADD_TESTS_TO_TEST_PLAN_ENABLED("add-tests-to-test-plan.enabled", ConfigGroup.MISC_REST_API),
    DOCGEN_BULK_ISSUES_LIMIT("docgen-max-issues-bulk-limit.value", ConfigGroup.MISC),
    MAX_CALC_THREADS("requirement-calculator.limit-threads.number", ConfigGroup.MISC),
    MAX_TEST_REPOSITORY_MAX_FOLDER_LEAVES("test-repository-max-folder-leaves-limit.value", ConfigGroup.NONE),
    DIRECT_ACCESS_UPDATE_INTERVAL("raven-direct-testplan-access", ConfigGroup.INTERNAL_PROPERTIES),
    INSTANT_UPDATE_INTERVAL("raven-instant-testplan-update", ConfigGroup.INTERNAL_PROPERTIES),
    UPDATER_SERVICE_INTERVAL("raven-update-testplan-service", ConfigGroup.INTERNAL_PROPERTIES),
    MIGRATION_TO_CLOUD_FILE_SIZE("raven-migration-to-cloud-file-size", ConfigGroup.INTERNAL_PROPERTIES),
    UPDATER_SERVICE_CRON_EXPRESSION("raven-update-testplan-service-cron-expression", ConfigGroup.INTERNAL_PROPERTIES),
    TIME_TRACKING_ENABLED("time-tracking.enabled", ConfigGroup.MISC_TESTRUN_OPTIONS),
    CAN_SET_TIME_TRACKING_VALUE("set-time-tracking-value", ConfigGroup.MISC_TESTRUN_OPTIONS),
    CHAT_SUPPORT_ENABLED("chat-support.enabled", ConfigGroup.MISC),
    XRAY_NOTIFICATIONS_ENABLED("xray-notifications.enabled", ConfigGroup.MISC),
    XRAY_NOTIFICATIONS_BUTTON_ENABLED("xray-notifications-button.enabled", ConfigGroup.MISC)
    ;

    /**
     * A single static logger shared by every constant, including the overriding bodies, which use
     * it only inside their methods.
     */
    private static final Logger logger = LoggerFactory.getLogger(RavenConfigurationKey.class);

    /**
     * The raw property name, used unchanged by every RavenProperties call in this enum.
     */
    private final String key;
    /**
     * Classification only; nothing in this enum reads the group beyond returning it.
     */
    private final ConfigGroup group;

    RavenConfigurationKey(String key, ConfigGroup group) {
        this.key = key;
        this.group = group;
    }

    public String getKey() {
        return key;
    }

    /**
     * The key with '.' and '$' replaced by '_'.
     */
    public String getSafeKey() {
        // Only dots and dollar signs change, hyphens are kept:
        // "requirement-coverage.historic-chart.days" becomes
        // "requirement-coverage_historic-chart_days".
        return key.replace(".", "_").replace("$", "_");
    }

    public ConfigGroup getGroup() {
        return group;
    }

    /**
     * The caller must pass the PropertySet type the value was stored with; the switch only chooses
     * which typed RavenProperties getter reads the key.
     */
    public Object readProperty(int propertySetType) {
        switch (propertySetType) {
            case PropertySet.BOOLEAN:
                // Returns whatever RavenProperties.getBoolean gives for this key, boxed into the
                // Object result.
                return RavenProperties.getBoolean(key);
            case PropertySet.INT:
                return RavenProperties.getInt(key);
            case PropertySet.LONG:
                return RavenProperties.getLong(key);
            case PropertySet.STRING:
                // STRING and TEXT go through different getters (get versus getText), so reading a
                // value with the wrong one of the two may not find it.
                return RavenProperties.get(key);
            case PropertySet.TEXT:
                return RavenProperties.getText(key);
            // Any other type, such as a date or object, is not an exception: it is logged and a
            // descriptive string is returned in place of the value.
            default:
                logger.error("PropertySet '{}' is not currently supported", propertySetType);
                return "PropertySet '" + propertySetType + "' is not currently supported";
        }
    }

    /**
     * Hook for constants that present a derived value; by default it is exactly the raw read, so
     * constants without a body behave the same through either method.
     */
    public Object readPropertyValue(int propertySetType) {
        return readProperty(propertySetType);
    }

    /**
     * Reads a JSON list of status ids and resolves them to the names of existing statuses.
     */
    private static Object loadWorkflowStatuses(RavenConfigurationKey configKey, int propertySetType) {
        try {
            // Read with the STRING getter, so the id list must have been stored as a string
            // property rather than as text.
            String statusesJson = RavenProperties.get(configKey.getKey());
            // A missing or blank value gives an empty list without creating a Gson instance or
            // looking up the StatusManager.
            if(StringUtils.isBlank(statusesJson)) {
                return Collections.emptyList();
            }
            StatusManager statusManager = ComponentAccessor.getComponent(StatusManager.class);
            // Parses a JSON array of status id strings and looks each one up through
            // StatusManager.getStatus; ids with no existing status come back null and are dropped
            // by the filter. For example, ["1","2"] where only "1" still exists yields a
            // single-element list holding that status's name.
            return ((List<String>) new Gson().fromJson(statusesJson, new TypeToken<List<String>>() {
                    }.getType()))
                    .stream()
                    .map(statusManager::getStatus)
                    .filter(Objects::nonNull)
                    .map(IssueConstant::getName)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Error getting workflow statuses '{}'", configKey.getKey(), e);
            return Collections.emptyList();
        }
    }
}
