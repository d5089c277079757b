package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Keywords nest: "kw" children become child KeywordBeans, so any walk over a keyword tree must
 * recurse into kws.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class KeywordBean {
    @XmlAttribute
    private String name;
    @XmlElement(name = "status")
    private StatusBean status;
    /**
     * Maps one "msg" element, not a list.
     */
    @XmlElement(name = "msg")
    private KeywordMsgBean msg;
    @XmlElement(name = "kw")
    private List<KeywordBean> kws = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    public KeywordMsgBean getMsg() {
        return msg;
    }

    public void setMsg(KeywordMsgBean msg) {
        this.msg = msg;
    }

    public List<KeywordBean> getKws() {
        return kws;
    }

    public void setKws(List<KeywordBean> kws) {
        this.kws = kws;
    }
}
