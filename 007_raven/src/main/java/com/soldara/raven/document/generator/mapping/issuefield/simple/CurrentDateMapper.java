/*
 * Maps the current moment to the requested field name; MappingHelper converts it to the logged-in
 * user's timezone using the time zone manager. The issue itself is never read.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CurrentDateMapper extends SimpleFieldMapper implements FieldMapper {

    public CurrentDateMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> map = new HashMap<>();
        // The clock is read on each getMapping call, so two calls can return different values. new
        // Date().getTime() hands the converter epoch milliseconds.
        map.put(field.getFieldName(), MappingHelper.convertDateToUserTimezone(new Date().getTime(),
                mappingManagerService.getJiraAuthenticationContext().getLoggedInUser(),
                mappingManagerService.getTimeZoneManager()));
        return map;
    }
}
