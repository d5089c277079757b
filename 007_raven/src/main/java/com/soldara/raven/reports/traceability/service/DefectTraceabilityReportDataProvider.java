package com.soldara.raven.reports.traceability.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.reports.traceability.beans.DefectTraceabilityReportDataBean;
import com.soldara.raven.reports.traceability.bulk.options.DefectCalculationOptions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds the data of the defect traceability report
 */
@RavenComponent
public interface DefectTraceabilityReportDataProvider {

    /**
     * One page of the defects among the report's issues (the issues the report filter selected,
     * narrowed by the quick filters), each with the test runs it is linked to, plus the user maps the
     * page needs. A page size below zero asks for every defect.
     */
    DefectTraceabilityReportDataBean getReportData(@Nonnull ApplicationUser caller, List<Long> issueIds, String jql,
                                                   String quickFiltersJql, int start, int pageSize,
                                                   DefectCalculationOptions options)
            throws SearchException;
}
