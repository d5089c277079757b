/*
 * Pairs one test run activity entry with its creation time as a JAXB root element.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestRunActivityEntryBean;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class TestRunActivityBean
{
    @XmlElement
    private TestRunActivityEntryBean testRunActivityEntryBean;

    @XmlElement
    private Date created;

    public TestRunActivityBean(TestRunActivityEntryBean testRunActivityEntryBean, Date created)
    {
        this.testRunActivityEntryBean = testRunActivityEntryBean;
        // Copies the Date by its millisecond value here and again in getCreated, so the stored
        // time cannot be changed through either reference. A null Date throws
        // NullPointerException.
        this.created = new Date(created.getTime());
    }

    public TestRunActivityEntryBean getTestRunActivityEntryBean()
    {
        return testRunActivityEntryBean;
    }

    public Date getCreated()
    {
        return new Date(created.getTime());
    }
}
