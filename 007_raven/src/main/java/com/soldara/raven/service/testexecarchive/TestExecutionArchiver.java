package com.soldara.raven.service.testexecarchive;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.service.testexecarchive.bean.ArchiveProgress;
import com.soldara.raven.service.testexecarchive.bean.ArchiveRequest;
import java.util.Set;

/**
 * Archives test executions in the background.
 */
@RavenComponent
public interface TestExecutionArchiver {
    ServiceResultBean<String> runArchiving();

    /**
     * Takes the progress reached so far and returns the progress after this step. Its
     * ProcessingState says how the step ended.
     */
    ServiceResultBean<ArchiveProgress> archiveProjects(ArchiveRequest archiveRequest, Set<Long> alreadyProcessedProjectIds, ArchiveProgress archiveProgress);
}
