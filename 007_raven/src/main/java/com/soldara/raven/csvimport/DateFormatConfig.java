/*
 * Holds the patterns used to read dates and date-times from CSV cells, starting at DATE_FORMAT and
 * DATE_TIME_FORMAT, and parses text with them on request. Setters change the patterns in place, so
 * every holder of the instance sees the change.
 */
package com.soldara.raven.csvimport;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatConfig {

  public static final String DATE_TIME_FORMAT = "dd/MMM/yy h:mm a";

  public static final String DATE_FORMAT = "dd/MMM/yy";

  public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";

  public static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";

  private final TimeZoneService timeZoneService;
  private final JiraAuthenticationContext authenticationContext;
  private String dateTimePattern = DATE_TIME_FORMAT;
  private String datePattern = DATE_FORMAT;

  public DateFormatConfig(
      TimeZoneService timeZoneService,
      JiraAuthenticationContext authenticationContext
  ) {
    this.timeZoneService = timeZoneService;
    this.authenticationContext = authenticationContext;
  }

  /**
   * Date-times are read in the logged-in user's Jira time zone, not the server's.
   */
  public Date parseDateTime(String dateTime) throws ParseException {
    // A new formatter is built on each call because SimpleDateFormat keeps mutable state.
    SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimePattern);
    TimeZoneInfo userTimeZone = timeZoneService
        .getUserTimeZoneInfo(new JiraServiceContextImpl(authenticationContext.getLoggedInUser()));
    dateFormat.setTimeZone(userTimeZone.toTimeZone());
    // Non-lenient parsing rejects out-of-range parts instead of rolling them over.
    dateFormat.setLenient(false);
    return dateFormat.parse(dateTime);
  }

  public Date parseDate(String date) throws ParseException {
    // No time zone is set here, so the JVM default applies; strict parsing rejects, for example,
    // day 31 in February.
    SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
    dateFormat.setLenient(false);
    return dateFormat.parse(date);
  }

  public void setDateTimePattern(String dateTimePattern) {
    this.dateTimePattern = dateTimePattern;
  }

  public void setDatePattern(String datePattern) {
    this.datePattern = datePattern;
  }

  public String getDatePattern() {
    return datePattern;
  }

  public String getDateTimePattern() {
    return dateTimePattern;
  }
}
