/*
 * Request body for one export, holding a JQL query, template ID, output format, scope ID, document
 * name, page-break type, filter name and a free-form context parameter map. It has a public
 * no-argument constructor for binding and a full constructor for building it in code. There are no
 * setters, so its values stay as first filled in.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class ExportRequestBean extends ValidatableBean {
    @XmlElement
    private String jql;
    @XmlElement
    private int templateID;
    @XmlElement
    private String outputFormat;
    @XmlElement
    private long scopeID;
    @XmlElement
    private String documentName;
    @XmlElement
    private String breakPageType;
    @XmlElement
    private String filterName;
    @XmlElement
    private Map<String, Object> contextParameter;

    public ExportRequestBean() {
    }

    /**
     * Stores contextParameter by reference, so later changes to the caller's map appear through
     * getContextParameter.
     */
    public ExportRequestBean(String jql, int templateID, String outputFormat, long scopeID,
                             String documentName, String breakPageType,
                             String filterName, Map<String, Object> contextParameter) {

        this.jql = jql;
        this.templateID = templateID;
        this.outputFormat = outputFormat;
        this.scopeID = scopeID;
        this.documentName = documentName;
        this.breakPageType = breakPageType;
        this.filterName = filterName;
        this.contextParameter = contextParameter;
    }

    public String getJql() {
        return jql;
    }

    public int getTemplateID() {
        return templateID;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public long getScopeID() {
        return scopeID;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getBreakPageType() {
        return breakPageType;
    }

    public String getFilterName() {
        return filterName;
    }

    public Map<String, Object> getContextParameter() {
        return contextParameter;
    }
}
