/*
 * Exposes the worklogs of an issue as indexed template values. getMapping loads the worklogs
 * through the mapping service's WorklogManager. For every worklog index and requested field, it
 * builds entries with getField and passes them, with the index and worklog count, to the inherited
 * handleFirstLastMappings under the worklogs name, merging all of them into one map. getField
 * picks the value by the field's processing name and writes it under the display name. It
 * delegates users to UserPickerMapper and dates to DatePickerMapper.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.WorklogsEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class WorklogsMapper extends MultiFieldMapper implements FieldMapper {

    public WorklogsMapper(final Issue issue,
                          final Set<MappingField> fields,
                          final MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        /* get worklogs */
        final List<Worklog> worklogs = mappingManagerService.getWorklogManager().getByIssue(issue);

        // An issue with no worklogs gives an empty map. The index follows the order in which
        // getByIssue returns the worklogs.
        return IntStream.range(0, worklogs.size())
                .boxed()
                .flatMap(ind -> {
                    final Worklog worklog = worklogs.get(ind);
                    return fields
                            .stream()
                            .flatMap(field -> handleFirstLastMappings(IssueFieldEnum.WORKLOGS.getName(), ind, field, getField(worklog, field), worklogs.size()));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getField(final Worklog worklog, final MappingField field){
        // Enum lookup uses the processing name; a name with no constant yields no entries.
        return WorklogsEnum.getByName(field.getProcessingFieldName())
                .<Stream<Map.Entry<String, Object>>>map(we -> {
                    final Object value;
                    switch (we) {
                        case AUTHOR_FULL_NAME:
                            // A worklog without an author gives an empty string rather than
                            // failing on getDisplayName.
                            value = Optional.ofNullable(worklog.getAuthorObject())
                                    .map(ApplicationUser::getDisplayName)
                                    .orElse("");
                            break;

                        case COMMENT:
                            value = Optional.ofNullable(worklog.getComment())
                                    .orElse("");
                            break;

                        case AUTHOR:
                            return new UserPickerMapper(worklog.getAuthorObject(), field.getFieldName(), mappingManagerService).getMapping().entrySet().stream();

                        case CREATED:
                            return new DatePickerMapper(field.getFieldName(), worklog.getCreated(), mappingManagerService).getMapping().entrySet().stream();

                        case TIME_SPENT:
                            // TIME_SPENT stays a Long and is 0 when unset, unlike the empty-string
                            // default of the text cases.
                            value = Optional.ofNullable(worklog.getTimeSpent()).orElse(0L);
                            break;

                        case TIME_SPENT_FORMATTED:
                            // The raw time spent and the logged-in user from the authentication
                            // context are passed to the formatter; a null result becomes an empty
                            // string.
                            value = Optional.ofNullable(MappingHelper.formatTimeField(worklog.getTimeSpent(), mappingManagerService.getJiraAuthenticationContext().getLoggedInUser())).orElse("");
                            break;

                        case DATE_STARTED:
                            // DATE_STARTED uses the worklog's start date, while CREATED uses the
                            // time the entry was made.
                            return new DatePickerMapper(field.getFieldName(), worklog.getStartDate(), mappingManagerService).getMapping().entrySet().stream();

                        default:
                            return Stream.empty();
                    }

                    // A single value becomes a one-entry stream, so it joins the picker entries on
                    // the same path into the returned map.
                    return Collections.singletonMap(field.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
