package com.soldara.raven.rest.api.beans.testrun;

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
public class TestRunStatusBean implements Comparable<TestRunStatusBean>
{

    /**
     * Serialized as an attribute of the status element, while the name becomes a child element.
     */
    @XmlAttribute
    private int id;

    @XmlElement
    private String name;

    public TestRunStatusBean(TestRunStatus status)
    {
        // The id and the name are copied from the status.
        this.id = status.getId();
        this.name = status.getName();
    }

    public int getId()
    {

        return id;
    }

    public void setId(int id)
    {

        this.id = id;
    }

    public String getName()
    {

        return name;
    }

    public void setName(String name)
    {

        this.name = name;
    }

    @Override
    public int compareTo(TestRunStatusBean o)
    {
        if (this.equals(o))
        {
            return 0;
        }

        if (NativeTestRunStatus.PASS.getId() == this.getId())
        {
            return -1;
        }

        if (NativeTestRunStatus.PASS.getId() == o.getId())
        {
            return 1;
        }

        if (NativeTestRunStatus.TODO.getId() == this.getId())
        {
            return 1;
        }

        if (NativeTestRunStatus.TODO.getId() == o.getId())
        {
            return -1;
        }

        return -1 * Integer.valueOf(this.getId()).compareTo(Integer.valueOf(o.getId()));
    }
}
