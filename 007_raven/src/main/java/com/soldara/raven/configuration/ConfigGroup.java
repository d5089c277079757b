package com.soldara.raven.configuration;

/**
 * Where a setting is listed in the exported configuration: a path of sections separated by "/".
 */
public enum ConfigGroup
{
    /**
     * The empty path splits on "/" into a single empty section.
     */
    NONE(""),
    UNUSED_OR_DEPRECATED("Unused or Deprecated"),
    INTERNAL_PROPERTIES("Internal Properties"),
    /**
     * Each "/" opens a nested section, so a section name cannot itself contain "/". The text
     * decides where a setting appears in the export, so editing it moves the setting.
     */
    ISSUE_TYPE_MAPPING_REQ_ISSUE_TYPES("Issue Type Mapping/Requirement Issue Types"),
    ISSUE_TYPE_MAPPING_DEFECT_ISSUE_TYPES("Issue Type Mapping/Defect Issue Types"),
    ISSUE_TYPE_MAPPING_SUB_REQS("Issue Type Mapping/Sub-Requirements"),
    REQUIREMENT_PROJECTS("Requirement Projects"),
    REQUIREMENT_COVERAGE("Requirement Coverage"),
    REQ_COVERAGE_STRATEGY("Requirement Coverage/Coverage Strategy"),
    CUSTOM_FIELDS_REQ_STATUS_CF_VERSIONS("Custom Fields/Requirement Status/Versions"),
    CUSTOM_FIELDS_TESTSET_STATUS_CF_VERSIONS("Custom Fields/Test Set Status/Versions"),
    CUSTOM_FIELDS_TESTRUN_STATUS_CF_VERSIONS("Custom Fields/Test Run Status/Versions"),
    DEFAULT_COLUMN_LAYOUT("Default Column Layout"),
    /**
     * Both ExtraConfigGroup entries use this group, so test statuses and test step statuses are
     * listed in the same section.
     */
    MANAGE_TEST_STATUSES_PREFERENCES("Test Statuses"),
    XRAY_ENTERPRISE("Enterprise"),
    MISC("Miscellaneous"),
    MISC_AUTOMATED_STEP_LIBRARY("Miscellaneous/Automated Step Library"),
    MISC_BULK_OPERATIONS("Miscellaneous/Bulk Operations"),
    MISC_CLONE_ISSUES("Miscellaneous/Clone Issues"),
    MISC_CUCUMBER_EXPORT("Miscellaneous/Cucumber Export"),
    MISC_CUCUMBER_EXPORT_PREFIX("Miscellaneous/Cucumber Export/Prefixes"),
    MISC_CUCUMBER_LANGUAGE("Miscellaneous/Cucumber Language"),
    MISC_DATASETS("Miscellaneous/Datasets"),
    MISC_DEFECT_DEFAULT_VALUES("Miscellaneous/Defect Default Values"),
    MISC_DEFECT_LINKS("Miscellaneous/Defect Links"),
    MISC_GADGETS("Miscellaneous/Gadgets"),
    MISC_HIRARCHICAL_TEST_ORGANIZATION("Miscellaneous/Hierarchical Test Organization"),
    MISC_NOTIFICATIONS("Miscellaneous/Notifications"),
    MISC_REQUIREMENT_PROJECT("Miscellaneous/Requirement Project"),
    MISC_REST_API("Miscellaneous/REST API"),
    MISC_TESTRUN_OPTIONS("Miscellaneous/Test Run Options"),
    MISC_TESTS_PER_TESTPLAN("Miscellaneous/Tests per Test Plan"),
    MISC_USAGE_METRICS("Miscellaneous/Usage Metrics"),
    MISC_WORKFLOW_STATUS("Miscellaneous/Workflow Status");

    private final String path;

    ConfigGroup(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}
