package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * A test class in a TestNG result, named by its name attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassBean {
    @XmlAttribute
    private String name;
    /**
     * Each test-method child becomes one entry; the list starts empty, not null, when there are
     * none.
     */
    @XmlElement(name = "test-method")
    private List<TestMethodBean> testMethodList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TestMethodBean> getTestMethodList() {
        return testMethodList;
    }

    public void setTestMethodList(List<TestMethodBean> testMethodList) {
        this.testMethodList = testMethodList;
    }
}
