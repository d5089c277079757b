package com.soldara.raven.beans.testng;

import javax.xml.bind.annotation.*;

/**
 * One named attribute: the name comes from the XML attribute, the value from the element text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AttributeBean {
    @XmlAttribute
    private String name;
    @XmlValue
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
