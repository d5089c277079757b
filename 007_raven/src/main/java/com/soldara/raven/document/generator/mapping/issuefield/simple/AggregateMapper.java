/*
 * Sums one time-tracking value over an issue and its sub-tasks and returns it in a one-entry map
 * keyed by the requested field name. The total is either a raw Long or a string formatted for the
 * logged-in user. The text after "Aggregate" in the field name picks an AggregateEnum constant,
 * and getMapping dispatches on it to one of six private builders: original estimate, remaining
 * estimate or time spent, each raw or formatted. Every builder adds the non-null sub-task values
 * to the issue's own value and counts a missing value as zero.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.AggregateEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class AggregateMapper extends SimpleFieldMapper implements FieldMapper {

    public AggregateMapper(Issue issue, MappingField field,
                           MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // substringAfter takes the text after the first "Aggregate", so a field named
        // "AggregateTimeSpent" passes "TimeSpent" to getByName; a name without "Aggregate" passes
        // an empty string. A suffix that getByName does not match yields an empty map.
        return AggregateEnum.getByName(StringUtils.substringAfter(field.getFieldName(), "Aggregate"))
                .<Map<String, Object>>map(ae -> {
            switch (ae) {
                case ORIGINAL_ESTIMATE:
                    return getAggregateOriginalEstimate();
                case ORIGINAL_ESTIMATE_FORMATTED:
                    return getAggregateOriginalEstimateFormatted();
                case REMAINING_ESTIMATE:
                    return getAggregateRemainingEstimate();
                case REMAINING_ESTIMATE_FORMATTED:
                    return getAggregateRemainingEstimateFormatted();
                case TIME_SPENT:
                    return getAggregateTimeSpent();
                case TIME_SPENT_FORMATTED:
                    return getAggregateTimeSpentFormatted();
                // Any constant without a case here gives an empty map, not an exception.
                default:
                    return new HashMap<>();
            }
        }).orElse(new HashMap<>());
    }

    private Map<String, Object> getAggregateOriginalEstimate() {
        Map<String, Object> map = new HashMap<>();
        // Sub-tasks with a null original estimate are filtered out before mapToLong, because
        // unboxing a null Long would throw; an issue with no sub-tasks sums to 0.
        Long originalEstimate = issue.getSubTaskObjects().stream()
                .filter(issue -> Objects.nonNull(issue.getOriginalEstimate()))
                .mapToLong(Issue::getOriginalEstimate).sum();
        // The issue's own value is added last, with null counted as 0; sub-tasks at 3600 and null
        // plus a parent at 1800 give 5400.
        originalEstimate += Optional.ofNullable(issue.getOriginalEstimate()).orElse(0L);
        map.put(field.getFieldName(), Optional.of(originalEstimate).orElse(0L));
        return map;
    }

    private Map<String, Object> getAggregateOriginalEstimateFormatted() {
        Map<String, Object> map = new HashMap<>();
        Long originalEstimate = issue.getSubTaskObjects().stream()
                .filter(issue -> Objects.nonNull(issue.getOriginalEstimate()))
                .mapToLong(Issue::getOriginalEstimate).sum();
        originalEstimate += Optional.ofNullable(issue.getOriginalEstimate()).orElse(0L);
        // The sum is never null, so even a zero total goes to formatTimeField for the logged-in
        // user; only a null from the formatter turns into an empty string.
        map.put(field.getFieldName(), Optional.ofNullable
                (MappingHelper.formatTimeField(originalEstimate,
                        mappingManagerService.getJiraAuthenticationContext().getLoggedInUser())).orElse(""));
        return map;
    }

    private Map<String, Object> getAggregateRemainingEstimate() {
        Map<String, Object> map = new HashMap<>();
        Long estimate = issue.getSubTaskObjects().stream()
                .filter(issue -> Objects.nonNull(issue.getEstimate())).mapToLong(Issue::getEstimate).sum();
        // getEstimate is the remaining estimate, summed the same way as the original estimate.
        estimate += Optional.ofNullable(issue.getEstimate()).orElse(0L);
        map.put(field.getFieldName(), estimate);
        return map;
    }

    private Map<String, Object> getAggregateRemainingEstimateFormatted() {
        Map<String, Object> map = new HashMap<>();
        Long estimate = issue.getSubTaskObjects().stream()
                .filter(issue -> Objects.nonNull(issue.getEstimate())).mapToLong(Issue::getEstimate).sum();
        estimate += Optional.ofNullable(issue.getEstimate()).orElse(0L);
        map.put(field.getFieldName(), Optional.ofNullable
                (MappingHelper.formatTimeField(estimate,
                        mappingManagerService.getJiraAuthenticationContext().getLoggedInUser())).orElse(""));
        return map;
    }

    private Map<String, Object> getAggregateTimeSpent() {
        Map<String, Object> map = new HashMap<>();
        // Sub-tasks at 600 and 1200 with a parent at null give 1800.
        Long timeSpent = issue.getSubTaskObjects().stream()
                .filter(issue -> Objects.nonNull(issue.getTimeSpent())).mapToLong(Issue::getTimeSpent).sum();
        timeSpent += Optional.ofNullable(issue.getTimeSpent()).orElse(0L);
        map.put(field.getFieldName(), Optional.of(timeSpent).orElse(0L));
        return map;
    }

    private Map<String, Object> getAggregateTimeSpentFormatted() {
        Map<String, Object> map = new HashMap<>();
        Long timeSpent = issue.getSubTaskObjects().stream()
                .filter(issue -> Objects.nonNull(issue.getTimeSpent())).mapToLong(Issue::getTimeSpent).sum();
        timeSpent += Optional.ofNullable(issue.getTimeSpent()).orElse(0L);
        map.put(field.getFieldName(), Optional.ofNullable
                (MappingHelper.formatTimeField(timeSpent,
                        mappingManagerService.getJiraAuthenticationContext().getLoggedInUser())).orElse(""));
        return map;
    }

}
