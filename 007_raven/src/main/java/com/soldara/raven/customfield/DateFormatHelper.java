/*
 * Reformats date strings for display using Jira's configured date formats. convertDateFormat turns
 * a date from the given format into the format stored under the day-month-year property, and
 * returns the input unchanged when DateUtil yields no result. convertToUtcDate resolves the
 * logged-in user's time zone and has DateUtil render the date in the complete date format in UTC.
 * It passes a null zone when the time zone lookup reported errors.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.util.DateUtil;
import com.soldara.raven.util.UserUtil;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateFormatHelper {
    private static final Logger log = LoggerFactory.getLogger(DateFormatHelper.class);

    /**
     * Only static methods are offered, so instances are never needed.
     */
    private DateFormatHelper(){
    }

    public static String convertDateFormat(String fromFormat, String date) {
        return DateUtil.convertDateFormat(
                date,
                fromFormat,
                ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy"))
                .orElse(date);
    }

    public static String convertToUtcDate(String fromFormat, String date){
        TimeZoneService timeZoneService = ComponentAccessor.getComponent(TimeZoneService.class);
        I18nHelper i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
        ErrorCollection errorCollection = new SimpleErrorCollection();
        // With no logged-in user, a null user goes into the service context; any problems the
        // service reports are read from errorCollection below.
        final TimeZone userTimeZone = timeZoneService.getUserTimeZoneInfo(
                new JiraServiceContextImpl(UserUtil.getLoggedInUserOpt().orElse(null), errorCollection, i18nHelper)
        ).toTimeZone();

        TimeZone timeZone;
        if(errorCollection.hasAnyErrors()) {
            log.error("Error getting test steps while retrieving user timezone. All date fields will be in UTC: {}", errorCollection);
            timeZone = null;
        }else {
            timeZone = userTimeZone;
        }

        return DateUtil.convertTimezoneDateToNewFormatInUTC(
                date,
                fromFormat,
                ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete"),
                timeZone);
    }
}
