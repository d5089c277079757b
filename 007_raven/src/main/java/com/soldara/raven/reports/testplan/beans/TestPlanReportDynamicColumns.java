package com.soldara.raven.reports.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The columns of the test plan report that depend on the configuration: one per test run status and
 * one per test environment.
 */
@XmlRootElement(name = "dynamicColumns")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanReportDynamicColumns {

    @XmlElement
    private List<TestRunStatus> statuses;
    /**
     * The environment labels, sorted by name so the columns keep their order between requests.
     */
    @XmlElement
    private List<String> environments;

    public TestPlanReportDynamicColumns(List<TestRunStatus> statuses, Set<String> environments) {
        // Statuses keep the caller's order; null gives no status columns.
        this.statuses = statuses != null ? new ArrayList<>(statuses) : new ArrayList<>();
        // The TreeSet drops duplicates and sorts case-sensitively, with upper case first:
        // {"linux", "Windows", "android"} gives [Windows, android, linux].
        this.environments = environments != null ? new ArrayList<>(new TreeSet<>(environments)) : new ArrayList<>();
    }

    public List<TestRunStatus> getStatuses() {
        return statuses;
    }

    public List<String> getEnvironments() {
        return environments;
    }
}
