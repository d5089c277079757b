package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Parameters of a test method; each param child becomes one entry, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ParamsBean {
    @XmlElement(name = "param")
    private List<ParamBean> paramBeanList = new ArrayList<>();

    public List<ParamBean> getParamBeanList() {
        return paramBeanList;
    }

    public void setParamBeanList(List<ParamBean> paramBeanList) {
        this.paramBeanList = paramBeanList;
    }
}
