package com.soldara.raven.beans.junit;

import javax.xml.bind.annotation.*;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Named element: name is an attribute and the element body goes to text. Unknown JSON properties
 * are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemBean {
    @XmlAttribute
    private String name;
    @XmlValue
    private String text;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
