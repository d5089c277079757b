/*
 * Maps an issue's fix versions into a single-entry map keyed by the mapping field's name, and
 * picks the output format from the text after "FixVersions" in that name. A name with no suffix
 * gives the version names joined by newlines. A recognized suffix gives a comma-separated name
 * list, newline-terminated release dates, or comma-joined release dates. An unrecognized suffix
 * gives an empty map. Release dates are converted to the logged-in user's time zone, which is read
 * from the time zone manager on the shared service.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.FixVersionsEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * This @link{SimpleFieldMapper} maps Jira FixVersions field.
 *
 */
public class FixVersionsMapper extends SimpleFieldMapper implements FieldMapper {

    public FixVersionsMapper(Issue issue, MappingField field, MappingManagerService service) {
        super(issue, field, service);
    }

    @Override
    public Map<String, Object> getMapping() {
        // For a name such as "FixVersionsList", split gives ["", "List"], so index 1 holds the
        // suffix. A bare "FixVersions" gives fewer than two elements because split drops trailing
        // empty strings, so it takes the plain branch.
        final String[] fieldNameBeforeWordVersions = field.getFieldName().split("FixVersions");
        if (fieldNameBeforeWordVersions.length > 1) {
            // getByName returns an Optional: an unknown suffix falls through to orElse, and an
            // enum value with no case falls to default, and both give an empty mutable map.
            return FixVersionsEnum.getByName(fieldNameBeforeWordVersions[1])
                    .<Map<String, Object>>map(versionsEnum -> {
                        switch (versionsEnum) {
                            case LIST:
                                return this.getFixVersionsList();
                            case RELEASE_DATE:
                                return this.getFixVersionsReleaseDates();
                            case RELEASE_DATE_LIST:
                                return this.getFixVersionsReleaseDatesList();
                            default:
                                return new HashMap<>();
                        }
                    })
                    .orElse(new HashMap<>());
        } else {
            return getFixVersions();
        }
    }

    /**
     * Joins version names with "\n", so versions "1.0" and "2.0" give "1.0\n2.0" and an issue with
     * no versions gives an empty string.
     */
    private Map<String, Object> getFixVersions() {
        return Collections.singletonMap(field.getFieldName(), issue.getFixVersions().stream()
                .map(Version::getName)
                .collect(Collectors.joining("\n")));
    }

    /**
     * The collection is wrapped in Optional.ofNullable, so a null fix-version collection gives ""
     * rather than failing. Names are joined with ", ", e.g. "1.0, 2.0".
     */
    private Map<String, Object> getFixVersionsList() {
        return Collections.singletonMap(field.getFieldName(), Optional.ofNullable(issue.getFixVersions())
                .map(fixVersions -> fixVersions.stream()
                        .map(Version::getName)
                        .collect(Collectors.joining(", ")))
                .orElse(""));
    }

    /**
     * Versions without a release date are skipped. Each present date is appended through
     * ZonedDateTime's string form followed by '\n', so a non-empty result always ends with a
     * newline.
     */
    private Map<String, Object> getFixVersionsReleaseDates() {
        StringBuilder releaseDates = new StringBuilder();
        issue.getFixVersions().forEach(version -> Optional.ofNullable(version.getReleaseDate())
                .ifPresent(releaseDate -> releaseDates.append(this.convertDateToUserTimezone(releaseDate.getTime()))
                .append('\n')));

        return Collections.singletonMap(field.getFieldName(), releaseDates.toString());
    }

    /**
     * Same conversion as the release-date branch, but dateless versions are filtered out and the
     * dates are joined with "," with no trailing separator.
     */
    private Map<String, Object> getFixVersionsReleaseDatesList() {
        return Collections.singletonMap(field.getFieldName(), issue.getFixVersions().stream()
                .map(version -> Optional.ofNullable(version.getReleaseDate())
                .map(releaseDate -> this.convertDateToUserTimezone(releaseDate.getTime()))
                .map(ZonedDateTime::toString))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.joining(",")));
    }

    /**
     * Turns epoch milliseconds into a ZonedDateTime in the logged-in user's zone by passing the
     * TimeZone ID to ZoneId.of. The user's zone is fetched again for every date converted.
     */
    private ZonedDateTime convertDateToUserTimezone(long dateInMilliSeconds) {
        final TimeZone timeZone = this.mappingManagerService.getTimeZoneManager()
                .getLoggedInUserTimeZone();

        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateInMilliSeconds), ZoneId.of(timeZone.getID()));
    }
}
