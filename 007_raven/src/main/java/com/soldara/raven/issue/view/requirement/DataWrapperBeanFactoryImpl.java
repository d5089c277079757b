/*
 * Builds the paged table response for a requirement's test coverage by asking the coverage
 * data-set service for rows and wrapping them with paging totals. A configuration flag picks
 * between the test-set based coverage computation and the plain one, and both receive the same
 * user, issue, options, search text and scope. The draw value passed in is returned unchanged so
 * the caller can match the response to its request, and no extra data is attached.
 */
package com.soldara.raven.issue.view.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTableResult;
import com.soldara.raven.datatable.TestCoverageDataSetService;
import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWrapperBeanFactoryImpl implements DataWrapperBeanFactory {

    private static final Logger logger = LoggerFactory.getLogger(DataWrapperBeanFactoryImpl.class);

    private final RavenConfigurationService ravenConfigurationService;
    private final TestCoverageDataSetService testCoverageDataSetService;

    public DataWrapperBeanFactoryImpl(final RavenConfigurationService ravenConfigurationService, final TestCoverageDataSetService testCoverageDataSetService) {
        this.ravenConfigurationService = ravenConfigurationService;
        this.testCoverageDataSetService = testCoverageDataSetService;
    }

    @Override
    public DataWrapperBean<TestCoverageBean> create(@Nonnull final ApplicationUser user,
                                                    @Nonnull final Issue issue,
                                                    final int draw,
                                                    @Nonnull final DataTableOptions dataTableOptions,
                                                    @Nonnull final RequirementScope<?> requirementScope,
                                                    @Nullable final String search) {

        // Assigned exactly once on either branch: when the test-set coverage strategy is enabled
        // the slower test-set data set is used, otherwise the direct coverage data set.
        final DataTableResult result;

        //The data from the Data Table
        if (ravenConfigurationService.isTestSetRequirementCoverageStrategyEnabled()) {
            logger.debug("     ~^~^~^~^ #### Test Set Requirement Coverage strategy is enabled, process may take longer...");
            result = testCoverageDataSetService.getTestSetCoverageDataSet(user, issue, dataTableOptions, search, requirementScope);

        } else {
            result = testCoverageDataSetService.getTestCoverageDataSet(user, issue, dataTableOptions, search, requirementScope);
        }

        // Page length comes from the request options, while total, filtered count, start position
        // and rows come from the computed result; the trailing map is always empty.
        return new DataWrapperBean<>(draw,
                result.getTotal(),
                result.getFiltered(),
                dataTableOptions.getPositionLength(),
                result.getStartPosition(),
                result.getRows(),
                Collections.emptyMap());
    }
}
