package com.soldara.raven.rest.internal.project.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A priority offered in a project, as id and display label.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PriorityBean {
    @XmlElement
    private String id;

    @XmlElement
    private String label;

    public PriorityBean() {
    }

    public PriorityBean(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
