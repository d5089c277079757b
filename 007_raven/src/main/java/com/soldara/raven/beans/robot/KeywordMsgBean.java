package com.soldara.raven.beans.robot;

import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class KeywordMsgBean {
    /**
     * Level is an attribute; the message itself is the element's text body.
     */
    @XmlAttribute
    private String level;
    @XmlValue
    private String msg;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
