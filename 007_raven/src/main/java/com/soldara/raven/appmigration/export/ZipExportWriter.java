/*
 * Serializes migration objects to JSON and packs them into zip files for one project and data
 * type. addObjects groups the serialized bytes into batches under the configured byte limit. Each
 * flushed batch becomes one JSON entry, and a new zip is opened after 50 entries. Batch entries
 * are registered with the context only after their zip closes, so callers must finish with close
 * to write and publish the last batch.
 */
package com.soldara.raven.appmigration.export;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.BatchEntry;
import com.soldara.raven.appmigration.ExportContext;
import com.soldara.raven.appmigration.ExportWriter;
import com.soldara.raven.appmigration.ObjectTrimmer;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ReportSeverity;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipExportWriter implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZipExportWriter.class);
    private static final int MAX_ENTRIES_PER_ZIP = 50;
    /**
     * 1 * 1024 * 1000 gives 1,024,000 bytes, used when the configuration lookup yields nothing.
     */
    private static final long DEFAULT_BATCH_SIZE_LIMIT = 1 * 1024 * 1000; //1MB
    public static final long MAX_OBJECT_SIZE = 15_900_000;

    private final ExportWriter context;
    private final Project project;
    private final ObjectMapper mapper;
    private final MigrationDataType migrationInfo;
    private final long batchSizeLimit;
    private ZipOutputStream zipStream;
    private OutputStream outputStream;
    /**
     * Counts entries within the current zip; it resets to 0 when a new zip opens, so it runs 0 to
     * 49.
     */
    private int entryIndex;
    private int zipCount;
    /**
     * Holds the zipCount of the last zip registered with the context; publishEntry compares it
     * with zipCount so that each zip is registered once.
     */
    private int lastPublishedZip;
    private long pendingBytes;
    private List<byte[]> pendingData = new ArrayList<>();
    /**
     * Holds batch entries written into the open zip but not yet registered; they are published
     * when that zip's streams close.
     */
    private List<BatchEntry> queuedBatches = new ArrayList<>();

    public ZipExportWriter(ProjectExportContext context, MigrationDataType migrationDataType) {
        this.context = context;
        this.project = context.getProject();
        this.mapper = new ObjectMapper();
        this.pendingBytes = 0;
        this.migrationInfo = migrationDataType;
        this.batchSizeLimit = readBatchSizeLimit();
    }

    private long readBatchSizeLimit() {
        return Optional.ofNullable(ComponentAccessor.getOSGiComponentInstanceOfType(RavenConfiguration.class))
                       .map(RavenConfiguration::getMigrationBatchSizeLimit)
                       .orElse(DEFAULT_BATCH_SIZE_LIMIT);
    }

    public void addObjects(Object objects) {
        try {
            // The argument must be a List, or the cast throws ClassCastException.
            for (Object object : (List<?>) objects) {
                byte[] data = mapper.writeValueAsBytes(object);
                if(data.length >= MAX_OBJECT_SIZE) {
                    long beforeTrim = System.currentTimeMillis();
                    int originalSize = data.length;
                    // A null from the trimmer keeps the untrimmed bytes, so such an entry can
                    // still be over the size.
                    data = Optional.ofNullable(ObjectTrimmer.trim(migrationInfo, object)).orElse(data);
                    String entryId = buildOversizeMessage(object);
                    LOGGER.error("{} Original size: {}", entryId, originalSize);
                    context.report(migrationInfo.getKey(), entryId, ReportSeverity.MINOR);
                    long afterTrim = System.currentTimeMillis();
                    LOGGER.warn("Trimming object to fit under 16MB took: {} ms for {}", afterTrim - beforeTrim, entryId);
                }
                // Flushing before adding keeps each batch at or under the limit unless one object
                // alone is larger. With a limit of 1,024,000, 900,000 bytes pending and 200,000
                // new, the sum 1,100,000 exceeds the limit, so the 900,000 are written and the new
                // object starts the next batch. When nothing is pending, writeBatch sees count 0
                // and skips.
                if(pendingBytes + data.length > batchSizeLimit) {
                    flushPending();
                }
                pendingData.add(data);
                pendingBytes += data.length;
            }
        } catch (IOException ex) {
            LOGGER.error("Error serializing data", ex);
        }
    }

    private String buildOversizeMessage(Object object) {
        return migrationInfo.buildMessage(object, "The total file size surpasses the 16MB limit on JSON files. " +
                "Xray truncated text fields such as comments and activity entry logs to make it comply with the limit." +
                " Please review your data at the end of the migration.");
    }

    private void writeBatch(ExportContext export) {
        if(export.getCount() <= 0) {
            LOGGER.warn("Skip adding data because count is invalid");
            return;
        }
        // The label uses zipCount as it stands before openZipStream may open a new zip and
        // increment it.
        String zipName = XrayCloudMigrationUtil.createZipLabel(export, project, zipCount);
        String baseName = export.getDataType().getKey() + "_" + project.getId();
        try {
            ZipOutputStream zipOut = this.openZipStream(zipName);
            zipOut.putNextEntry(new ZipEntry(baseName + "_" + this.entryIndex + ".json"));
            zipOut.write((byte[]) export.getData());
            this.entryIndex++;
            // The entry waits in the queue until its zip is closed, so it is registered only after
            // the zip's bytes are written and closed.
            queueBatchEntries(export);
        } catch (IOException ex) {
            LOGGER.error("Error exporting data", ex);
            throw new UncheckedIOException(ex);
        }
    }

    private void queueBatchEntries(ExportContext context) {
        queuedBatches.add(context.getBatchEntry());
    }

    private void publishQueued() {
        queuedBatches.forEach(this::publishEntry);
        clearQueue();
    }

    private void clearQueue() {
        queuedBatches = new ArrayList<>();
    }

    private void publishEntry(BatchEntry entry) {
        context.registerBatch(entry);
        // only the first entry published after a new zip was opened registers that zip
        if(lastPublishedZip < zipCount) {
            context.registerZip(entry);
            lastPublishedZip = zipCount;
        }
    }

    private ZipOutputStream openZipStream(String zipName) throws IOException {
        // The open stream is reused while it holds fewer than 50 entries; the first call finds
        // zipStream null and opens one.
        if(this.entryIndex < MAX_ENTRIES_PER_ZIP && this.zipStream != null) {
            return this.zipStream;
        }
        this.entryIndex = 0;
        // Closing first publishes the old zip's queued entries while zipCount still holds the old
        // zip's number, so they register against that zip.
        this.closeCurrentStreams();
        this.outputStream = context.openOutputStream(zipName);
        this.zipStream = new ZipOutputStream(this.outputStream);
        this.zipCount++;
        return this.zipStream;
    }

    private void closeCurrentStreams() throws IOException {
        if (this.zipStream != null) {
            this.zipStream.close();
        }
        if (this.outputStream != null) {
            this.outputStream.close();
        }
        publishQueued();
    }

    @Override
    public void close() throws IOException {
        // Flushing before closing puts the last partial batch into the current zip, so it is
        // published with that zip.
        if(!pendingData.isEmpty()) {
            flushPending();
        }
        closeCurrentStreams();
    }

    private void flushPending() throws IOException {
        byte[] bytes = XrayCloudMigrationUtil.concatenateByteArrays(pendingData);
        writeBatch(new ExportContext(entryIndex, bytes, pendingData.size(), migrationInfo));
        // Resets the list and the byte counter so the next add starts a new batch.
        pendingData = new ArrayList<>();
        pendingBytes = 0;
    }
}
