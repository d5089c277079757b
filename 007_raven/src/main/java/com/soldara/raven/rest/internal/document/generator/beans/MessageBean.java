/*
 * Wraps a single text message as an XML root element; create is a static shorthand for the
 * constructor.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class MessageBean {
    @XmlElement
    String message;

    public MessageBean(String message) {
        this.message = message;
    }

    public static MessageBean create(String message) {
        return new MessageBean(message);
    }

    public String getMessage() {
        return message;
    }
}
