package com.soldara.raven.imports.external;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.hpqcimport.service.impl.ImportTaskStatus;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs one import from an external tool at a time in the background and keeps its progress.
 */
public interface ExternalImportTaskManager {
    Optional<ProgressState> getProgressState();

    ImportTaskStatus getStatus();

    /**
     * Takes the user, the work as a supplier of a Boolean result, and a function mapping a thrown
     * failure to a result.
     */
    void startTask(ApplicationUser applicationUser, Supplier<Boolean> supplier, Function<Throwable, Boolean> function);

    void handleError();
}
