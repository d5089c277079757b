package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * One branch of a conditional; type and condition are raw attribute text, and its keywords and
 * status are child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BranchBean {
    @XmlAttribute
    private String type;
    @XmlAttribute
    private String condition;
    @XmlElement(name = "kw")
    private List<KeywordBean> kws = new ArrayList<>();
    /**
     * Null when the branch has no status element.
     */
    @XmlElement(name = "status")
    private StatusBean statusBean;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<KeywordBean> getKws() {
        return kws;
    }

    public void setKws(List<KeywordBean> kws) {
        this.kws = kws;
    }

    public StatusBean getStatusBean() {
        return statusBean;
    }

    public void setStatusBean(StatusBean statusBean) {
        this.statusBean = statusBean;
    }
}
