package com.soldara.raven.beans.robot;

import javax.xml.bind.annotation.*;

/**
 * The tag is the element's text body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TagBean {
    @XmlValue
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
