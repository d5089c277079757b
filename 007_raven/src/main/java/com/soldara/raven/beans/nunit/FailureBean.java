package com.soldara.raven.beans.nunit;

import javax.xml.bind.annotation.*;

/**
 * Message and stack trace are child elements, each holding its own text body; either one is null
 * when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FailureBean {
    @XmlElement(name = "message")
    private MessageBean message;
    @XmlElement(name = "stack-trace")
    private StackTraceBean stackTrace;

    public MessageBean getMessage() {
        return message;
    }

    public void setMessage(MessageBean message) {
        this.message = message;
    }

    public StackTraceBean getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTraceBean stackTrace) {
        this.stackTrace = stackTrace;
    }
}
