package com.soldara.raven.issue.view.testexec.beans;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request to add tests to a test execution or to set the status of its tests: the test keys, with the assignee,
 * the status id and the test versions where they apply.
 */
@XmlRootElement(name = "update")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecUpdateBean
{
    @XmlElement
    private String[] keys;
    @XmlElement
    private String assignee;
    @XmlElement
    private String status;
    @XmlElement
    private List<IssueKeyTestVersion> keyTestVersion;
    /**
     * Primitive, so an absent element reads as false.
     */
    @XmlElement
    private boolean ignoreDisallowedTestStatuses;

    public TestExecUpdateBean()
    {
    }

    public String[] getKeys()
    {
        // Never null: a request without keys gives an empty array, so callers can loop without a
        // check.
        return keys == null ? new String[0] : keys;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public String getStatus()
    {
        return status;
    }

    public List<IssueKeyTestVersion> getKeyTestVersion()
    {
        // Likewise, an empty list when the element is absent. Entries can still carry a null key
        // or version.
        return keyTestVersion == null ? Collections.emptyList() : keyTestVersion;
    }

    public boolean isIgnoreDisallowedTestStatuses()
    {
        return ignoreDisallowedTestStatuses;
    }
}
