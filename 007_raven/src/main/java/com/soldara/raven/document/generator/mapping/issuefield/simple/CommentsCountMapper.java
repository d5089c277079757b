/*
 * Maps to the requested field name the number of the issue's comments that the comment manager
 * returns for the logged-in user.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;

public class CommentsCountMapper extends SimpleFieldMapper implements FieldMapper {

    public CommentsCountMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // The count comes from getCommentsForUser, so two users can get different counts for the
        // same issue.
        return Collections.singletonMap(field.getFieldName(),
                mappingManagerService.getCommentManager().getCommentsForUser(issue, mappingManagerService.getJiraAuthenticationContext().getLoggedInUser()).size());
    }
}
