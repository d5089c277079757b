/*
 * Carries work-log time figures as a JAXB-mapped bean, pairing numeric values with string forms
 * for some of them.
 */
package com.soldara.raven.beans.timetracking;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LogWorkBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class LogWorkBean {

    /**
     * The logged time is kept only as a string, whereas the remaining time has both a long and a
     * string field.
     */
    private String logWorkTimeStr;
    /**
     * remainingLogWorkTime and remainingLogWorkTimeStr are set independently; nothing in this
     * class keeps the two consistent.
     */
    private long remainingLogWorkTime;
    private String remainingLogWorkTimeStr;

    private long estimatedTime;

    public LogWorkBean(String logWorkTimeStr, long remainingLogWorkTime, String remainingLogWorkTimeStr, long estimatedTime) {
        this.logWorkTimeStr = logWorkTimeStr;
        this.remainingLogWorkTime = remainingLogWorkTime;
        this.remainingLogWorkTimeStr = remainingLogWorkTimeStr;
        this.estimatedTime = estimatedTime;
    }

    /**
     * No-argument constructor for JAXB unmarshalling; the long fields start at 0 and the strings
     * at null.
     */
    public LogWorkBean() {
    }

    public String getLogWorkTimeStr() {
        return logWorkTimeStr;
    }

    public void setLogWorkTimeStr(String logWorkTimeStr) {
        this.logWorkTimeStr = logWorkTimeStr;
    }

    public long getRemainingLogWorkTime() {
        return remainingLogWorkTime;
    }

    public void setRemainingLogWorkTime(long remainingLogWorkTime) {
        this.remainingLogWorkTime = remainingLogWorkTime;
    }

    public String getRemainingLogWorkTimeStr() {
        return remainingLogWorkTimeStr;
    }

    public void setRemainingLogWorkTimeStr(String remainingLogWorkTimeStr) {
        this.remainingLogWorkTimeStr = remainingLogWorkTimeStr;
    }

    public long getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(long estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

}
