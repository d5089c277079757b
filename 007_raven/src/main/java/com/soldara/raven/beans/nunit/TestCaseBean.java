package com.soldara.raven.beans.nunit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Reads a "test-case" element; all attributes are kept as raw strings and are not parsed here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseBean {
    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    @XmlAttribute(name = "classname")
    private String className;
    @XmlAttribute(name = "methodname")
    private String methodName;
    @XmlAttribute
    private String result;
    /**
     * Both duration and time are mapped, since a case may carry either attribute; whichever is
     * absent stays null.
     */
    @XmlAttribute
    private String duration;
    @XmlAttribute
    private String time;
    /**
     * Several "properties" or "categories" elements are kept as separate entries, not merged.
     */
    @XmlElement(name = "properties")
    private List<PropertiesBean> properties = new ArrayList<>();
    @XmlElement(name = "categories")
    private List<CategoriesBean> categories = new ArrayList<>();
    /**
     * Failure and reason are single elements; null means the element was absent.
     */
    @XmlElement(name = "failure")
    private FailureBean failure;
    @XmlElement(name = "reason")
    private ReasonBean reason;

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

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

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

    public FailureBean getFailure() {
        return failure;
    }

    public void setFailure(FailureBean failure) {
        this.failure = failure;
    }

    public ReasonBean getReason() {
        return reason;
    }

    public void setReason(ReasonBean reason) {
        this.reason = reason;
    }
}
