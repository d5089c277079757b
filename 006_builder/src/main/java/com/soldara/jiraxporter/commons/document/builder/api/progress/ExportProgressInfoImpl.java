package com.soldara.jiraxporter.commons.document.builder.api.progress;

/**
 * Progress of an export that is reported to its process.
 */
public class ExportProgressInfoImpl extends ExportProgressInfo {

    /**
     * Reports through the inherited updateProcess, unlike the decoy.
     */
    public ExportProgressInfoImpl(String processId) {
        super(processId);
    }
}
