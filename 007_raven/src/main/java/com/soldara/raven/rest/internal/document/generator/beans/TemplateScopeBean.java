package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A scope a template applies to: its id and name.
 */
@XmlRootElement
@DoNotObfuscate
public class TemplateScopeBean {

    /**
     * Boxed, so a scope sent without an id keeps a null id instead of 0.
     */
    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    /**
     * No-argument constructor for the JAXB binding.
     */
    public TemplateScopeBean() {
    }

    public TemplateScopeBean(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
