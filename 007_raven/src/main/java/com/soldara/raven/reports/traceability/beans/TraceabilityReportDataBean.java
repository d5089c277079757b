/*
 * Root JAXB element "data" for the traceability report, holding the test run count,
 * per-requirement status summaries, the requirement beans and a flag for restricted issues. The
 * no-argument constructor starts with a zero count, empty lists and no restriction.
 */
package com.soldara.raven.reports.traceability.beans;

import com.soldara.raven.rest.internal.report.beans.RequirementStatusBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceabilityReportDataBean {

    private int testRunsCount;

    /**
     * Final and without a setter, so it can only be filled in place or passed in through the full
     * constructor.
     */
    private final List<RequirementStatusBean> requirementStatusCounts;

    private List<ReportRequirementStatusBean> requirements;

    private boolean hasRestrictedIssues;

    public TraceabilityReportDataBean() {
        testRunsCount = 0;
        requirements = new ArrayList<>();
        requirementStatusCounts = new ArrayList<>();
        hasRestrictedIssues = false;
    }

    /**
     * The lists are stored as given, not copied, so the caller's later changes show in this bean.
     */
    public TraceabilityReportDataBean(int testRunsCount, List<RequirementStatusBean> requirementStatusCounts,
            List<ReportRequirementStatusBean> requirements, boolean hasRestrictedIssues) {
        this.testRunsCount = testRunsCount;
        this.requirementStatusCounts = requirementStatusCounts;
        this.requirements = requirements;
        this.hasRestrictedIssues = hasRestrictedIssues;
    }

    public int getTestRunsCount() {
        return testRunsCount;
    }

    public void setTestRunsCount(int testRunsCount) {
        this.testRunsCount = testRunsCount;
    }

    public List<ReportRequirementStatusBean> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<ReportRequirementStatusBean> requirements) {
        this.requirements = requirements;
    }

    public List<RequirementStatusBean> getRequirementStatusCounts() {
        return requirementStatusCounts;
    }

    public boolean isHasRestrictedIssues() {
        return hasRestrictedIssues;
    }

    public void setHasRestrictedIssues(boolean hasRestrictedIssues) {
        this.hasRestrictedIssues = hasRestrictedIssues;
    }

}
