/*
 * Adapts Jira's cron validator so that validation errors come back as an Optional list instead of
 * a fugue Option.
 */
package com.soldara.wrapper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.scheduler.SchedulerService;

import io.atlassian.fugue.Option;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class CronValidatorImpl implements CronValidator {

    private  SchedulerService schedulerService;
    private I18nHelper i18nHelper;

    public CronValidatorImpl(SchedulerService schedulerService,
                             I18nHelper i18nHelper)
    {
        this.schedulerService = schedulerService;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public Optional<List<String>> validate(String cronExpression) {
        // A new Jira CronValidator is built on each call, with an I18nHelper for the user who is
        // logged in at that moment, so error messages follow that user's locale.
        final com.atlassian.jira.scheduler.cron.CronValidator cronValidator =
                new com.atlassian.jira.scheduler.cron.CronValidator(
                        ComponentAccessor
                                .getI18nHelperFactory()
                                .getInstance(
                                        ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()),
                        schedulerService
                );
        final Option<String> result = cronValidator.validateCron(cronExpression);
        // An empty Option means the expression is valid and maps to an empty Optional; otherwise
        // the single error message becomes a one-element list.
        return result.isEmpty() ? Optional.empty() : Optional.of(Collections.singletonList(result.get()));
    }
}
