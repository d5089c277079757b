package com.soldara.jiraxporter.commons.document.builder.api.progress;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;

/**
 * Records the progress of export processes and tells whether a process may go on.
 */
public interface ExportProgressManager {

    /**
     * Sets the status of the process.
     */
    void updateStatus(ExportProgressInfo exportProgressInfo, ExportProgressStatus status) throws ProcessException;

    /**
     * Sets the progress, in percent, and the status of the process.
     */
    void updateProgress(ExportProgressInfo exportProgressInfo, int progress, ExportProgressStatus status)
            throws ProcessException;

    /**
     * Throws when the process was aborted or no longer exists.
     */
    void isStillRunning(String processId) throws XporterInterruptException;
}
