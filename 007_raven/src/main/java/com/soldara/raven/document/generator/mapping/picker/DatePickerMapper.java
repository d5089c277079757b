/*
 * Turns an optional date or timestamp into one entry holding an ISO zoned date-time string in the
 * logged-in user's time zone. Each constructor normalises its input into an Optional Timestamp
 * built from epoch milliseconds. It either fetches the authentication context and time-zone
 * manager from the mapping service or takes them as arguments. getMapping passes those
 * milliseconds to MappingHelper for the zone conversion, formats the result, and returns an empty
 * map when there is no date.
 */
package com.soldara.raven.document.generator.mapping.picker;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

public class DatePickerMapper implements FieldMapper {

    private final String field;
    private final Optional<Timestamp> timestamp;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final TimeZoneManager timeZoneManager;

    public DatePickerMapper(String field, Timestamp timestamp, MappingManagerService mappingManagerService) {
        this.field = field;
        // Rebuilding the value from getTime gives this mapper its own new Timestamp and keeps only
        // millisecond precision, dropping any finer nanoseconds.
        this.timestamp = Optional.ofNullable(timestamp)
                .map(java.sql.Timestamp::getTime)
                .map(Timestamp::new);
        this.jiraAuthenticationContext = mappingManagerService.getJiraAuthenticationContext();
        this.timeZoneManager = mappingManagerService.getTimeZoneManager();
    }

    public DatePickerMapper(String field, Date date, MappingManagerService mappingManagerService) {
        this.field = field;
        this.timestamp = Optional.ofNullable(date)
                .map(Date::getTime)
                .map(Timestamp::new);
        this.jiraAuthenticationContext = mappingManagerService.getJiraAuthenticationContext();
        this.timeZoneManager = mappingManagerService.getTimeZoneManager();
    }

    public DatePickerMapper(String field, Timestamp timestamp, JiraAuthenticationContext jiraAuthenticationContext,
                            TimeZoneManager timeZoneManager) {
        this.field = field;
        this.timestamp = Optional.ofNullable(timestamp)
                .map(java.sql.Timestamp::getTime)
                .map(Timestamp::new);
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.timeZoneManager = timeZoneManager;
    }

    @Override
    public Map<String, Object> getMapping() {
        // The logged-in user is read when getMapping runs, not at construction, so the zone
        // follows the caller at that moment; an absent timestamp short-circuits to an empty map
        // rather than an entry with a null value.
        return timestamp
                .map(Timestamp::getTime)
                .map(time -> MappingHelper.convertDateToUserTimezone(time,
                        this.jiraAuthenticationContext.getLoggedInUser(), this.timeZoneManager))
                .map(zonedDateTime -> zonedDateTime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
                .map(date -> Collections.<String, Object>singletonMap(this.field, date))
                .orElse(Collections.emptyMap());
    }

}
