package com.soldara.raven.service.document.generator;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessNotFoundException;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;

import java.io.IOException;

/**
 * The export processes of the document generator: one per document being generated, with its
 * progress and status.
 */
@RavenComponent
public interface ProcessDeletionService {
    /**
     * Records a new process for the template and returns its id.
     */
    String createProcess(ProcessCreateFormBean bean, ApplicationUser user);

    /**
     * Throws ProcessNotFoundException when no process has the id, and also when the template of
     * the process can no longer be found.
     */
    ProcessDetailBean getProcess(String processId) throws ProcessNotFoundException;

    /**
     * Throws ProcessException when no process has the id. Each update also stamps the process with
     * the current date as its last update.
     */
    void updateProgress(String processId, int progress, ExportProgressStatus status) throws ProcessException;

    /**
     * Removes every process, for example at start when none can still be running.
     */
    void deleteProcesses() throws IOException;
}
