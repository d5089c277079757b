package com.soldara.raven.service.document.generator.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessNotFoundException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.exception.DocumentSaveException;
import com.soldara.raven.exception.document.generator.TemplateNotFoundException;
import com.soldara.raven.model.document.generator.Process;
import com.soldara.raven.model.document.generator.Template;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;
import com.soldara.raven.rest.internal.document.generator.support.ProcessBeanMapper;
import com.soldara.raven.service.document.generator.DocumentStorageService;
import com.soldara.raven.service.document.generator.DocumentStore;
import com.soldara.raven.service.document.generator.ProcessDeletionService;
import com.soldara.raven.service.document.generator.ProjectDeletionService;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export processes stored as Process entities. The generated document is saved under the process
 * id with the output format as extension.
 */
public class ExportProcessServiceImpl implements ProcessDeletionService, DocumentStore, ExportProgressManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportProcessServiceImpl.class);
    /**
     * Progress a process is set to once its document is stored, together with the FINISHED status.
     */
    private static final int DONE = 100;

    private final ActiveObjects activeObjects;
    private final ProjectDeletionService templateService;
    private final DocumentStorageService documentStorage;

    public ExportProcessServiceImpl(ActiveObjects activeObjects, ProjectDeletionService templateService,
            DocumentStorageService documentStorage) {
        this.activeObjects = activeObjects;
        this.templateService = templateService;
        this.documentStorage = documentStorage;
    }

    @Override
    public String createProcess(ProcessCreateFormBean bean, ApplicationUser user) {
        // An unknown template id yields null rather than an exception, so callers must check the
        // returned id for null.
        final Template template = activeObjects.get(Template.class, bean.getTemplateID());
        if (template == null) {
            LOGGER.error("No template with id {} to export with", bean.getTemplateID());
            return null;
        }
        // A random UUID, which also names the stored document: id "abc" and format "pdf" give
        // "abc.pdf".
        final String processId = UUID.randomUUID().toString();
        // Without a user, creator and last editor are stored as an empty key.
        final String userKey = user == null ? "" : user.getKey();
        // One Date for creation and last update, so a new process has no update after its
        // creation.
        final Date now = new Date();
        final Map<String, Object> values = new HashMap<>();
        values.put(Process.PROCESS_ID, processId);
        values.put(Process.TEMPLATE_ID, template.getID());
        values.put(Process.CREATION_DATE, now);
        values.put(Process.LAST_UPDATE_DATE, now);
        values.put(Process.PROGRESS, 0);
        // isStillRunning only accepts a status whose name is among ExportProgressStatus.running(),
        // so a process created with another status would count as aborted.
        values.put(Process.STATUS, ExportProgressStatus.PROCESSING.name());
        values.put(Process.OUTPUT_FORMAT, bean.getOutputFormat());
        values.put(Process.DOCUMENT_NAME, bean.getFileName());
        values.put(Process.CREATOR, userKey);
        values.put(Process.LAST_EDITOR, userKey);
        values.put(Process.CONTENT_TYPE, bean.getContentType());
        values.put(Process.CLAUSE, bean.getClause());
        values.put(Process.FILTER_NAME, bean.getFilterName());
        values.put(Process.SCOPE_ID, bean.getScopeID());
        values.put(Process.BREAK_PAGE_TYPE, bean.getBreakPageType());
        activeObjects.create(Process.class, values);
        return processId;
    }

    @Override
    public ProcessDetailBean getProcess(String processId) throws ProcessNotFoundException {
        final Process process = findProcess(processId)
                .orElseThrow(() -> new ProcessNotFoundException("Export process " + processId + " not found"));
        try {
            // The template is read with the unchecked lookup; its TemplateNotFoundException is
            // reported as a missing process.
            return ProcessBeanMapper.toProcessDetailBean(process,
                    templateService.getTemplateDetailUnchecked(process.getTemplate().getID()));
        } catch (TemplateNotFoundException e) {
            throw new ProcessNotFoundException("Template of export process " + processId + " not found");
        }
    }

    @Override
    public void updateProgress(String processId, int progress, ExportProgressStatus status) throws ProcessException {
        final Process process = findProcess(processId)
                .orElseThrow(() -> new ProcessException("Export process " + processId + " not found"));
        process.setProgress(progress);
        // The status is stored by enum name, and isStillRunning compares these names.
        process.setStatus(status.name());
        process.setLastUpdateDate(new Date());
        process.save();
    }

    @Override
    public void deleteProcesses() throws IOException {
        // The rows go first; if clearing the documents then throws IOException, the rows are
        // already gone.
        activeObjects.delete(activeObjects.find(Process.class));
        // The documents of the removed processes can no longer be downloaded.
        documentStorage.clearDocuments();
    }

    @Override
    public void storeDocument(String extension, byte[] document, String processId, String contentType)
            throws DocumentSaveException {
        // The document is saved before the process is looked up. A failed save leaves the process
        // unchanged, and a document for an unknown id is still saved without an error.
        documentStorage.saveDocument(processId + "." + extension, document);
        findProcess(processId).ifPresent(process -> {
            process.setContentType(contentType);
            // Stored means done: progress is set to DONE and the status to FINISHED, whatever they
            // were.
            process.setProgress(DONE);
            process.setStatus(ExportProgressStatus.FINISHED.name());
            process.setLastUpdateDate(new Date());
            process.save();
        });
    }

    @Override
    public void updateStatus(ExportProgressInfo exportProgressInfo, ExportProgressStatus status) throws ProcessException {
        final Process process = findProcess(exportProgressInfo.getProcessId())
                .orElseThrow(() -> new ProcessException("Export process " + exportProgressInfo.getProcessId() + " not found"));
        // Only the status changes; the current progress is kept. The process is looked up again
        // inside updateProgress.
        updateProgress(process.getProcessID(), process.getProgress(), status);
    }

    @Override
    public void updateProgress(ExportProgressInfo exportProgressInfo, int progress, ExportProgressStatus status)
            throws ProcessException {
        updateProgress(exportProgressInfo.getProcessId(), progress, status);
    }

    @Override
    public void isStillRunning(String processId) throws XporterInterruptException {
        // An unknown id counts as not running, so removing a process, for example through
        // deleteProcesses, interrupts its export at the next check.
        final boolean running = findProcess(processId)
                .map(process -> ExportProgressStatus.running().stream().anyMatch(s -> s.name().equals(process.getStatus())))
                .orElse(false);
        if (!running) {
            throw new XporterInterruptException("Export process " + processId + " was aborted");
        }
    }

    private Optional<Process> findProcess(String processId) {
        // Only the first match is used if several rows share the id; the query gives no order.
        final Process[] processes = activeObjects.find(Process.class, Process.PROCESS_ID + " = ?", processId);
        return processes.length == 0 ? Optional.empty() : Optional.of(processes[0]);
    }
}
