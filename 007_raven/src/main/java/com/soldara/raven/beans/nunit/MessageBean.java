package com.soldara.raven.beans.nunit;

import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class MessageBean {
    /**
     * The element's whole text body becomes the message.
     */
    @XmlValue
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
