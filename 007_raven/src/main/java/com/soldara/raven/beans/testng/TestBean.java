package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * A test inside a suite.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestBean {
    @XmlAttribute
    private String name;
    /**
     * Named testClass, but it holds every class child of the test, and is empty when there are
     * none.
     */
    @XmlElement(name = "class")
    private List<ClassBean> testClass = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ClassBean> getTestClass() {
        return testClass;
    }

    public void setTestClass(List<ClassBean> testClass) {
        this.testClass = testClass;
    }
}
