package com.soldara.raven.beans.testng;

import javax.xml.bind.annotation.*;

/**
 * Holds the whole text of a full-stacktrace element as one string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FullStackTraceBean {
    @XmlValue
    private String fullStackTrace;

    public String getFullStackTrace() {
        return fullStackTrace;
    }

    public void setFullStackTrace(String fullStackTrace) {
        this.fullStackTrace = fullStackTrace;
    }
}
