package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * One TestNG suite. groups is null when the suite has no groups element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SuiteBean {
    @XmlAttribute
    private String name;
    @XmlElement(name = "groups")
    private GroupsBean groups;
    /**
     * Each test child becomes one entry; the list starts empty, not null.
     */
    @XmlElement(name = "test")
    private List<TestBean> testList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupsBean getGroups() {
        return groups;
    }

    public void setGroups(GroupsBean groups) {
        this.groups = groups;
    }

    public List<TestBean> getTestList() {
        return testList;
    }

    public void setTestList(List<TestBean> testList) {
        this.testList = testList;
    }
}
