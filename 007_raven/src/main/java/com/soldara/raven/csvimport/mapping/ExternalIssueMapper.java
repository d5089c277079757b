/*
 * Copies the standard columns of one CSV row onto an importer issue. populateIssue reads each
 * column through getValues. It parses dates with the shared DateFormatConfig and estimates as
 * longs, hands comment cells to a CommentMapper and attachment cells to the
 * AttachmentImportHelper, and returns the same issue it was given. A value that fails to parse is
 * logged and leaves that property unset.
 */
package com.soldara.raven.csvimport.mapping;

import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.google.common.collect.Multimap;
import com.soldara.raven.csvimport.DateFormatConfig;
import com.soldara.raven.csvimport.attachment.AttachmentImportHelper;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExternalIssueMapper {

    private final DateFormatConfig valueParser;
    private final AttachmentImportHelper attachmentParser;

    public ExternalIssueMapper(DateFormatConfig valueParser, AttachmentImportHelper attachmentParser)
    {
        this.valueParser = valueParser;
        this.attachmentParser = attachmentParser;
    }

    private Optional<Collection<String>> getValues(Multimap<String, String> row, String fieldId)
    {
        // Guava's Multimap.get returns an empty collection for an absent key, so this Optional is
        // present even for a missing column and callers simply find no values.
        return Optional.ofNullable(row.get(fieldId));
    }

    private Optional<Date> getDateValue(Multimap<String, String> row, String fieldId, ImportLogger importLogger)
    {
        Optional<Collection<String>> collection = getValues(row, fieldId);
        if (collection.isPresent())
        {
            // Only the first value is parsed, and always with parseDateTime, due dates included.
            Optional<String> date = collection.get().stream().findFirst();
            if (date.isPresent())
            {
                try
                {
                    // A null result from the parser is treated like a missing value.
                    return Optional.ofNullable(valueParser.parseDateTime(date.get()));
                }
                catch (ParseException e)
                {
                    importLogger.warn("Unable to parse date: %s", date.get());
                }
            }
        }

        return Optional.empty();
    }

    private Optional<Long> getLongValue(Multimap<String, String> row, String fieldId, ImportLogger importLogger)
    {
        Optional<String> number = getValues(row, fieldId).flatMap(s -> s.stream().findFirst());
        if (number.isPresent())
        {
            try
            {
                // Example: "3600" gives 3600, while "1h" or " 3600" throws and is logged.
                return Optional.of(Long.valueOf(number.get()));
            }
            catch (NumberFormatException e)
            {
                importLogger.warn("Unable to parse number: %s", number.get());
            }
        }

        return Optional.empty();
    }

    public ExternalIssue populateIssue(ExternalIssue issue, Multimap<String, String> row, ImportLogger importLogger)
    {
        // The summary takes only the first value, while the single-valued fields below receive
        // every value of their column in turn, in the multimap's order.
        getValues(row, "summary").ifPresent(strings -> strings.stream().findFirst().ifPresent(issue::setSummary));
        getValues(row, "reporter").ifPresent(strings -> strings.forEach(issue::setReporter));
        getValues(row, "assignee").ifPresent(strings -> strings.forEach(issue::setAssignee));
        getValues(row, "description").ifPresent(strings -> strings.forEach(issue::setDescription));
        getValues(row, "environment").ifPresent(strings -> strings.forEach(issue::setEnvironment));
        getValues(row, "status").ifPresent(strings -> strings.forEach(issue::setStatus));
        getValues(row, "priority").ifPresent(strings -> strings.forEach(issue::setPriority));
        getValues(row, "resolution").ifPresent(strings -> strings.forEach(issue::setResolution));
        // Multi-valued fields get the whole collection, which may be empty.
        getValues(row, "labels").ifPresent(issue::setLabels);
        getValues(row, "components").ifPresent(issue::setComponents);
        getValues(row, "fixVersions").ifPresent(issue::setFixedVersions);
        getValues(row, "versions").ifPresent(issue::setAffectedVersions);
        getDateValue(row, "created", importLogger).ifPresent(issue::setCreated);
        getDateValue(row, "updated", importLogger).ifPresent(issue::setUpdated);
        getDateValue(row, "resolutiondate", importLogger).ifPresent(issue::setResolutionDate);
        getDateValue(row, "duedate", importLogger).ifPresent(issue::setDuedate);
        // Estimates must be whole numbers; any other text is logged and skipped, like a date.
        getLongValue(row, "timeoriginalestimate", importLogger).ifPresent(issue::setOriginalEstimate);
        getLongValue(row, "timeestimate", importLogger).ifPresent(issue::setEstimate);
        getLongValue(row, "timespent", importLogger).ifPresent(issue::setTimeSpent);
        // A new CommentMapper is built for each row with the same date config and is given all
        // comment cells together.
        getValues(row, "comment").ifPresent(strings -> issue.setComments(new CommentMapper(valueParser).toComments(strings, importLogger)));
        // The attachments parsed from every attachment cell are combined.
        getValues(row, "attachment").ifPresent(strings -> issue.setAttachments(strings.stream().flatMap(value -> attachmentParser.parseAttachments(value).stream()).collect(Collectors.toList())));
        // Blank key cells are skipped, so the first non-blank one becomes the issue key.
        getValues(row, "issuekey").flatMap(s -> s.stream().filter(StringUtils::isNotBlank).findFirst()).ifPresent(issue::setKey);

        return issue;
    }
}
