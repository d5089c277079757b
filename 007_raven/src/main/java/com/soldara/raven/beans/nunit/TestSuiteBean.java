package com.soldara.raven.beans.nunit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Suites nest recursively, through "test-suite" children directly or through a "results" element,
 * so readers must check both places for cases and child suites.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestSuiteBean {
    @XmlElement(name = "properties")
    private List<PropertiesBean> properties = new ArrayList<>();
    @XmlElement(name = "categories")
    private List<CategoriesBean> categories = new ArrayList<>();
    @XmlElement(name = "test-suite")
    private List<TestSuiteBean> testSuites = new ArrayList<>();
    @XmlElement(name = "test-case")
    private List<TestCaseBean> testCases = new ArrayList<>();
    /**
     * Null when the suite has no "results" child.
     */
    @XmlElement(name = "results")
    private ResultsBean results;

    public List<PropertiesBean> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertiesBean> properties) {
        this.properties = properties;
    }

    public List<CategoriesBean> getCategories() {
        return categories;
    }

    public void setCategories(List<CategoriesBean> categories) {
        this.categories = categories;
    }

    public List<TestSuiteBean> getTestSuites() {
        return testSuites;
    }

    public void setTestSuites(List<TestSuiteBean> testSuites) {
        this.testSuites = testSuites;
    }

    public List<TestCaseBean> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCaseBean> testCases) {
        this.testCases = testCases;
    }

    public ResultsBean getResults() {
        return results;
    }

    public void setResults(ResultsBean results) {
        this.results = results;
    }
}
