package com.soldara.raven.beans.nunit;

import javax.xml.bind.annotation.*;

/**
 * One category, given only by its name attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CategoryBean {
    @XmlAttribute
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
