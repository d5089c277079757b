package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The user who last edited a template: display name and user name.
 */
@XmlRootElement
@DoNotObfuscate
public class AuthorBean {

    @XmlElement
    private String displayName;

    @XmlElement
    private String username;

    public AuthorBean() {
    }

    public AuthorBean(String displayName, String username) {
        this.displayName = displayName;
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }
}
