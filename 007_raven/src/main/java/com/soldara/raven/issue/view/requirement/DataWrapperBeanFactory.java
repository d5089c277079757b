/*
 * Declares the single operation that builds the paged test-coverage table response for one
 * requirement issue, given the requesting user, a draw counter to echo back, the table options, a
 * requirement scope and an optional search string.
 */
package com.soldara.raven.issue.view.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.requirement.scope.RequirementScope;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@RavenComponent
public interface DataWrapperBeanFactory {
    DataWrapperBean<TestCoverageBean> create(
            @Nonnull final ApplicationUser requestingUser,
            @Nonnull final Issue requirement,
            final int draw,
            @Nonnull final DataTableOptions dataTableOptions,
            @Nonnull final RequirementScope<?> requirementScope,
            @Nullable final String testCaseIdsParam);
}
