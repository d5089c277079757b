/*
 * Maps the issue's original estimate under the field's name. A field name with text after
 * "OriginalEstimate" gets a user-formatted string from MappingHelper; otherwise the raw long value
 * is stored. In both cases a missing estimate is treated as 0.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * This @link{SimpleFieldMapper} maps Jira Original Estimate field.
 *
 */
public class OriginalEstimateMapper extends SimpleFieldMapper implements FieldMapper {

    public OriginalEstimateMapper(Issue issue, MappingField mappingField, MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // For "OriginalEstimateFormatted", split gives ["", "Formatted"], which has length 2. Any
        // suffix at all selects the formatted branch, because its text is never checked.
        final String[] originalEstimateFieldName = field.getFieldName().split("OriginalEstimate");
        if (originalEstimateFieldName.length > 1) {
            return getOriginalEstimateFormatted();
        } else {
            return getOriginalEstimate();
        }
    }

    private Map<String, Object> getOriginalEstimate() {
        // A null estimate becomes 0L, so the map never holds null here.
        final long originalEstimate = Optional.ofNullable(issue.getOriginalEstimate()).orElse(0L);
        return Collections.singletonMap(field.getFieldName(), originalEstimate);
    }

    private Map<String, Object> getOriginalEstimateFormatted() {
        final long originalEstimate= Optional.ofNullable(issue.getOriginalEstimate()).orElse(0L);
        // MappingHelper receives the logged-in user, so the formatted text depends on who is
        // generating the document.
        final String timeFormatted= MappingHelper.formatTimeField(originalEstimate,mappingManagerService.getJiraAuthenticationContext().getLoggedInUser());
        return Collections.singletonMap(field.getFieldName(), timeFormatted);
    }


}
