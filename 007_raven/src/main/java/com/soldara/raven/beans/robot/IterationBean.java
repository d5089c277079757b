package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * One pass of a loop; var is the text of the "var" child element, and a nested "for" loop lands in
 * loopBean.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IterationBean {
    /**
     * Maps a single "var" element to a String, not a list.
     */
    @XmlElement(name = "var")
    private String var;
    @XmlElement(name = "kw")
    private List<KeywordBean> kws = new ArrayList<>();
    @XmlElement(name = "for")
    private LoopBean loopBean;
    @XmlElement(name = "status")
    private StatusBean statusBean;

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public List<KeywordBean> getKws() {
        return kws;
    }

    public void setKws(List<KeywordBean> kws) {
        this.kws = kws;
    }

    public LoopBean getLoopBean() {
        return loopBean;
    }

    public void setLoopBean(LoopBean loopBean) {
        this.loopBean = loopBean;
    }

    public StatusBean getStatusBean() {
        return statusBean;
    }

    public void setStatusBean(StatusBean statusBean) {
        this.statusBean = statusBean;
    }
}
