package com.soldara.raven.beans.testng;

import javax.xml.bind.annotation.*;

/**
 * The text of a parameter's value element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ValueBean {
    @XmlValue
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
