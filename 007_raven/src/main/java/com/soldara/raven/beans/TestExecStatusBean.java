/*
 * Extends the run-status bean with how many items have this status and what percentage they make
 * up, both serialized by JAXB from the fields.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.project.version.Version;
import com.soldara.raven.statuses.TestRunStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "status")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecStatusBean extends TestRunStatusBean {

    @XmlElement
    private long statusCount;

    @XmlElement
    private double statusPercent;

    /**
     * Needed by JAXB; count and percent stay 0.
     */
    public TestExecStatusBean() {}

    public TestExecStatusBean(TestRunStatus testRunStatus, Version version, long statusCount, double statusPercent) {
        super(testRunStatus, version);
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

    @Override
    public String toString() {
        // Appends count and percent to the parent's text, so count 3 and percent 37.5 give "... :
        // 3(37.5%)".
        return super.toString() + " : " + statusCount + "(" + statusPercent +"%)";
    }
}
