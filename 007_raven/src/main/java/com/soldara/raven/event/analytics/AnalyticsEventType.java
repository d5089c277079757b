/*
 * Fixed set of user actions that analytics events report: opening screens and reports, creating
 * gadgets, importing or exporting tests and reports, and saving configuration sections. Each
 * constant carries a readable description, set once in the constructor. The prefixes group the
 * constants: ENTERED_ marks opened screens, NEW_GADGET_ marks gadget creation, IMPORTED_,
 * EXPORTED_ and SUCCESSFUL_IMPORT_ mark transfers, and CONFIGURATION_ marks saved settings.
 */
package com.soldara.raven.event.analytics;

public enum AnalyticsEventType
{
    ENTERED_TEST_REPOSITORY("Entered Test Repository"),
    ENTERED_CONTACT_PRODUCT_SUPPORT("Entered Contact Product Support"),
    ENTERED_TEST_PLAN_BOARD("Entered Test Plan Board"),
    ENTERED_AUTOMATED_STEPS_LIBRARY("Entered Automated Steps Library"),
    /**
     * The two successful-import constants differ only in which importer produced the tests, as
     * their descriptions show.
     */
    SUCCESSFUL_IMPORT_TEST_CASE_IMPORTER("Tests successfully imported using Test Case Importer"),
    SUCCESSFUL_IMPORT_HPALM_IMPORTER("Tests successfully imported using HP ALM Importer"),
    ENTERED_REPORT_TEST_EXECUTION("Entered Test Execution Report"),
    ENTERED_REPORT_TEST_PLANS("Entered Test Plans Report"),
    ENTERED_REPORT_TEST_RUNS("Entered Test Runs Report"),
    ENTERED_REPORT_TRACEABILITY("Entered Traceability Report"),
    ENTERED_REPORT_HISTORICAL_REQ_COVERAGE("Entered Historical Requirement Coverage Report"),
    ENTERED_REPORT_OVERALL_REQ_COVERAGE("Entered Overall Requirement Coverage Report"),
    /**
     * Each NEW_GADGET_ constant stands for one gadget kind, named in its description.
     */
    NEW_GADGET_HISTORICAL_REQ_COVERAGE("Created new Historical Daily Requirement Coverage gadget"),
    NEW_GADGET_OVERALL_REQ_COVERAGE("Created new Overall Requirement Coverage gadget"),
    NEW_GADGET_OVERALL_TESTS_RESULTS("Created new Overall Test Results gadget"),
    NEW_GADGET_REQUIREMENTS_LIST("Created new Requirements List gadget"),
    NEW_GADGET_TEST_RUNS_LIST("Created new Test Runs List gadget"),
    NEW_GADGET_TEST_RUNS_SUMMARY("Created new Test Runs Summary gadget"),
    NEW_GADGET_TESTS_EVOLUTION("Created new Tests Evolution gadget"),
    NEW_GADGET_TESTS_LIST("Created new Tests List gadget"),
    IMPORTED_CUCUMBER_FEATURE("Imported Cucumber features"),
    EXPORTED_CUCUMBER_TESTS("Exported Cucumber Tests"),
    EXPORTED_REPORT_TEST_EXECUTION("Exported Test Execution Report"),
    EXPORTED_REPORT_TEST_PLANS("Exported Test Plans Report"),
    EXPORTED_REPORT_TEST_RUNS("Exported Test Runs Report"),
    EXPORTED_REPORT_TRACEABILITY("Exported Traceability Report"),
    EXPORTED_DEFECT_REPORT_TRACEABILITY("Exported Defect Traceability Report"),
    /**
     * Each configuration constant matches one settings section, named in its description, and
     * records a save of that section.
     */
    CONFIGURATION_MISCELLANEOUS_SAVED("Saved changes on Miscellaneous section"),
    CONFIGURATION_CUSTOM_FIELDS_SAVED("Saved changes on Custom Fields section"),
    CONFIGURATION_ISSUE_TYPE_MAPPING_SAVED("Saved changes on Issue Type Mapping section"),
    CONFIGURATION_REQUIREMENT_COVERAGE_SAVED("Saved changes on Requirement Coverage section"),
    CONFIGURATION_REQUIREMENT_PROJECTS_SAVED("Saved changes on Requirement Projects section"),
    CONFIGURATION_MANAGE_TEST_STATUSES_SAVED("Saved changes on Manage Test Statuses section"),
    CONFIGURATION_MANAGE_TEST_STEP_STATUSES_SAVED("Saved changes on Manage Test Step Statuses section"),
    CONFIGURATION_DEFAULT_COLUMN_LAYOUT_SAVED("Saved changes on Default Column Layout section");
    
    /**
     * Not final, but assigned only in the constructor, so each constant's text stays fixed once
     * the enum is loaded.
     */
    private String description;
    
    AnalyticsEventType(String description)
    {
        this.description = description;
    }
    
    /**
     * Returns the readable text, not the constant name; for example ENTERED_TEST_REPOSITORY gives
     * "Entered Test Repository".
     */
    public String getDescription()
    {
        return description;
    }
    
}
