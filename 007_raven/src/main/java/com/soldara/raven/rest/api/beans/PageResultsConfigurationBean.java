/*
 * Holds paging settings: a default page, a default limit and a maximum number of results per page.
 * JAXB binds the fields directly, and because they are Integer objects each value stays null when
 * it was not supplied. No setter checks its argument, so null, zero or negative values are stored
 * as given.
 */
package com.soldara.raven.rest.api.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class PageResultsConfigurationBean {

    @XmlElement
    private Integer defaultPage;

    @XmlElement
    private Integer defaultLimit;

    @XmlElement
    private Integer maximumResultsPerPage;

    public Integer getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(Integer defaultPage) {
        this.defaultPage = defaultPage;
    }

    public Integer getDefaultLimit() {
        return defaultLimit;
    }

    public void setDefaultLimit(Integer defaultLimit) {
        this.defaultLimit = defaultLimit;
    }

    public Integer getMaximumResultsPerPage() {
        return maximumResultsPerPage;
    }

    public void setMaximumResultsPerPage(Integer maximumResultsPerPage) {
        this.maximumResultsPerPage = maximumResultsPerPage;
    }
}
