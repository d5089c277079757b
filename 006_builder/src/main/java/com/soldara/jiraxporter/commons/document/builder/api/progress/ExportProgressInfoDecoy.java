package com.soldara.jiraxporter.commons.document.builder.api.progress;

/**
 * Progress of a nested build (a chart or same-line part) inside an export: it keeps the process id
 * but reports nothing.
 */
public class ExportProgressInfoDecoy extends ExportProgressInfo {

    public ExportProgressInfoDecoy(String processId) {
        super(processId);
    }

    @Override
    public void updateProcess(ExportProgressManager manager) {
    }
}
