/*
 * Maps one attribute of the issue's reporter under the mapping field's own name, with the
 * attribute chosen by the text after "Reporter" looked up in ReporterEnum. Values are the reporter
 * id, the user's display name, e-mail address, username, or the comma-separated names of the
 * user's groups; a missing reporter gives an empty string.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.ReporterEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ReporterMapper extends SimpleFieldMapper implements FieldMapper {
    public ReporterMapper(final Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final HashMap<String, Object> map = new HashMap<>();

        // Index 1 of the split is the suffix, so "ReporterGroups" would look up "Groups"; an
        // unrecognised suffix makes getByName empty and the result an empty map.
        return ReporterEnum.getByName(field.getFieldName().split("Reporter")[1]).map(reporterEnum -> {
            switch (reporterEnum) {
                case ID:
                    map.put(field.getFieldName(), Optional.ofNullable(
                            issue.getReporterId()).orElse(""));
                    break;
                case USER_DISPLAY_NAME:
                    map.put(field.getFieldName(), Optional.ofNullable(issue.getReporterUser()).map(ApplicationUser::getDisplayName).orElse(""));
                    break;
                case USER_EMAIL_ADDRESS:
                    map.put(field.getFieldName(), Optional.ofNullable(issue.getReporterUser()).map(ApplicationUser::getEmailAddress).orElse(""));
                    break;
                case USER_NAME:
                    map.put(field.getFieldName(), Optional.ofNullable(issue.getReporterUser()).map(ApplicationUser::getUsername).orElse(""));
                    break;
                case GROUPS:
                    // Group names come from the GroupManager obtained through the mapping service
                    // and are joined with ", ", so two groups a and b give "a, b"; no reporter
                    // user gives an empty string.
                    map.put(field.getFieldName(), Optional.ofNullable(issue.getReporterUser())
                            .map(this.mappingManagerService.getGroupManager()::getGroupNamesForUser)
                            .map(groupList -> String.join(", ", groupList))
                            .orElse(""));
                    break;
                default:
                    break;
            }
            return map;
        }).orElse(new HashMap<>());
    }
}
