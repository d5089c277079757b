/*
 * Error payload with a message and an optional title that JAXB writes as child elements. With no
 * getters, only the annotated fields carry the values out.
 */
package com.soldara.raven.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorMessage {

    @XmlElement
    private String message;


    @XmlElement
    private String title;

    public ErrorMessage() {}

    public ErrorMessage(final String message) {
        this.message = message;
    }

    public ErrorMessage(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

}
