package com.soldara.raven.rest.api.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "status")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunStatusBean implements Comparable<TestRunStatusBean> {

    @XmlAttribute
    private int id;
    @XmlElement
    private String name;

    /**
     * Only the name is taken from the status, and the id must be set separately before sorting.
     */
    public TestRunStatusBean(TestRunStatus testRunStatus) {
        name = testRunStatus.getName();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(TestRunStatusBean other) {
        if (this.equals(other)) {
            return 0;
        }
        // PASS must be first
        if (NativeTestRunStatus.PASS.getId() == this.getId()) {
            return -1;
        } else if (NativeTestRunStatus.PASS.getId() == other.getId()) {
            return 1;
        }
        // TODO must be last
        else if (NativeTestRunStatus.TODO.getId() == this.getId()) {
            return 1;
        } else if (NativeTestRunStatus.TODO.getId() == other.getId()) {
            return -1;
        }
        // the rest by descending id
        return (Integer.valueOf(this.getId()).compareTo(other.getId())) * -1;
    }
}
