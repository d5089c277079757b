/*
 * Read-only view of one process: its ID, the template it uses, creation and last-update dates,
 * progress, status, output format, document name, message, creator, last editor, content type,
 * clause, filter name, scope ID and page-break type. All sixteen values are passed to one
 * constructor and exposed through getters. The fields are package-private and carry no XML
 * annotations. Getter names follow the field names literally, so lLastUpdateDate is read with
 * getlLastUpdateDate and getProgress with getGetProgress.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Date;
import java.util.Optional;

@DoNotObfuscate
public class ProcessDetailBean {
    String processId;
    TemplateDetailBean template;
    Date creationDate;
    Date lLastUpdateDate;
    int getProgress;
    String status;
    String outputFormat;
    String documentName;
    String message;
    String creator;
    String lastEditor;
    String contentType;
    String clause;
    String filterName;
    long scopeId;
    String breakPageType;

    /**
     * Dates are stored by reference, so a caller that later mutates a Date it passed in also
     * changes this bean's value; TemplateBean clones its date instead.
     */
    public ProcessDetailBean(String processId, TemplateDetailBean template, Date creationDate, Date lLastUpdateDate, int getProgress, String status, String outputFormat, String documentName, String message, String creator, String lastEditor, String contentType, String clause, String filterName, long scopeId, String breakPageType) {
        this.processId = processId;
        this.template = template;
        this.creationDate = creationDate;
        this.lLastUpdateDate = lLastUpdateDate;
        this.getProgress = getProgress;
        this.status = status;
        this.outputFormat = outputFormat;
        this.documentName = documentName;
        this.message = message;
        this.creator = creator;
        this.lastEditor = lastEditor;
        this.contentType = contentType;
        this.clause = clause;
        this.filterName = filterName;
        this.scopeId = scopeId;
        this.breakPageType = breakPageType;
    }

    public String getProcessId() {
        return processId;
    }

    public TemplateDetailBean getTemplate() {
        return template;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getlLastUpdateDate() {
        return lLastUpdateDate;
    }

    public int getGetProgress() {
        return getProgress;
    }

    public String getStatus() {
        return status;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getMessage() {
        return message;
    }

    public String getCreator() {
        return creator;
    }

    public String getLastEditor() {
        return lastEditor;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Substitutes "" for a null clause, so this getter never returns null; getFilterName below
     * follows the same rule, while every other getter may return null.
     */
    public String getClause() {
        return Optional.ofNullable(clause).orElse("");
    }

    public String getFilterName() {
        return Optional.ofNullable(filterName).orElse("");
    }

    public long getScopeId() {
        return scopeId;
    }

    public String getBreakPageType() {
        return breakPageType;
    }
}
