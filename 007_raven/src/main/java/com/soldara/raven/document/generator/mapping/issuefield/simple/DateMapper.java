/*
 * Picks one of an issue's timestamps by field name and returns the map that DatePickerMapper
 * builds from it. getTimeStamp resolves the name through IssueFieldEnum to the updated, created,
 * resolution or due date. Any other constant gives a zero timestamp.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.sql.Timestamp;
import java.util.Map;

public class DateMapper extends SimpleFieldMapper implements FieldMapper {

    public DateMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        return new DatePickerMapper(field.getFieldName(),
                getTimeStamp(field.getFieldName()), mappingManagerService).getMapping();
    }

    private Timestamp getTimeStamp(String fieldName) {
        return IssueFieldEnum.getByName(fieldName).map(ife -> {
            switch (ife) {
                case UPDATED:
                    return issue.getUpdated();
                case CREATED:
                    return issue.getCreated();
                case RESOLUTION_DATE:
                    return issue.getResolutionDate();
                case DUE_DATE:
                    return issue.getDueDate();
                default:
                    return new Timestamp(0);
            }
        }).orElseGet(() -> IssueFieldEnum.getByName(fieldName).isPresent() ? null : new Timestamp(0));
    }
}
