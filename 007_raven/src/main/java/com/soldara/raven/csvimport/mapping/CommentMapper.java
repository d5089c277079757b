package com.soldara.raven.csvimport.mapping;

import com.atlassian.jira.plugins.importer.external.beans.ExternalComment;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.soldara.raven.csvimport.DateFormatConfig;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns comment cells into comments. A cell is either the comment body alone, or
 * "date;author;body" with the date in the configured date-time format.
 */
public class CommentMapper {
    private static final String SEPARATOR = ";";

    private final DateFormatConfig valueParser;

    public CommentMapper(DateFormatConfig valueParser) {
        this.valueParser = valueParser;
    }

    public List<ExternalComment> toComments(Collection<String> values, ImportLogger importLogger) {
        List<ExternalComment> comments = new ArrayList<>();
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                comments.add(toComment(value, importLogger));
            }
        }
        return comments;
    }

    private ExternalComment toComment(String value, ImportLogger importLogger) {
        // The limit of 3 keeps further separators in the body: "d;ann;x;y" gives date "d", author
        // "ann" and body "x;y".
        String[] parts = value.split(SEPARATOR, 3);
        if (parts.length == 3) {
            Date created = parseDate(parts[0].trim());
            if (created != null) {
                // A blank author becomes null. The body is kept untrimmed.
                return new ExternalComment(parts[2], StringUtils.trimToNull(parts[1]), created);
            }
            // A cell with two separators but an unreadable date keeps its whole text, separators
            // included, as the body.
            importLogger.warn("Comment without a valid date, imported as plain text: %s", value);
        }
        // Fewer than two separators: the whole cell is the body, with no author or date.
        return new ExternalComment(value, null, null);
    }

    private Date parseDate(String text) {
        try {
            return valueParser.parseDateTime(text);
        } catch (ParseException e) {
            // A date that cannot be read is treated as no date, and the cell falls back to plain
            // text.
            return null;
        }
    }
}
