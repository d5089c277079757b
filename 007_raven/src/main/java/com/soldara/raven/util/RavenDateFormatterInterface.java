/*
 * Contract for date formatting and parsing that RavenDateFormatter implements: user-relative,
 * date-picker, ISO default and pattern-based output, plus strict and Optional-returning parsing.
 */
package com.soldara.raven.util;

import java.util.Date;
import java.util.Optional;

import org.joda.time.DateTime;

public interface RavenDateFormatterInterface {

    String formatRelative(final Date date);

    String formatDateTimePicker(final Date date);

    String format(final Date date);

    String format(final DateTime date);

    String formatWithPattern(final Date date, final String pattern) throws IllegalArgumentException;

    DateTime parseDate(String value);

    Optional<DateTime> safeParseDate(String value);

    DateTime parseDatePicker(final String timestamp);
}
