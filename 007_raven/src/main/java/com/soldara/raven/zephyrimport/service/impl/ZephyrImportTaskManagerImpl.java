package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.hpqcimport.service.impl.ImportTaskStatus;
import com.soldara.raven.imports.external.ExternalImportTaskManager;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Zephyr import in the background, one at a time, and keeps its progress.
 */
@RavenComponent
public class ZephyrImportTaskManagerImpl implements ExternalImportTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(ZephyrImportTaskManagerImpl.class);

    /**
     * Null until the first status check creates an empty state.
     */
    private final AtomicReference<ProgressState> progressState = new AtomicReference<>();
    private final AtomicReference<ImportTaskStatus> migrationStatus = new AtomicReference<>(ImportTaskStatus.READY);

    private final I18nHelper.BeanFactory i18nFactory;
    private volatile I18nHelper i18nHelper;

    public ZephyrImportTaskManagerImpl(final I18nHelper.BeanFactory i18nFactory) {
        this.i18nFactory = i18nFactory;
    }

    @Override
    public Optional<ProgressState> getProgressState() {
        return Optional.ofNullable(progressState.get());
    }

    @Override
    public ImportTaskStatus getStatus() {
        // Anything but a running import is reported as READY, and its progress is replaced with a
        // fresh state, so the results of a finished import are gone after the next status check.
        // The function may run more than once when calls race, and each run only sets a new empty
        // state.
        return migrationStatus.updateAndGet(status -> {
            ProgressState current = progressState.get();
            if (current != null && !current.isDone()) {
                return ImportTaskStatus.RUNNING;
            }
            progressState.set(new ProgressState());
            return ImportTaskStatus.READY;
        });
    }

    @Override
    public void startTask(ApplicationUser applicationUser, Supplier<Boolean> supplier, Function<Throwable, Boolean> function) {
        // Falls back to US English messages when none can be had for the user.
        this.i18nHelper = Optional.ofNullable(i18nFactory.getInstance(applicationUser))
                .orElseGet(() -> i18nFactory.getInstance(new Locale("en", "US")));
        logger.debug("Starting new Zephyr import");
        // Runs on the common pool and is not awaited. A thrown exception is passed to the given
        // function, whose result is then dropped.
        CompletableFuture.supplyAsync(supplier).exceptionally(function);
    }

    @Override
    public void handleError() {
        getProgressState().ifPresent(state -> {
            // Before any task has started there is no helper, and the error is recorded with empty
            // text. Finishing the state makes the next status check report READY.
            state.addErrorStatistic(i18nHelper != null ? i18nHelper.getText("xray-zephyrimport.progress.import-failed") : "");
            state.finish();
        });
    }
}
