/*
 * Maps the issue's remaining estimate under the mapping field's own name, either as the raw number
 * from Issue.getEstimate or as text formatted for the logged-in user. getMapping picks the form by
 * whether anything follows the remaining-estimate name in the field name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Mapper responsible for the Remaining Estimate field
 *
 */
public class RemainingEstimateMapper extends SimpleFieldMapper implements FieldMapper {
    public RemainingEstimateMapper(final Issue issue, final MappingField field, final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Splits on the name from IssueFieldEnum.REMAINING_ESTIMATE; any trailing text makes the
        // array longer than one and selects the formatted form, while the exact name yields an
        // empty array and keeps the raw value.
        if (field.getFieldName().split(IssueFieldEnum.REMAINING_ESTIMATE.getName()).length > 1) {
            return this.getRemainingEstimateFormatted();
        }
        return this.getRemainingEstimate();
    }

    private Map<String, Object> getRemainingEstimate() {
        final Map<String, Object> map = new HashMap<>();
        // A missing estimate is stored as 0L, so the value is always a Long.
        map.put(
                field.getFieldName(),
                Optional.ofNullable(
                        issue.getEstimate()
                ).orElse(0L)
        );
        return map;
    }

    private Map<String, Object> getRemainingEstimateFormatted() {
        final Map<String, Object> map = new HashMap<>();
        // formatTimeField receives the estimate, which may be null, plus the logged-in user; a
        // null result becomes an empty string and anything else is stored through toString.
        map.put(
                field.getFieldName(),
                Optional.ofNullable(
                        MappingHelper.formatTimeField(
                                issue.getEstimate(),
                                this.mappingManagerService.getJiraAuthenticationContext().getLoggedInUser()
                        )
                ).map(Objects::toString).orElse("")
        );
        return map;
    }
}
