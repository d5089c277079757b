/*
 * Exports change history for the issues of each migrated project. Each project's unarchived issue
 * ids are split into batches of 100, and every batch is written to an ISSUE_HISTORY
 * MigrationWriter as one list of group-history beans. When the writer fails with an IOException,
 * the project's export is restarted, for at most three attempts; after the third failure a minor
 * error is reported for the project. migrate records the total elapsed time in the main manifest
 * under the ISSUE_HISTORY key before exporting the service manifest.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.project.Project;
import com.google.common.collect.Iterables;
import com.soldara.raven.appmigration.IssueHistoryMigrationDAO;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ReportSeverity;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.export.MigrationWriter;
import com.soldara.raven.appmigration.beans.issuehistory.MigrationIssueGroupHistoryBean;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueHistoryMigrationService implements CloudMigrationService {

    private static final Logger log = LoggerFactory.getLogger(IssueHistoryMigrationService.class);

    private final IssueDAO issueDao;
    private final IssueHistoryMigrationDAO issueHistoryMigrationDao;

    public IssueHistoryMigrationService(
        final IssueDAO issueDao,
        final IssueHistoryMigrationDAO issueHistoryMigrationDao) {
        this.issueDao = issueDao;
        this.issueHistoryMigrationDao = issueHistoryMigrationDao;
    }

	/**
	 * Exports the issue history of every given project.
	 *
	 * @param mainManifest 		 the Main Cloud Migration's Manifest Session
	 */
    @Override
    public void migrate(final ManifestStorage manifestStorage, final String manifestName, final ManifestSession mainManifest, final Set<Project> projectSet) {
        log.warn("Starting Issue History migration {}", manifestName);
        final long startTime = System.currentTimeMillis();

        // Projects run one after another, each with its own context, writer and retry counter.
        projectSet.stream()
			.map(project -> (new ProjectExportContext(project, manifestName, manifestStorage, mainManifest)))
			.map(context -> new ProjectIssueHistoryMigration(context))
			.forEach(ProjectIssueHistoryMigration::run);

        final long endTime = System.currentTimeMillis();
        final String elapsedTime = XrayCloudMigrationUtil.formatElapsedTime(endTime - startTime);
        // The time is recorded in the manifest before it is exported on the next line, so it is
        // included in the export.
        mainManifest.addElapsedTime(MigrationDataType.ISSUE_HISTORY.getKey(), endTime - startTime);
        XrayCloudMigrationUtil.exportServiceManifest(mainManifest, ExportType.ISSUE_HISTORY, manifestStorage);
        log.warn("Finished Issue History Migration {} Took: {}", manifestName, elapsedTime);
    }

    class ProjectIssueHistoryMigration {

		private final ProjectExportContext projectContext;
		
		/**
		 * Number of failed attempts in the current run; it goes back to zero in finally once the
		 * run finishes.
		 */
		private int retryCount = 0;

		public ProjectIssueHistoryMigration(final ProjectExportContext projectContext) {
			this.projectContext = projectContext;
		}

		public void run() {
			final long start = System.currentTimeMillis();
			// Archived issues are dropped before batching, and the whole lookup is timed on its
			// own.
			final Set<Long> issueIds = XrayCloudMigrationUtil.getUnarchivedIssues(
					issueDao.findIssueIds(projectContext.getProject())
			);

			final long elapsed = System.currentTimeMillis() - start;

			if (elapsed > 30 * 1000L)
				log.warn("Getting issue history for project {} took {} ms", projectContext.getProject().getKey(), elapsed);

			// Splits the ids into pages of at most 100 in set iteration order; 250 ids give
			// batches of 100, 100 and 50.
			final List<List<Long>> batches = StreamSupport.stream(Iterables.partition(issueIds, 100).spliterator(), false)
					.collect(Collectors.toList());

			try (final MigrationWriter issueHistoryWriter = new MigrationWriter(MigrationDataType.ISSUE_HISTORY, projectContext)) {
				// Each batch is fetched and written before the next one, so one write call carries
				// a single page of history.
				batches.stream()
						.map(this::fetchHistoryPage)
						.forEach(issueHistoryWriter::write);
			} catch (final IOException e) {
				retryCount++;

				if (shouldGiveUp()) {
					projectContext.reportError(MigrationDataType.ISSUE_HISTORY.getKey(), "Error exporting history", ReportSeverity.MINOR);
					log.error("Error exporting history", e);
					return;
				}

				log.error("Error exporting history, failed {} times", retryCount, e);

				// Retrying fetches the issue ids again and rewrites every batch through a new
				// writer.
				run();
			} finally {
				retryCount = 0;
			}
		}

		private boolean shouldGiveUp() {
			return 3 <= retryCount;
		}

		/**
		 * The batch is copied into a set before it goes to the DAO. Pages that take more than 5
		 * seconds are logged with their ids.
		 */
		private List<MigrationIssueGroupHistoryBean> fetchHistoryPage(final List<Long> ids) {

			final long start = System.currentTimeMillis();

			final List<MigrationIssueGroupHistoryBean> list = issueHistoryMigrationDao.findHistory(new HashSet<>(ids));

			final long elapsed = System.currentTimeMillis() - start;

			if (elapsed > 5 * 1000L)
				log.warn("Exporting issue history migration page for ids {} took {} ms", ids, elapsed);

			return list;
		}
	}
}
