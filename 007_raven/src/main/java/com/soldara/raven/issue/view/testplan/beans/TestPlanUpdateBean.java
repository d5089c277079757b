/*
 * Carries the body of an update request for a test plan, holding the issue keys to update and an
 * assignee name, bound to the element updateBean.
 */
package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "updateBean")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanUpdateBean {

    @XmlElement(name = "keys")
    private String[] keys;

    @XmlElement(name = "assignee")
    private String assignee;

    /**
     * Binding uses this constructor, so keys starts as an empty array rather than null.
     */
    private TestPlanUpdateBean() {
        this.keys = new String[0];
    }

    /**
     * The array is kept by reference and assignee stays null until set.
     */
    public TestPlanUpdateBean(String[] keys) {
        this.keys = keys;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }
}
