package com.soldara.raven.beans.nunit;

import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class StackTraceBean {
    /**
     * The element's whole text, line breaks included, becomes the stack trace.
     */
    @XmlValue
    private String stackTrace;

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
