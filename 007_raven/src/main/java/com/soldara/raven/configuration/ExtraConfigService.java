/*
 * Turns test run statuses and test step statuses into ConfigLeaf entries for configuration export.
 * Each status becomes a LinkedHashMap of labelled fields, stored under its id as a string. The
 * description variants build the same maps and add a Description field at the end. The two public
 * methods each apply one of the group's own functions to this service, so ExtraConfigGroup decides
 * which builder runs.
 */
package com.soldara.raven.configuration;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.node.ConfigLeaf;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RavenComponent
public class ExtraConfigService {

    /**
     * Labels used as keys in each status map; they become the field names in the exported tree.
     */
    private static final String ID_KEY = "Id";
    private static final String NAME_KEY = "Name";
    private static final String COLOR_KEY ="Color";
    private static final String IS_FINAL_KEY = "Is final";
    private static final String REQUIREMENT_STATUS_KEY = "Requirement status";
    private static final String DESCRIPTION_KEY = "Description";
    private static final String TEST_STATUS_KEY = "Test status";

    private final TestStatusManager testStatusManager;
    private final TestStepStatusManager testStepStatusManager;

    public ExtraConfigService(final TestStatusManager testStatusManager,
                              final TestStepStatusManager testStepStatusManager) {
        this.testStatusManager = testStatusManager;
        this.testStepStatusManager = testStepStatusManager;
    }

    ConfigLeaf getTestStatuses(){
        List<TestRunStatus> testStatuses = testStatusManager.getAllTestStatuses();
        // Entries are stored under String.valueOf(id) in the manager's order; if two statuses
        // share an id, the later one replaces the earlier.
        Map<String,Object> testStatusesMap = new LinkedHashMap(testStatuses.size());
        for (TestRunStatus inst : testStatuses) testStatusesMap.put(String.valueOf(inst.getId()), testRunStatusToMap(inst));
        return new ConfigLeaf("Test Statuses", testStatusesMap);
    }

    ConfigLeaf getTestStepStatuses(){
        List<TestStepStatus> testStepStatuses = testStepStatusManager.getAllTestStepStatuses();
        // Entries are stored under String.valueOf(id) in the manager's order; the leaf name
        // differs from the one used for test statuses.
        Map<String,Object> testStepStatusesMap = new LinkedHashMap(testStepStatuses.size());
        for (TestStepStatus inst : testStepStatuses) testStepStatusesMap.put(String.valueOf(inst.getId()), testStepStatusToMap(inst));
        return new ConfigLeaf("Manage Test Step Statuses", testStepStatusesMap);
    }

    /**
     * Because LinkedHashMap keeps insertion order, fields come out as Name, Id, Color, then Test
     * status.
     */
    private Map<String,Object> testStepStatusToMap(TestStepStatus testStepStatus) {

        Map<String,Object> result = new LinkedHashMap<>();

        result.put (NAME_KEY, testStepStatus.getName());
        result.put (ID_KEY, testStepStatus.getId());
        result.put(COLOR_KEY, testStepStatus.getColor());
        result.put(TEST_STATUS_KEY, testStepStatus.getTestRunStatus());
        
        return result;
        
    }
    
    /**
     * Fields come out as Name, Id, Is final, Color, then Requirement status, in insertion order.
     */
    private Map<String,Object> testRunStatusToMap(TestRunStatus testStatus) {

        Map<String,Object> result = new LinkedHashMap<>();

        result.put (NAME_KEY, testStatus.getName());
        result.put (ID_KEY, testStatus.getId());
        result.put(IS_FINAL_KEY, testStatus.isFinal());
        result.put(COLOR_KEY, testStatus.getColor());
        result.put(REQUIREMENT_STATUS_KEY, testStatus.getRequirementStatus());

        return result;
    }
    
    ConfigLeaf getTestStatusesWithDescription(){
        List<TestRunStatus> testStatuses = testStatusManager.getAllTestStatuses();
        Map<String,Object> testStatusesMap = new LinkedHashMap(testStatuses.size());
        for (TestRunStatus inst : testStatuses) {
            // A fresh map is built for each status, so adding Description here only affects this
            // leaf and places it last.
            Map<String,Object> result = testRunStatusToMap(inst);
            result.put(DESCRIPTION_KEY, inst.getDescription());
            testStatusesMap.put(String.valueOf(inst.getId()), result);
        }
        return new ConfigLeaf("Test Statuses", testStatusesMap);
    }

    ConfigLeaf getTestStepStatusesWithDescription(){
        List<TestStepStatus> testStepStatuses = testStepStatusManager.getAllTestStepStatuses();
        Map<String,Object> testStepStatusesMap = new LinkedHashMap(testStepStatuses.size());
        for (TestStepStatus inst : testStepStatuses) {
            // Same as for test statuses: a new map per step status, with Description appended
            // after Test status.
            Map<String,Object> result = testStepStatusToMap(inst);
            result.put(DESCRIPTION_KEY, inst.getDescription());
            testStepStatusesMap.put(String.valueOf(inst.getId()), result);
        }
        return new ConfigLeaf("Manage Test Step Statuses", testStepStatusesMap);
    }

    /**
     * Applies the group's leafFunction with this service as the argument; this is the path used by
     * the global configuration export.
     */
    public ConfigLeaf getConfiguration(ExtraConfigGroup group){
        return group.leafFunction.apply(this);
    }

    /**
     * Applies the group's descriptionLeafFunction; the test run configuration export uses this
     * path.
     */
    public ConfigLeaf getDescriptionConfiguration(ExtraConfigGroup group){
        return group.descriptionLeafFunction.apply(this);
    }
}
