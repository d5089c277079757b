/*
 * Maps an issue's worklogs to a single count under the configured field name, reading them through
 * the worklog manager held by the shared mapping service.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class WorklogsCountMapper extends SimpleFieldMapper implements FieldMapper {

    public WorklogsCountMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // A null result from getByIssue is wrapped in an Optional and falls back to 0, so the
        // entry always holds an Integer; five worklogs give {fieldName: 5}.
        return Collections.singletonMap(this.field.getFieldName(),
                Optional
                        .ofNullable(this.mappingManagerService
                                .getWorklogManager()
                                .getByIssue(this.issue))
                        .map(List::size)
                        .orElse(0));
    }

}
