package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * A loop with its iterations in document order; flavor is kept as raw attribute text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LoopBean {
    @XmlAttribute
    private String flavor;
    /**
     * Var and value are single child elements mapped to Strings, so only one of each is held.
     */
    @XmlElement(name = "var")
    private String var;
    @XmlElement(name = "value")
    private String value;
    @XmlElement(name = "iter")
    private List<IterationBean> iterations = new ArrayList<>();
    @XmlElement(name = "status")
    private StatusBean statusBean;

    public String getFlavor() {
        return flavor;
    }

    public void setFlavor(String flavor) {
        this.flavor = flavor;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<IterationBean> getIterations() {
        return iterations;
    }

    public void setIterations(List<IterationBean> iterations) {
        this.iterations = iterations;
    }

    public StatusBean getStatusBean() {
        return statusBean;
    }

    public void setStatusBean(StatusBean statusBean) {
        this.statusBean = statusBean;
    }
}
