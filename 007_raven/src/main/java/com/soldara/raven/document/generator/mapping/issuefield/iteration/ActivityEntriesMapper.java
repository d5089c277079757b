/*
 * Maps an issue's activity feed into indexed field entries. getMapping fetches the feed entries
 * through ActivityFeedHelper, using the issue, the base URL and the context parameters given at
 * construction. For each entry index and each requested field, it builds that field's value map
 * with getField. It then passes that map, with the index and total count, to
 * handleFirstLastMappings under the activity-entries field name. getField matches the field's
 * processing name against ActivityEntriesEnum and reads one property of the Atom entry.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.ActivityFeedHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ActivityEntriesEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Person;

/**
 * Activity entries mapper.
 */
public class ActivityEntriesMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Set once in the constructor and passed unchanged to ActivityFeedHelper on every getMapping
     * call.
     */
    private final Map<String, Object> contextParameters;

    public ActivityEntriesMapper(Issue issue, Set<MappingField> fields,
            MappingManagerService mappingManagerService, Map<String, Object> contextParameters) {
        super(issue, fields, mappingManagerService);
        this.contextParameters = contextParameters;
    }

    @Override
    public Map<String, Object> getMapping() {
        List<Entry> atlassianComments = ActivityFeedHelper.extractActivityFeed(this.issue,
                this.mappingManagerService.getBaseUrl(),
                contextParameters);

        // Indices are iterated instead of the list itself because handleFirstLastMappings needs
        // each entry's position and the list size. An empty feed gives an empty map. toMap throws
        // if two produced keys coincide, so the keys built for different indices and fields must
        // differ.
        return IntStream.range(0, atlassianComments.size()).boxed()
                .flatMap((Integer i) -> {
                    Entry entry = atlassianComments.get(i);

                    return fields.stream()
                            .flatMap((field) -> handleFirstLastMappings(
                                                    IssueFieldEnum.ACTIVITY_ENTRIES.getName(), i,
                                                    field, getField(entry, field),
                                                    atlassianComments.size()));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getField(Entry entry, MappingField field) {
        // A fresh map per call, and each case puts at most one entry into it before streaming it
        // out.
        Map<String, Object> map = new HashMap<>(1);
        // Fields are matched on their processing name but stored under their field name. An
        // unmatched processing name gives an empty map.
        return ActivityEntriesEnum.getByName(field.getProcessingFieldName())
            .<Stream<Map.Entry<String, Object>>>map((ActivityEntriesEnum aee) -> {
                        switch (aee) {
                            case AUTHOR:
                                map.put(field.getFieldName(),
                                        Optional.ofNullable(entry.getAuthor()).map(Person::getName).orElse(""));
                                return map.entrySet().stream();
                            case AUTHOR_EMAIL:
                                map.put(field.getFieldName(),
                                        Optional.ofNullable(entry.getAuthor()).map(Person::getEmail).orElse(""));
                                return map.entrySet().stream();
                            case CATEGORIES:
                                // The categories are rendered by calling toString on the whole
                                // returned object, not by joining category names.
                                map.put(field.getFieldName(),
                                        Optional.ofNullable(entry.getCategories()).map(Objects::toString).orElse(""));
                                return map.entrySet().stream();
                            case PUBLISHED:
                                // Dates are handed to DatePickerMapper under the field name, as in
                                // the other cases.
                                return new DatePickerMapper(field.getFieldName(), entry.getPublished(),
                                        mappingManagerService).getMapping().entrySet().stream();
                            case CONTENT:
                                // Content, title and summary fall back to an empty string because
                                // toMap rejects null values.
                                map.put(field.getFieldName(), Optional.ofNullable(entry.getContent()).orElse(""));
                                return map.entrySet().stream();
                            case TITLE:
                                map.put(field.getFieldName(), Optional.ofNullable(entry.getTitle()).orElse(""));
                                return map.entrySet().stream();
                            case SUMMARY:
                                map.put(field.getFieldName(), Optional.ofNullable(entry.getSummary()).orElse(""));
                                return map.entrySet().stream();
                            case UPDATED:
                                // The update date goes through DatePickerMapper just like the
                                // published date.
                                return new DatePickerMapper(field.getFieldName(), entry.getUpdated(),
                                        mappingManagerService).getMapping().entrySet().stream();
                            default:
                                return Stream.empty();
                        }
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
