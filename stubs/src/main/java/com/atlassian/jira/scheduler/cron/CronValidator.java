// Stand-in for the Jira host API (com.atlassian.jira.scheduler.cron).
package com.atlassian.jira.scheduler.cron;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.scheduler.SchedulerService;
import io.atlassian.fugue.Option;
import org.springframework.scheduling.support.CronExpression;

import java.util.Arrays;

/**
 * Checks a cron expression (seconds, minutes, hours, day of month, month, day of week and an optional year).
 */
public class CronValidator
{
    private final I18nHelper i18n;
    private final SchedulerService schedulerService;

    public CronValidator(I18nHelper i18n, SchedulerService schedulerService)
    {
        this.i18n = i18n;
        this.schedulerService = schedulerService;
    }

    public Option<String> validateCron(String cronExpression)
    {
        if (cronExpression == null || cronExpression.trim().isEmpty())
        {
            return Option.some(i18n.getText("admin.errors.cron.expression.empty"));
        }
        String[] fields = cronExpression.trim().split("\\s+");
        if (fields.length != 6 && fields.length != 7)
        {
            return Option.some(i18n.getText("admin.errors.cron.expression.invalid", cronExpression));
        }
        try
        {
            // Only the first six fields are parsed, so a seventh (year) field is never checked in
            // this stub, unlike the host, which checks it.
            CronExpression.parse(String.join(" ", Arrays.copyOf(fields, 6)));
            return Option.none();
        }
        catch (IllegalArgumentException e)
        {
            return Option.some(i18n.getText("admin.errors.cron.expression.invalid", e.getMessage()));
        }
    }
}
