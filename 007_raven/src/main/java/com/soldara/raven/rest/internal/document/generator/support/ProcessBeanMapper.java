/*
 * Turns a document-generation Process record into one of two REST beans, with no state of its own.
 * ProgressBean carries only the polling fields. ProcessDetailBean carries every field of the
 * process, together with a template bean the caller has already built.
 */
package com.soldara.raven.rest.internal.document.generator.support;

import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProgressBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDetailBean;

/**
 * Simple static factory of ProcessBeans.
 */
public abstract class ProcessBeanMapper {

    /**
     * Copies the id, status, progress and message fields, enough for a client that is tracking a
     * running process.
     */
    public static ProgressBean toProgressBean(final com.soldara.raven.model.document.generator.Process process) {
        return new ProgressBean(process.getProcessID(), 
                                process.getStatus(), 
                                process.getProgress(), 
                                process.getMessage());
    }

    /**
     * The template is passed in as a TemplateDetailBean that the caller has already built, so this
     * mapper needs no I18nResolver or template lookup. The constructor arguments are positional,
     * so adding a field means changing the argument order in step with the ProcessDetailBean
     * constructor.
     */
    public static ProcessDetailBean toProcessDetailBean(final com.soldara.raven.model.document.generator.Process process, TemplateDetailBean tb) {
        return new ProcessDetailBean(process.getProcessID(),
                                     tb,
                                     process.getCreationDate(),
                                     process.getLastUpdateDate(),
                                     process.getProgress(),
                                     process.getStatus(),
                                     process.getOutputFormat(),
                                     process.getDocumentName(),
                                     process.getMessage(),
                                     process.getCreator(),
                                     process.getLastEditor(),
                                     process.getContentType(),
                                     process.getClause(),
                                     process.getFilterName(),
                                     process.getScopeID(),
                                     process.getBreakPageType());
    }
}
