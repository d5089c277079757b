package com.soldara.raven.beans.testng;

import javax.xml.bind.annotation.*;

/**
 * The exception a test method threw; each part is null when its element is absent from the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExceptionBean {
    @XmlElement(name = "message")
    private MessageBean message;
    @XmlElement(name = "full-stacktrace")
    private FullStackTraceBean fullStackTrace;

    public MessageBean getMessage() {
        return message;
    }

    public void setMessage(MessageBean message) {
        this.message = message;
    }

    public FullStackTraceBean getFullStackTrace() {
        return fullStackTrace;
    }

    public void setFullStackTrace(FullStackTraceBean fullStackTrace) {
        this.fullStackTrace = fullStackTrace;
    }
}
