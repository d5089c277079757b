/*
 * Counts the unarchived Test Sets that link in to an issue and returns the number under the
 * TEST_SETS_COUNT name.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link TestSetCountMapper} is a class to process the Test Sets count document field.
 */
public class TestSetCountMapper extends MultiFieldMapper implements FieldMapper {

    public TestSetCountMapper(Issue issue, MappingManagerService mappingManagerService) {
        // The parent gets null for the selected fields; getMapping reads no fields and always
        // writes its one count key.
        super(issue, null, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> result = new HashMap<>();
        // Only links of the TESTSET_TEST type are followed, so other inward links are not counted;
        // with no such links the count is 0.
        List<Issue> inwardTestSets = mappingManagerService.getRavenIssueLinkManager().getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTSET_TEST);
        result.put(XrayFieldEnum.TEST_SETS_COUNT.getName(), inwardTestSets.size());

        return  result;
    }
}
