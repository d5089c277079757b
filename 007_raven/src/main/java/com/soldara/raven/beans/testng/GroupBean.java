package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * A named TestNG group and the methods it lists.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupBean {
    @XmlAttribute
    private String name;
    /**
     * One entry per method child; an empty list, not null, when the group lists none.
     */
    @XmlElement(name = "method")
    private List<MethodBean> methodList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MethodBean> getMethodList() {
        return methodList;
    }

    public void setMethodList(List<MethodBean> methodList) {
        this.methodList = methodList;
    }
}
