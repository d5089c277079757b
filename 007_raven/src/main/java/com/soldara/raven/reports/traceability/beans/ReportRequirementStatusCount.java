/*
 * Holds the test issue ids of one requirement in one scope, sorted into ok, nok, not-run and
 * unknown sets, and is serialized with JAXB under the root "requirementStatus". Because the
 * buckets are sets, a test id counts once per bucket. The "All" and "Overall" getters recurse
 * through sub-requirements and union their ids, so a test shared by a parent and a child is
 * counted once. A status is derived from the bucket sizes, with NOK taking precedence over UNKNOWN
 * and UNKNOWN over NOTRUN. Grouped test runs from sub-requirements are merged into an overall map.
 */
package com.soldara.raven.reports.traceability.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "requirementStatus")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ReportRequirementStatusCount {

    @XmlElement(name = "issueId")
    private long reqIssueId;

    @XmlElement(name = "scope")
    private String scopeName;

    /**
     * Defaults to true, so only createNotAllowed or an explicit setter call marks a count as
     * hidden.
     */
    @XmlElement(name = "allowed")
    private boolean allowed = true;

    /**
     * The four buckets are final and returned directly by their getters, so callers fill them in
     * place.
     */
    @XmlElement(name = "okTests")
    private final Set<Long> ok = new HashSet<>();

    @XmlElement(name = "nokTests")
    private final Set<Long> nok = new HashSet<>();

    @XmlElement(name = "notRunTests")
    private final Set<Long> notRun = new HashSet<>();

    @XmlElement(name = "unknownTests")
    private final Set<Long> unknown = new HashSet<>();

    private Map<Issue, List<TestRunTraceabilityBean>> groupedTestRuns;
    private Map<Issue, List<TestRunTraceabilityBean>> overallGroupedTestRuns;
    private List<ReportRequirementStatusCount> subRequirements = new ArrayList<>();

    public static ReportRequirementStatusCount createNotAllowed() {
        final ReportRequirementStatusCount result = new ReportRequirementStatusCount();

        result.setAllowed(false);

        return result;
    }

    public ReportRequirementStatusCount() {
    }

    public ReportRequirementStatusCount(Long reqIssueId, String scopeName) {
        this.reqIssueId = reqIssueId;
        this.scopeName = scopeName;
    }

    public long getReqIssueId() {
        return reqIssueId;
    }

    public String getScopeName() {
        return scopeName;
    }

    public Set<Long> getOk() {
        return ok;
    }

    /**
     * Unions own ids with every descendant's ids. For example, ok {1, 2} with a sub ok {2, 3}
     * gives {1, 2, 3}, so getOverallOk returns 3.
     */
    public Set<Long> getAllOk() {
        final Set<Long> sum = new HashSet<>(ok);

        for (ReportRequirementStatusCount sub : subRequirements) {
            sum.addAll(sub.getAllOk());
        }

        return sum;
    }

    public Set<Long> getNok() {
        return nok;
    }

    public Set<Long> getAllNok() {
        final Set<Long> sum = new HashSet<>(nok);

        for (ReportRequirementStatusCount sub : subRequirements) {
            sum.addAll(sub.getAllNok());
        }

        return sum;
    }

    public Set<Long> getNotRun() {
        return notRun;
    }

    public Set<Long> getAllNotRun() {
        final Set<Long> sum = new HashSet<>(notRun);

        for (ReportRequirementStatusCount sub : subRequirements) {
            sum.addAll(sub.getAllNotRun());
        }

        return sum;
    }

    public Set<Long> getUnknown() {
        return unknown;
    }

    public Set<Long> getAllUnknown() {
        final Set<Long> sum = new HashSet<>(unknown);

        for (ReportRequirementStatusCount sub : subRequirements) {
            sum.addAll(sub.getAllUnknown());
        }

        return sum;
    }

    public List<ReportRequirementStatusCount> getSubRequirements() {
        return subRequirements;
    }

    public RequirementStatus getStatus() {

        // Looks only at this requirement's own buckets and ignores sub-requirements. For example,
        // ok 2, nok 0, notRun 1 and unknown 1 is not OK and has no nok, so it returns UNKNOWN.
        int total = ok.size() + nok.size() + notRun.size() + unknown.size();

        if (total == 0) {
            return RequirementStatus.UNCOVERED;
        }

        if (nok.size() == 0 && notRun.size() == 0 && unknown.size() == 0) {
            return RequirementStatus.OK;
        }

        if (nok.size() > 0) {
            return RequirementStatus.NOK;
        }

        if (unknown.size() > 0) {
            return RequirementStatus.UNKNOWN;
        }

        return RequirementStatus.NOTRUN;
    }

    public RequirementStatus getOverallStatus() {
        // Each getOverall call rebuilds the recursive union, so this method walks the
        // sub-requirement tree several times per call.
        int total = getOverallOk() + getOverallNok() + getOverallNotRun() + getOverallUnknown();

        if (total == 0) {
            return RequirementStatus.UNCOVERED;
        }

        if (getOverallNok() == 0 && getOverallNotRun() == 0 && getOverallUnknown() == 0) {
            return RequirementStatus.OK;
        }

        if (getOverallNok() > 0) {
            return RequirementStatus.NOK;
        }

        if (getOverallUnknown() > 0) {
            return RequirementStatus.UNKNOWN;
        }

        return RequirementStatus.NOTRUN;
    }

    public int getOverallOk() {
        return getAllOk().size();
    }

    public int getOverallNok() {
        return getAllNok().size();
    }

    public int getOverallNotRun() {
        return getAllNotRun().size();
    }

    public int getOverallUnknown() {
        return getAllUnknown().size();
    }

    public Map<Issue, List<TestRunTraceabilityBean>> getGroupedTestRuns() {
        return groupedTestRuns;
    }

    /**
     * Sub-requirements must already have their grouped test runs set, because their maps are read
     * here. Not-allowed subs are skipped. putAll lets a sub's entry replace the parent's entry for
     * the same test issue.
     */
    public void setGroupedTestRuns(final Map<Issue, List<TestRunTraceabilityBean>> groupedTestRuns) {
        this.groupedTestRuns = groupedTestRuns;

        overallGroupedTestRuns = new HashMap<>(groupedTestRuns);

        subRequirements
                .stream()
                .filter(ReportRequirementStatusCount::isAllowed)
                .forEach(sub -> overallGroupedTestRuns.putAll(sub.getGroupedTestRuns()));
    }

    /**
     * Does nothing until grouped test runs have been set. Unlike the setter, it merges every
     * sub-requirement, allowed or not.
     */
    public void refreshOverallGroupedTestRuns() {
        if (this.groupedTestRuns != null) {

            overallGroupedTestRuns = new HashMap<>(groupedTestRuns);
            subRequirements.forEach(sub -> overallGroupedTestRuns.putAll(sub.getGroupedTestRuns()));

        }
    }

    public Map<Issue, List<TestRunTraceabilityBean>> getOverallGroupedTestRuns() {
        return overallGroupedTestRuns;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(final boolean allowed) {
        this.allowed = allowed;
    }

    public void setSubRequirements(final List<ReportRequirementStatusCount> subRequirements) {
        // The list is copied, so later changes to the caller's list do not reach this count.
        this.subRequirements = new ArrayList<>(subRequirements);
    }
}
