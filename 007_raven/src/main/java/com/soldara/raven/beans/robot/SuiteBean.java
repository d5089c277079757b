package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Suites nest through "suite" children, so collecting tests means walking suites recursively and
 * reading tests at each level.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SuiteBean {
    @XmlAttribute
    private String name;
    @XmlElement(name = "suite")
    private List<SuiteBean> suites = new ArrayList<>();
    @XmlElement(name = "test")
    private List<TestBean> tests = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SuiteBean> getSuites() {
        return suites;
    }

    public void setSuites(List<SuiteBean> suites) {
        this.suites = suites;
    }

    public List<TestBean> getTests() {
        return tests;
    }

    public void setTests(List<TestBean> tests) {
        this.tests = tests;
    }
}
