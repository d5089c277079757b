package com.soldara.raven.beans.testng;

import javax.xml.bind.annotation.*;

/**
 * One param element; value stays null when there is no value child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ParamBean {
    @XmlElement(name = "value")
    private ValueBean value;

    public ValueBean getValue() {
        return value;
    }

    public void setValue(ValueBean value) {
        this.value = value;
    }
}
