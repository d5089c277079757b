package com.soldara.raven.beans.nunit;

import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReasonBean {
    /**
     * The reason text sits in a nested "message" element, not in an attribute.
     */
    @XmlElement(name = "message")
    private MessageBean message;

    public MessageBean getMessage() {
        return message;
    }

    public void setMessage(MessageBean message) {
        this.message = message;
    }
}
