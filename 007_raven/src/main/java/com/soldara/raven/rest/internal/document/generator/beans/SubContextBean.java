/*
 * One sub-context inside a DialogRequestBean: an ID, a clause, a filter name and an
 * exportSubFolders flag. Its only constructor is private and it has no setters, so values arrive
 * through the @XmlElement fields; unset strings read back as null and the flag as false.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;

@DoNotObfuscate
public class SubContextBean extends ValidatableBean {
    @XmlElement
    private String id;
    @XmlElement
    private String clause;
    @XmlElement
    private String filterName;
    @XmlElement
    private boolean exportSubFolders;

    private SubContextBean() {
    }

    public String getClause() {
        return clause;
    }

    public String getID() {
        return id;
    }

    public String getFilterName() {
        return filterName;
    }

    public boolean getExportSubFolders() {
        return exportSubFolders;
    }
}
