/*
 * Adds to the status bean built from a run status and a version the number of executions that have
 * that status and the share they make up, serialized as a status element.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.project.version.Version;
import com.soldara.raven.statuses.TestRunStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Used in returning Test Plan Executions status together with its count and percentage.
 */
@XmlRootElement(name = "status")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlanStatusBean extends TestRunStatusBean {


    @XmlElement
    private long statusCount;

    /**
     * Stored exactly as passed in. Nothing here checks whether it is a fraction or a percentage,
     * or that it agrees with statusCount.
     */
    @XmlElement
    private double statusPercent;

    public TestPlanStatusBean() {
    }

    /**
     * Passes status and version to the superclass constructor to set the inherited values, then
     * stores the count and the percent.
     */
    public TestPlanStatusBean(TestRunStatus status, final Version version, final long statusCount, final double statusPercent) {
        super(status, version);
        this.statusCount = statusCount;
        this.statusPercent = statusPercent;
    }

    public double getStatusPercent() {
        return statusPercent;
    }

    public void setStatusPercent(double statusPercent) {
        this.statusPercent = statusPercent;
    }

    public long getStatusCount() {
        return statusCount;
    }

    public void setStatusCount(long statusCount) {
        this.statusCount = statusCount;
    }
}
