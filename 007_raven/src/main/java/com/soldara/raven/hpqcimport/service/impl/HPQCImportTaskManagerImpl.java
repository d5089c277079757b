/*
 * Tracks a single import task for an import feature. Progress and status are held in atomic
 * references shared across threads. getStatus reports whether a run is in progress and, when none
 * is, installs a fresh ProgressState, so it normally runs before a task starts. startTask sets the
 * user's translations and runs the work asynchronously. handleError marks the current progress as
 * failed and finishes it.
 */
package com.soldara.raven.hpqcimport.service.impl;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.ExternalImportTaskManager;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an HPQC implementation of the ExternalImportTaskManager interface.
 */
@RavenComponent
public class HPQCImportTaskManagerImpl implements ExternalImportTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(HPQCImportTaskManagerImpl.class);

    /**
     * Stays null until getStatus first runs. getProgressState reports that case as an empty
     * Optional.
     */
    private final AtomicReference<ProgressState> progressState = new AtomicReference<>();
    private final AtomicReference<ImportTaskStatus> migrationStatus = new AtomicReference<>(ImportTaskStatus.READY);

    private final I18nHelper.BeanFactory i18nFactory;
    /**
     * Not final: it is set on each startTask. Until then it stays null, and handleError falls back
     * to an empty error message.
     */
    private I18nHelper i18nHelper;

    public HPQCImportTaskManagerImpl(final I18nHelper.BeanFactory i18nFactory) {
        this.i18nFactory = i18nFactory;
    }

    @Override
    public Optional<ProgressState> getProgressState() {
        return Optional.ofNullable(progressState.get());
    }

    @Override
    public ImportTaskStatus getStatus() {
        // Not a pure read. Whenever no unfinished progress state exists, this call replaces it
        // with a new one. Calling it after a run has finished therefore discards that run's
        // finished state.
        return migrationStatus.updateAndGet(updateStatus());
    }

    @Override
    public void startTask(ApplicationUser applicationUser, @NotNull Supplier<Boolean> supplier, @NotNull Function<Throwable, Boolean> function) {
        this.i18nHelper = initI18n(applicationUser);

        logger.debug("Starting new migration process");
        // Runs the supplier on the default async executor and returns at once without waiting. If
        // the supplier throws, the given function turns the exception into the future's Boolean
        // result.
        CompletableFuture.supplyAsync(supplier)
                .exceptionally(function);
    }

    @Override
    public void handleError() {
        // Does nothing when no progress state is present. Otherwise it records the failure and
        // finishes the state, which lets the next getStatus report READY.
        getProgressState()
                .ifPresent(state -> {
                    if(i18nHelper != null) {
                        state.addErrorStatistic(i18nHelper.getText("xray-hpqc.progress.import-failed"));
                    } else {
                        state.addErrorStatistic("");
                    }
                    state.finish();
                });
    }

    private UnaryOperator<ImportTaskStatus> updateStatus() {
        return status -> {
            // Traced cases: a state that exists and is not done keeps its state and yields
            // RUNNING. A done state is cleared and replaced with a new one, yielding READY. No
            // state gets a new one and also yields READY.
            if (progressState.get() != null && !progressState.get().isDone()) {
                logger.debug("Migration in the RUNNING status");
                return ImportTaskStatus.RUNNING;
            } else if (progressState.get() != null && progressState.get().isDone()) {
                logger.debug("Migration done, removing old progress state");
                progressState.set(null);
            }
            logger.debug("Creating new progress state");
            progressState.set(new ProgressState());
            logger.debug("Migration in the READY status");
            return ImportTaskStatus.READY;
        };
    }

    private I18nHelper initI18n(ApplicationUser applicationUser) {
        // Uses the user's helper, falling back to an en-US helper when the factory returns null
        // for that user.
        return Optional.ofNullable(i18nFactory.getInstance(applicationUser))
                .orElseGet(() -> i18nFactory.getInstance(new Locale("en", "US")));
    }
}
