package com.soldara.raven.appmigration;

import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.model.ReportSeverity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens the labelled streams of one migration and reports what was written to its manifest
 * session.
 */
public class ExportWriter {

    private final String exportId;
    private final ManifestStorage storage;
    private final ManifestSession manifestSession;

    public ExportWriter(String exportId, ManifestStorage storage, ManifestSession manifestSession) {
        this.exportId = exportId;
        this.storage = storage;
        this.manifestSession = manifestSession;
    }

    public String getExportId() {
        return exportId;
    }

    public ManifestSession getManifestSession() {
        return manifestSession;
    }

    public OutputStream openStream(String label) throws IOException {
        // Every stream of this writer is stored under its export ID together with the label.
        return storage.openStream(exportId, label);
    }

    public OutputStream openOutputStream(String label) throws IOException {
        return openStream(label);
    }

    /**
     * A whole export context was written under one label.
     */
    public void reportSuccess(ExportContext<?> context) {
        String key = context.getDataType().getKey();
        // This does both registerZip and registerBatch in one step. Calling registerBatch as well
        // for the same context counts its objects twice.
        manifestSession.addLabel(key);
        manifestSession.incrementExportedCount(key, context.getCount());
    }

    public void registerBatch(BatchEntry entry) {
        // Adds to the exported count only; the label is added by registerZip.
        manifestSession.incrementExportedCount(entry.getDataType().getKey(), entry.getCount());
    }

    public void registerZip(BatchEntry entry) {
        manifestSession.addLabel(entry.getDataType().getKey());
    }

    public void reportError(String key, String message) {
        // Without a severity the message goes to the session's reportError. With one it goes to
        // reportProblem.
        manifestSession.reportError(key, message);
    }

    public void reportError(String key, String message, ReportSeverity severity) {
        manifestSession.reportProblem(key, message, severity);
    }

    public void report(String key, String message, ReportSeverity severity) {
        // Identical to reportError with a severity.
        manifestSession.reportProblem(key, message, severity);
    }
}
