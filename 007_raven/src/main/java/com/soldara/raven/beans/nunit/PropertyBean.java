package com.soldara.raven.beans.nunit;

import javax.xml.bind.annotation.*;

/**
 * Name and value come only from attributes; any element text is not mapped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyBean {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
