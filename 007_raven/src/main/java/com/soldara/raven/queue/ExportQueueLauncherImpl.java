package com.soldara.raven.queue;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.AppSource;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterBreakPageType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfoImpl;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.jiraxporter.commons.document.builder.api.settings.Settings;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.document.generator.engine.DocumentGeneratorEngine;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;
import com.soldara.raven.service.document.generator.DocumentStore;
import com.soldara.raven.service.document.generator.ProcessDeletionService;
import com.soldara.raven.util.document.generator.TemplateScope;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One worker thread that takes the queued exports one at a time and builds each document as the
 * user who asked for it, storing the result under the export's process.
 */
@RavenComponent
public class ExportQueueLauncherImpl implements ExportQueueLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportQueueLauncherImpl.class);
    private static final long POLL_SECONDS = 1L;
    private static final long STOP_WAIT_MILLIS = 5000L;

    private final ExportQueue exportQueue;
    private final DocumentGeneratorEngine documentGeneratorEngine;
    private final ProcessDeletionService processService;
    private final DocumentStore documentStore;
    private final RavenConfigurationService configurationService;
    private final UserManager userManager;
    private final JiraAuthenticationContext authenticationContext;

    /**
     * worker is read and written only under the monitor of start and stop. running is volatile
     * because the worker thread reads it without the lock.
     */
    private Thread worker;
    private volatile boolean running;

    public ExportQueueLauncherImpl(ExportQueue exportQueue, DocumentGeneratorEngine documentGeneratorEngine,
            ProcessDeletionService processService, DocumentStore documentStore,
            RavenConfigurationService configurationService, UserManager userManager,
            JiraAuthenticationContext authenticationContext) {
        this.exportQueue = exportQueue;
        this.documentGeneratorEngine = documentGeneratorEngine;
        this.processService = processService;
        this.documentStore = documentStore;
        this.configurationService = configurationService;
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public synchronized void start() {
        // A worker that has ended, by interrupt or otherwise, is replaced by a new one.
        if (worker != null && worker.isAlive()) {
            return;
        }
        running = true;
        worker = new Thread(this::work, "raven-export-queue");
        // A daemon thread does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
        LOGGER.info("Export queue started");
    }

    @Override
    public synchronized void stop() {
        // Cleared before the interrupt, so the loop ends even when the interrupt is consumed
        // inside an export.
        running = false;
        if (worker == null) {
            return;
        }
        worker.interrupt();
        try {
            // Waits at most STOP_WAIT_MILLIS, 5 seconds, for the current export to finish.
            worker.join(STOP_WAIT_MILLIS);
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt status.
            Thread.currentThread().interrupt();
        }
        worker = null;
        LOGGER.info("Export queue stopped");
    }

    private void work() {
        while (running) {
            final ExportItemBean item;
            try {
                // The one-second timeout makes the loop recheck running at least once a second
                // while the queue is empty.
                item = exportQueue.poll(POLL_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (item != null) {
                export(item);
            }
        }
    }

    private void export(ExportItemBean item) {
        final String processId = item.getProcessId();
        // The worker thread's logged-in user is replaced for the export and restored in the
        // finally, whatever the outcome.
        final ApplicationUser previousUser = authenticationContext.getLoggedInUser();
        try {
            final ProcessDetailBean process = processService.getProcess(processId);
            final ApplicationUser user = userManager.getUserByKey(process.getCreator());
            authenticationContext.setLoggedInUser(user);

            // A scope id that maps to no template scope falls back to the single-issue context.
            final ProcessParameters processParameters = new ProcessParameters(false,
                    AppSource.XRAY,
                    TemplateScope.getScopeById(process.getScopeId())
                            .map(TemplateScope::getExecutionContext)
                            .orElse(XporterExecutionContext.SINGLE_ISSUE),
                    XporterBreakPageType.get(process.getBreakPageType()),
                    process.getTemplate().isIncludeAttachments(),
                    new ExportProgressInfoImpl(processId),
                    new Settings.Builder()
                            .withMaxNumberIssues(configurationService.getMaxNumberOfExportIssues())
                            .build());

            final byte[] document = documentGeneratorEngine.getConverter(user, process, true, item.getCookies(),
                    item.getContextParameter())
                    .convert(processParameters);

            // The item's format overrides the process's. If both are null, the resulting exception
            // is caught below and the export is marked aborted.
            final String outputFormat = item.getOutputFormat() != null ? item.getOutputFormat() : process.getOutputFormat();
            documentStore.storeDocument(outputFormat.toLowerCase(Locale.getDefault()), document, processId,
                    process.getContentType());
            LOGGER.debug("Export {} finished", processId);
        } catch (XporterInterruptException e) {
            LOGGER.info("Export {} was stopped: {}", processId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Export {} failed", processId, e);
            abort(processId);
        } finally {
            authenticationContext.setLoggedInUser(previousUser);
        }
    }

    private void abort(String processId) {
        try {
            // Progress 100 with ABORTED status marks the process as ended.
            processService.updateProgress(processId, 100, ExportProgressStatus.ABORTED);
        } catch (ProcessException e) {
            LOGGER.error("Unable to mark export {} as aborted", processId, e);
        }
    }
}
