package com.soldara.raven.document.generator.engine.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.document.generator.Process;

import java.util.Date;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the progress and status of the export processes in their stored records. A process that
 * was aborted, or deleted, stops its export at the next report.
 */
@RavenComponent
public class ExportProgressManagerImpl implements ExportProgressManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportProgressManagerImpl.class);

    private final ActiveObjects activeObjects;

    public ExportProgressManagerImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public void updateStatus(ExportProgressInfo exportProgressInfo, ExportProgressStatus status)
            throws ProcessException {
        Process process = findRunning(exportProgressInfo.getProcessId());
        process.setStatus(status.toString());
        process.setLastUpdateDate(new Date());
        process.save();
    }

    @Override
    public void updateProgress(ExportProgressInfo exportProgressInfo, int progress, ExportProgressStatus status)
            throws ProcessException {
        Process process = findRunning(exportProgressInfo.getProcessId());
        process.setProgress(Math.max(0, Math.min(100, progress)));
        process.setStatus(status.toString());
        process.setLastUpdateDate(new Date());
        process.save();
        LOGGER.debug("Process {}: {}% {}", exportProgressInfo.getProcessId(), progress, status);
    }

    @Override
    public void isStillRunning(String processId) throws XporterInterruptException {
        findRunning(processId);
    }

    private Process findRunning(String processId) throws XporterInterruptException {
        Process[] processes = activeObjects.find(Process.class,
                Query.select().where(Process.PROCESS_ID + " = ?", processId));
        if (processes.length == 0) {
            throw new XporterInterruptException("The export process " + processId + " no longer exists");
        }
        if (ExportProgressStatus.ABORTED.toString().equals(processes[0].getStatus())) {
            throw new XporterInterruptException("The export process " + processId + " was aborted");
        }
        return processes[0];
    }
}
