package com.soldara.raven.rest.internal.document.generator.beans.config;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An entity a template can export: its id and name.
 */
@XmlRootElement
@DoNotObfuscate
public class TemplateEntityBean {

    /**
     * The id is text here, unlike the numeric id of a template scope.
     */
    @XmlElement
    private String id;

    @XmlElement
    private String name;

    /**
     * No-argument constructor for the JAXB binding, which fills the annotated fields directly.
     */
    public TemplateEntityBean() {
    }

    public TemplateEntityBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
