package com.soldara.raven.issue.view.testexec.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A test to add to a test execution by key, with the test version to run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueKeyTestVersion
{
    @XmlElement
    private String issueKey;
    /**
     * Boxed so that a request without a version unmarshals to null rather than 0.
     */
    @XmlElement
    private Integer version;

    /**
     * Public no-argument constructor for JAXB unmarshalling.
     */
    public IssueKeyTestVersion()
    {
    }

    public IssueKeyTestVersion(String issueKey, Integer version)
    {
        this.issueKey = issueKey;
        this.version = version;
    }

    public String getIssueKey()
    {
        return issueKey;
    }

    public Integer getVersion()
    {
        return version;
    }
}
