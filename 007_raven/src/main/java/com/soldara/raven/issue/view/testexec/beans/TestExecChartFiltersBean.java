package com.soldara.raven.issue.view.testexec.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The filters of a test execution's chart: the saved filter it is limited to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecChartFiltersBean
{
    /**
     * Filled only by JAXB, since there is no setter. It is null when the element is absent.
     */
    @XmlElement
    private String savedFilter;

    public TestExecChartFiltersBean()
    {
    }

    public String getSavedFilter()
    {
        return savedFilter;
    }
}
