package com.soldara.raven.issue.view.test.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The saved filters of a test's test runs panel: the filter values (JSON of the filter tabs) and the JQL of the
 * basic tab.
 */
@XmlRootElement(name = "filters")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestTestRunFiltersBean
{
    /**
     * Field access with no element names, so JAXB writes and reads each field under its field
     * name; renaming a field renames the XML element.
     */
    @XmlElement
    private String filtersValue;
    @XmlElement
    private String basicTabJql;

    /**
     * JAXB needs a no-argument constructor to unmarshal.
     */
    private TestTestRunFiltersBean()
    {
        // For XML serialization
    }

    /**
     * Either value may be null; the getters return exactly what was passed in.
     */
    public TestTestRunFiltersBean(String filtersValue, String basicTabJql)
    {
        this.filtersValue = filtersValue;
        this.basicTabJql = basicTabJql;
    }

    public String getFiltersValue()
    {
        return filtersValue;
    }

    public String getBasicTabJql()
    {
        return basicTabJql;
    }
}
