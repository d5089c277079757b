/*
 * Counts a Test's Pre-Conditions for a document, choosing where the count comes from by which
 * constructor built the mapper. With a Test Run that has a start date, it counts the results
 * recorded for that run. With a Test version, it counts the unarchived Pre-Condition links of that
 * version. Otherwise it counts the links of the default version. getPreConditionCountMapping
 * writes the number under the field's own name, and also under the PRE_CONDITIONS_COUNT name when
 * the two differ.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.model.TestRun;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The {@link PreConditionsCountMapper} is a {@link com.soldara.raven.document.generator.mapping.FieldMapper} that handles a
 * Pre-Condition Count document generation.
 */
public class PreConditionsCountMapper extends SimpleFieldMapper implements FieldMapper {
    
    /**
     * Set only by the Test Run constructor; it stays null for the other two.
     */
    private TestRun testRun;
    /**
     * Set only by the version constructor; null means the default version's links are counted.
     */
    private TestVersionBean testVersion;
    
    
    public PreConditionsCountMapper(final Issue issue, final MappingField mappingField, final MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
        testRun = null;
    }
    
    public PreConditionsCountMapper(final Issue issue, final MappingField mappingField, final MappingManagerService mappingManagerService, TestRun testRun) {
        super(issue, mappingField, mappingManagerService);
        this.testRun = testRun;
    }
    
    public PreConditionsCountMapper(final Issue issue, final MappingField mappingField, final MappingManagerService mappingManagerService, TestVersionBean testVersion) {
        super(issue, mappingField, mappingManagerService);
        this.testVersion = testVersion;
    }
    
    /**
     * @return the test Pre-Conditions count mapping.
     */
    @Override
    public Map<String, Object> getMapping() {
        // A run without a start date does not use the run branch and falls through to the
        // link-based counts.
        if (testRun != null && testRun.getStartDate() != null) {
            return getPreConditionCountMapping(getCountAllPreConditionResultsForTestRun());
        }
    
        if (testVersion != null) {
            return getPreConditionCountMapping(mappingManagerService.getRavenIssueLinkManager()
                            .getOutwardPreCondLinkedUnarchivedIssuesWithVersion(issue, testVersion.getId()).size());
        }
    
        // This is reached when the mapper was built without a version, including by the run
        // constructor with a run that has not started.
        return getPreConditionCountMapping(mappingManagerService.getRavenIssueLinkManager()
                        .getOutwardPreCondLinkedUnarchivedIssuesDefaultVersion(issue).size());
    }
    
    /**
     * Builds the Pre-Conditions count mapping.
     * 
     * @param preConditionCount the Pre-Conditions count.
     * @return the Pre-Conditions count mapping.
     */
    private Map<String, Object> getPreConditionCountMapping(long preConditionCount) {
        Map<String, Object> mapping = new HashMap<>();
        
        // In case the Pre-Conditions Count field doesn't exist in the list of fields
        if (!field.getFieldName().equals(XrayFieldEnum.PRE_CONDITIONS_COUNT.getName())) {
            mapping.put(XrayFieldEnum.PRE_CONDITIONS_COUNT.getName(), preConditionCount);
        }
        
        // Whatever the field is named, it always gets the count. For example, a field with another
        // name yields two keys with equal values, while one named PRE_CONDITIONS_COUNT yields a
        // single key.
        mapping.put(field.getFieldName(), preConditionCount);
        
        return mapping;
    }
    
    /**
     * Retrieves the count of all related Pre-Condition results recorded in the Test Run.
     *
     * @return Test Run related Pre-Conditions count.
     */
    private long getCountAllPreConditionResultsForTestRun() {
        // Counts results stored for the run's ID, not Pre-Condition links. A null run or a null ID
        // gives 0.
        return Optional.ofNullable(testRun)
                       .map(TestRun::getID)
                       .map(id -> mappingManagerService.getTestRunRepository().countTestRunResults(id))
                       .orElse(0L);
    }
    
}
