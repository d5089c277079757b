/*
 * Maps one attribute of the currently logged-in user, picked by the text after "User" in the
 * mapping field's name and looked up in UserEnum. Each attribute goes under a fixed key (Username,
 * UserDisplayName or UserEmailAddress) instead of the field name, and the issue itself is not
 * read.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.UserEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapper responsible for the current logged in user's data
 *
 */
public class UserMapper extends SimpleFieldMapper implements FieldMapper {
    public UserMapper(Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final HashMap<String, Object> map = new HashMap<>();
        // Index 1 of the split holds the suffix; an unknown suffix or an enum value without a case
        // returns the shared map empty.
        return UserEnum.getByName(field.getFieldName().split("User")[1]).map(userEnum -> {
            switch (userEnum) {
                case NAME:
                    // Each case asks the authentication context for the logged-in user at call
                    // time, so the result depends on the current user, not on the issue.
                    map.put("Username", this.mappingManagerService.getJiraAuthenticationContext().getLoggedInUser().getUsername());
                    break;
                case DISPLAY_NAME:
                    map.put("UserDisplayName", this.mappingManagerService.getJiraAuthenticationContext().getLoggedInUser().getDisplayName());
                    break;
                case EMAIL_ADDRESS:
                    map.put("UserEmailAddress", this.mappingManagerService.getJiraAuthenticationContext().getLoggedInUser().getEmailAddress());
                    break;
                default:
                    break;
            }
            return map;
        }).orElse(map);
    }
}
