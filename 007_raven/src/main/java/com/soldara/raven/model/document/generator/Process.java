/*
 * Active Objects entity recording one document-generation run. Each row points to the Template it
 * uses and stores a unique string process id, a progress counter, a status string, the output
 * format and its content type, and the creator and last-editor keys with creation and update
 * dates. It also holds an optional message, clause, filter name and break page type. The string
 * constants name the database columns so queries can refer to them. Every @NotNull accessor maps
 * to a non-null column, so a row cannot be saved without those values.
 */
package com.soldara.raven.model.document.generator;

import com.soldara.raven.RavenTypeMarker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Unique;

@RavenTypeMarker
public interface Process extends Entity {

    String ID = "ID";
    String PROCESS_ID = "PROCESS_ID";
    String TEMPLATE_ID = "TEMPLATE_ID";
    String CREATION_DATE = "CREATION_DATE";
    String LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
    String PROGRESS = "PROGRESS";
    String STATUS = "STATUS";
    String OUTPUT_FORMAT = "OUTPUT_FORMAT";
    String DOCUMENT_NAME = "DOCUMENT_NAME";
    String MESSAGE = "MESSAGE";
    String CREATOR = "CREATOR";
    String LAST_EDITOR = "LAST_EDITOR";
    String CONTENT_TYPE = "CONTENT_TYPE";
    String CLAUSE = "CLAUSE";
    String FILTER_NAME = "FILTER_NAME";
    String SCOPE_ID = "SCOPE_ID";
    String BREAK_PAGE_TYPE = "BREAK_PAGE_TYPE";

    /**
     * The unique constraint means no two rows share a process id, so a lookup on PROCESS_ID
     * returns at most one run.
     */
    @NotNull
    @Unique
    String getProcessID();
    void setProcessID(String processID);

    /**
     * Stored as the TEMPLATE_ID foreign key column, which is required, so a run cannot exist
     * without its template.
     */
    @NotNull
    Template getTemplate();
    void setTemplate(Template template);

    @NotNull
    Date getCreationDate();
    void setCreationDate(Date creationDate);

    @NotNull
    Date getLastUpdateDate();
    void setLastUpdateDate(Date lastUpdate);

    @NotNull
    int getProgress();
    void setProgress(int progress);

    @NotNull
    String getStatus();
    void setStatus(String status);

    @NotNull
    String getOutputFormat();
    void setOutputFormat(String outputFormat);

    /** Optional error or generation message */
    String getMessage();
    void setMessage(String message);

    @NotNull
    String getCreator();
    void setCreator(String creatorKey);

    @NotNull
    String getLastEditor();
    void setLastEditor(String lastEditorKey);

    @NotNull
    String getDocumentName();
    void setDocumentName(String documentName);

    /** Output format content type */
    @NotNull
    String getContentType();
    void setContentType(String contentType);

    /**
     * UNLIMITED length gives a text-sized column, so long clauses are not cut to the default
     * string length; the same holds for the filter name below.
     */
    @StringLength(StringLength.UNLIMITED)
    String getClause();
    void setClause(String clause);

    /** Filter Name for display */
    @StringLength(StringLength.UNLIMITED)
    String getFilterName();
    void setFilterName(String filterName);

    /**
     * <p>Parameters Scope Id.</p>
     */
    @NotNull
    Long getScopeID();
    void setScopeId(Long scope);

    String getBreakPageType();
    void setBreakPageType(String breakPageType);
}
