/*
 * Maps one attribute of an issue's assignee into a one-entry map keyed by the requested field
 * name. The text after "Assignee" in the field name picks an AssigneeEnum constant, which routes
 * to the display name, email address, username or group names. An unassigned issue gets an empty
 * string for each attribute, and a suffix that matches no constant gets an empty map.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.AssigneeEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AssigneeMapper extends SimpleFieldMapper implements FieldMapper {

    public AssigneeMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // commons-lang3 substringAfter returns an empty string when "Assignee" is absent;
        // "AssigneeEmailAddress" would pass "EmailAddress" to getByName.
        return AssigneeEnum.getByName(StringUtils.substringAfter(field.getFieldName(),
                "Assignee")).<Map<String, Object>>map(ae -> {
            switch (ae) {
                case USER_DISPLAY_NAME:
                    return getUserDisplayName();
                case USER_EMAIL_ADDRESS:
                    return getUserEmailAddress();
                case USER_NAME:
                    return getUserName();
                case GROUPS:
                    return getGroups();
                default:
                    return new HashMap<>();
            }
        }).orElse(new HashMap<>());
    }

    private Map<String, Object> getUserDisplayName() {
        return Collections.singletonMap(field.getFieldName(),
                Optional.ofNullable(issue.getAssignee()).map(ApplicationUser::getDisplayName).orElse(""));
    }

    private Map<String, Object> getUserEmailAddress() {
        return Collections.singletonMap(field.getFieldName(),
                Optional.ofNullable(issue.getAssignee()).map(ApplicationUser::getEmailAddress).orElse(""));
    }

    private Map<String, Object> getUserName() {
        return Collections.singletonMap(field.getFieldName(),
                Optional.ofNullable(issue.getAssignee()).map(ApplicationUser::getUsername).orElse(""));
    }

    private Map<String, Object> getGroups() {
        // Group names are joined with comma and space, so groups a and b give "a, b". An
        // unassigned issue, or a null collection from the GroupManager, gives an empty string.
        return Collections.singletonMap(field.getFieldName(), String.join(", ", Optional.ofNullable(issue.getAssignee())
                .flatMap(user -> Optional.ofNullable(mappingManagerService.getGroupManager()
                        .getGroupNamesForUser(issue.getAssignee()))).orElse(Collections.emptyList())));
    }
}
