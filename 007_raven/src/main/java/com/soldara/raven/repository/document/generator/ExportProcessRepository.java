package com.soldara.raven.repository.document.generator;

import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.document.generator.Process;

import java.util.List;

/**
 * The document export processes run with each template.
 */
@RavenComponent
public interface ExportProcessRepository {

    /**
     * All processes of the template, in no particular order.
     */
    List<Process> findByTemplate(int templateId);

    /**
     * The number of the template's processes that are in one of the statuses.
     */
    int countByTemplateAndStatus(int templateId, ExportProgressStatus... statuses);

    /**
     * Removes every process of the template in one statement.
     */
    void deleteByTemplate(int templateId);
}
