/*
 * Carries a filter's name and its translated label, both read from a FilterDescriptor. JAXB
 * serializes the two fields directly as name and label.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.service.FilterDescriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a select option.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueSearchFilterBean{

    @XmlElement(name = "name")
    private final String name;

    @XmlElement(name = "label")
    private final String label;

    /**
     * No-argument constructor for JAXB, leaving both values null.
     */
    public IssueSearchFilterBean() {
        this.name = null;
        this.label = null;
    }

    public IssueSearchFilterBean(FilterDescriptor filterDescriptor, I18nHelper i18nHelper) {
        this.name = filterDescriptor.getName();
        // The label is the I18n helper's text for the descriptor's label key, not the key itself.
        this.label = i18nHelper.getText(filterDescriptor.getLabelKey());
    }


    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
