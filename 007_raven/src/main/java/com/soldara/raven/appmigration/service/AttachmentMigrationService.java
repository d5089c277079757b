/*
 * Writes the attachment files of the given projects into one zip archive during a cloud migration
 * and records counts, problems, errors and timing in the shared ManifestSession. migrate times a
 * fresh AttachmentExporter, then records the duration and writes the service manifest. The
 * exporter loads attachments in batches of 30 ids and drops those whose issue id is missing from
 * the set getUnarchivedIssues returns. It writes each remaining file into the archive. A failure
 * on a single file is reported and skipped, while an IOException around the archive restarts the
 * whole export, for at most three attempts.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Iterables;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.export.CategoryExport;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.export.ZipArchive;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.ReportSeverity;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentMigrationService implements CloudMigrationService {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentMigrationService.class);
    private static final long SLOW_EXPORT_MS_THRESHOLD = 3000;

    private final IssueDAO issueDAO;
    private final RavenAttachmentService attachmentService;
    private final IssueManager issueManager;

    public AttachmentMigrationService(final IssueDAO issueDAO,
                                      final RavenAttachmentService attachmentService,
                                      final IssueManager issueManager) {
        this.issueDAO = issueDAO;
        this.attachmentService = attachmentService;
        this.issueManager = issueManager;
    }

    @Override
    public void migrate(final ManifestStorage manifestStorage, final String transferId, final ManifestSession context, final Set<Project> projects) {
        // A null or empty project set returns before any timing, duration record or service
        // manifest is produced.
        if (CollectionUtils.isEmpty(projects)) {
            return;
        }
        LOG.warn("Starting Attachments migration {}", transferId);

        final long startMigration = System.currentTimeMillis();
        final AttachmentExporter exporter = new AttachmentExporter(projects, manifestStorage, transferId, context);
        exporter.export();
        final long endMigration = System.currentTimeMillis();
        final String elapsedTime = XrayCloudMigrationUtil.formatElapsedTime(endMigration - startMigration);
        // The duration is recorded even when export gave up, because export reports IOException
        // failures to the session instead of rethrowing them.
        context.recordServiceDuration("Attachments", Long.valueOf(endMigration - startMigration));
        XrayCloudMigrationUtil.exportServiceManifest(context, ExportType.ATTACHMENT, manifestStorage);
        LOG.warn("Finish Attachments migration {} Took: {}", transferId, elapsedTime);
    }

    /**
     * Non-static inner class that uses the enclosing service's issueDAO, attachmentService and
     * issueManager. Its failureCount is the retry state shared by nested export calls.
     */
    class AttachmentExporter {
        private final Set<Project> projects;
        private final ManifestStorage reporter;
        private final String transferId;
        private final ManifestSession context;
        private int failureCount = 0;

        AttachmentExporter(Set<Project> projects, ManifestStorage manifestStorage, String transferId, ManifestSession context) {
            this.projects = Collections.unmodifiableSet(projects);
            this.reporter = manifestStorage;
            this.transferId = transferId;
            this.context = context;
        }

        /**
         * Each attempt reruns the id query and reopens the archive, so a retry starts over with
         * every attachment instead of resuming.
         */
        public void export() {

            final long startTime = System.currentTimeMillis();
            final Set<Integer> attachmentIds = issueDAO.getAttachmentIds(projects);
            final long endTime = System.currentTimeMillis();
            LOG.warn("Getting attachments ids took: {} ms", endTime - startTime);

            // With no ids the method returns before the try block, so no category export or zip
            // archive is opened.
            if (CollectionUtils.isEmpty(attachmentIds)) {
                LOG.debug("There are no attachments to export on transfer '{}'", context.getTransferId());
                return;
            }

            // The zip archive closes before the category export. Checked exceptions cannot leave
            // the forEach lambdas, and exportAttachment catches its own, so the IOException
            // handled below comes from opening or closing these two resources. With 65 ids the
            // partition gives batches of 30, 30 and 5.
            try (
                    final CategoryExport categoryExport = new CategoryExport(reporter, transferId, "ATTACHMENTS", context);
                    final ZipArchive zipArchive = ZipArchive.open(categoryExport, getArchivePath())
            ) {

                //each item is multiple attachments ids
                StreamSupport.stream(Iterables.partition(attachmentIds, 30).spliterator(), false)
                        .map(HashSet::new)
                        .forEach(ids -> exportBatch(ids, zipArchive));

            } catch (IOException e) {

                //should not try to export again if it's already exceeded retries
                failureCount++;
                // Trace of failureCount: the first failure sets it to 1 and retries, the second
                // sets it to 2 and retries, and the third sets it to 3 and stops here.
                if (hasExceededRetries()) {
                    this.context.reportError("ATTACHMENTS", "Error occurred while exporting attachments");
                    LOG.error("Error migrating attachments", e);
                    return;
                }

                LOG.error("Error exporting attachments, failed {} times", failureCount, e);
                // This frame's finally runs only after the nested call returns, so the reset
                // cannot clear the count in the middle of a retry.
                export();
            } finally {
                // The count resets on every exit, so a later export on the same exporter starts
                // with a fresh retry budget.
                failureCount = 0;
            }
        }

        private boolean hasExceededRetries() {
            return 3 <= failureCount;
        }

        private String getArchivePath() {
            // Plain concatenation adds no separator, so the path is only well formed if the root
            // path already ends with one.
            return XrayCloudMigrationUtil.getMigrationRootPath(transferId) + "Attachments.zip";
        }

        private void exportBatch(Set<Integer> idChunk, ZipArchive zipArchive) {
            final Set<Attachment> attachments = attachmentService.getAttachments(idChunk);
            final Set<Long> existingIssuesIds = XrayCloudMigrationUtil.getUnarchivedIssues(attachments.stream().map(Attachment::getIssueId).collect(Collectors.toSet()));
            // Attachments whose issue id is missing from the returned set are skipped without any
            // report.
            attachments.stream()
                    .filter(attachment -> existingIssuesIds.contains(attachment.getIssueId()))
                    .forEach(attachment -> exportAttachment(attachment, zipArchive));
        }

        private void exportAttachment(Attachment attachment, ZipArchive zipArchive) {
            LOG.debug("Exporting attachment {}", attachment.getID());

            final long startTime = System.currentTimeMillis();

            final File file = RavenAttachmentUtils.getAttachmentFile(attachment, issueManager.getIssueObject(attachment.getIssueId()));
            // A missing file is logged as a MINOR problem under the "Attachments" key and is not
            // counted as exported.
            if (!file.exists()) {
                LOG.debug("Skipping attachment {} because the file doesn't exist", attachment.getID());
                context.reportProblem("Attachments", "The file of the attachment with ID " + attachment.getID() + " does not exist.", ReportSeverity.MINOR);
                return;
            }

            try {
                // The zip entry name is the bare attachment id, so attachment 1234 becomes entry
                // "1234".
                zipArchive.addFile(file, String.valueOf(attachment.getID()));
                context.incrementExportedCount("ATTACHMENTS", 1L);
            } catch (IOException e) {
                LOG.error("Error exporting attachments", e);
                // The error is keyed per attachment, e.g. "ATTACHMENTS_1234", and the loop then
                // moves on to the next file.
                context.reportError("ATTACHMENTS_" + attachment.getID(),
                        "Error occurred while exporting attachment with id '" + attachment.getID() + "'");
            } finally {
                final long endTime = System.currentTimeMillis();
                final long durationMs = endTime - startTime;
                if (SLOW_EXPORT_MS_THRESHOLD < durationMs) {
                    LOG.warn("Exporting attachment with id {} took: {} ms", attachment.getID(), durationMs);
                }
            }
        }
    }
}
