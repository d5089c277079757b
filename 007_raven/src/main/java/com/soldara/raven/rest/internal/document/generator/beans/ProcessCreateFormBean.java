/*
 * Describes a process to create: template ID, output format, file name, content type, clause,
 * filter name, scope ID and page-break type. All values arrive through one constructor and are
 * read through getters. templateID and outputFormat are final; the other fields are not final but
 * have no setters in this class.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class ProcessCreateFormBean {
    @XmlElement
    private final int templateID;
    @XmlElement
    private final String outputFormat;
    @XmlElement
    private String fileName;
    @XmlElement
    private String contentType;
    @XmlElement
    private String clause;
    @XmlElement
    private String filterName;
    @XmlElement
    private long scopeID;
    @XmlElement
    private String breakPageType;

    /**
     * Arguments are stored as given, with no null checks or defaults, so a null clause or
     * filterName stays null here, whereas ProcessDetailBean's getters turn those into empty
     * strings.
     */
    public ProcessCreateFormBean(int templateID, String outputFormat, String fileName, String contentType, String clause, String filterName, long scopeID, String breakPageType) {
        this.templateID = templateID;
        this.outputFormat = outputFormat;
        this.fileName = fileName;
        this.contentType = contentType;
        this.clause = clause;
        this.filterName = filterName;
        this.breakPageType = breakPageType;
        this.scopeID = scopeID;

    }

    public int getTemplateID() {
        return templateID;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getClause() {
        return clause;
    }

    public String getFilterName() {
        return filterName;
    }

    public long getScopeID() {
        return scopeID;
    }

    public String getBreakPageType() {
        return breakPageType;
    }
}
