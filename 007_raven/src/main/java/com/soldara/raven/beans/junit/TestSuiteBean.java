package com.soldara.raven.beans.junit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Also marked as a root element, so a document whose top element is a single "testsuite" can be
 * read without the "testsuites" wrapper.
 */
@XmlRootElement(name = "testsuite")
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class TestSuiteBean {
    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    @XmlElement(name = "testcase")
    private List<TestCaseBean> testCases = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TestCaseBean> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCaseBean> testCases) {
        this.testCases = testCases;
    }
}
