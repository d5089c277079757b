/*
 * Holds timing figures as long values, optionally with a nested LogWorkBean, and is mapped field
 * by field to XML through JAXB.
 */
package com.soldara.raven.beans.timetracking;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TimeTrackingBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeTrackingBean {

    private long startDate;
    private long elapsedTime;

    private long logWorkTime;
    /**
     * Stays null unless it is set by the four-argument constructor or setLogWorkBean. The
     * three-argument and no-argument constructors leave it null, so readers of getLogWorkBean must
     * allow for that.
     */
    private LogWorkBean logWorkBean;

    public TimeTrackingBean(long startDate, long elapsedTime, long logWorkTime, LogWorkBean logWorkBean) {
        this.startDate = startDate;
        this.elapsedTime = elapsedTime;
        this.logWorkTime = logWorkTime;
        this.logWorkBean = logWorkBean;
    }

    public TimeTrackingBean(long startDate, long elapsedTime, long logWorkTime) {
        this.startDate = startDate;
        this.elapsedTime = elapsedTime;
        this.logWorkTime = logWorkTime;
    }

    /**
     * No-argument constructor for JAXB unmarshalling; every long field starts at 0 and logWorkBean
     * at null.
     */
    public TimeTrackingBean() {
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getLogWorkTime() {
        return logWorkTime;
    }

    public void setLogWorkTime(long logWorkTime) {
        this.logWorkTime = logWorkTime;
    }

    public LogWorkBean getLogWorkBean() {
        return logWorkBean;
    }

    public void setLogWorkBean(LogWorkBean logWorkBean) {
        this.logWorkBean = logWorkBean;
    }

}
